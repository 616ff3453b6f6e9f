/*
 * Shows recently added tracks as a fast-scroll list in the media library screen. onCreateView
 * finds the list and its empty-view stub and calls setupAdapter, which creates the adapter once
 * and, unless storage writing is denied, loads tracks through loadFolders. The library's callback
 * pushes the list into the adapter and toggles the empty view. A tap queues the whole list from
 * the tapped row, while a long press records the row and its track in fields that
 * onOptionsItemSelected passes to SongsFragment.handleMenuItem. onDestroyView clears the adapter
 * so a fresh one is built and loaded next time.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.adapter.RecentlyAddedAdapter;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.List;

public class RecentlyAddedFragment extends BaseContentFragment {

    /**
     * Null until the first setupAdapter and again after onDestroyView; that null both triggers
     * creation and makes a late load result get ignored.
     */
    private RecentlyAddedAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private ViewStub emptyView;

    /**
     * Written by the long-click listener and read by onOptionsItemSelected, so both hold the last
     * long-pressed row.
     */
    private int position;
    private Track selectedTrack;

    /**
     * Theme, insets and transition listener go through base-class setters, with no arguments
     * Bundle involved.
     */
    public static RecentlyAddedFragment newInstance(boolean isDarkTheme, ContainerLayout.WindowInsets insets, ElementTransition elementTransition) {
        RecentlyAddedFragment fragment = new RecentlyAddedFragment();
        fragment.setDarkTheme(isDarkTheme);
        fragment.setWindowInsets(insets);
        fragment.setTransitionListener(elementTransition);

        return fragment;
    }

    /**
     * recyclerView must already be set. If storage writing is denied, only the permission request
     * happens, leaving the list unloaded until loadFolders is called again. The saved
     * recently-added layout type is applied whether or not the adapter is new.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new RecentlyAddedAdapter(getActivity(), isDarkTheme() || isHighContrast());
            recyclerView.setAdapter(adapter);
            if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                DisplayUtils.requestWriteStorage(getActivity());
            } else {
                loadFolders();
            }
        } else {
            recyclerView.setAdapter(adapter);
        }

        int currentItem = AppSettings.getRecentlyAddedLayout(getActivity());
        setLayoutType(currentItem);
    }

    @Override
    public boolean onPopupItemSelected(int id) {
        return SongsFragment.saveViewType(id);
    }

    @Override
    public void loadFolders() {
        // Uses the application context to reach the library manager singleton, which answers
        // through the callback below.
        LibraryManager.getInstance(getActivity().getApplicationContext()).getRecentlyAdded(new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> list) {
                // Skips results that land after onDestroyView has set the adapter to null.
                if (adapter == null) {
                    return;
                }
                // Null or empty results show the empty view, inflated once and shown again if its
                // text view already exists.
                if (list == null || list.size() == 0) {
                    if (getEmptyTextView() == null) {
                        showEmptyView();
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // The stub is hidden but kept, so a later empty result can show it again.
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                // Called for any result while the adapter exists, empty or null ones included.
                adapter.updateTracks(list);
            }
        });
    }

    @Override
    public void animateOut() {
        animateExit();
    }

    @Override
    public boolean hasSongsPanel() {
        // No songs panel here, so hideSongsPanel, clearSelection and refreshSongs are left empty.
        return false;
    }

    @Override
    public void refreshSongs() {

    }

    @Override
    public int getTitleResId() {
        return R.string.recently_added;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_recently_added;
    }

    @Override
    public View getContentView() {
        return recyclerView;
    }

    @Override
    public ViewStub getEmptyViewStub() {
        return emptyView;
    }

    @Override
    public int getEmptyTextResId() {
        return R.string.no_recently_added;
    }

    @Override
    public void hideSongsPanel() {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recently_added, container, false);

        emptyView = (ViewStub) root.findViewById(R.id.viewstub_no_recently_added);
        recyclerView = (FastScrollRecyclerView) root.findViewById(R.id.rv_recently_added);


        if (isDarkTheme() || isHighContrast()) {
            recyclerView.setThumbInactiveColor(0x79ffffff);
            recyclerView.setTrackColor(0x28ffffff);
        }

        // With a span count of 1 the grid is a single column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Runs before the listeners are set because it is what creates the adapter on first use.
        setupAdapter();
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Reading the adapter's list when tapped means the latest loaded list is played,
                // starting at the tapped position.
                List<Track> tracks = adapter.getTracks();
                Queue queue = new Queue(5, null);
                AudioPlaybackController.playQueue(queue, tracks, position);
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // The outer-class qualifier is needed because the parameter shadows the field of
                // the same name.
                RecentlyAddedFragment.this.position = position;
                selectedTrack = adapter.getItem(position);
                // Shown at the adapter's last touch x and the row's y, styled by the app's
                // dark-mode setting rather than this fragment's theme.
                getPopupMenuHelper().show(view, adapter.getLastTouchX(), StatusBarUtils.getLocationY(view), AppSettings.isDarkModeActive(getActivity()));
                return true;
            }
        });

        // Starts the enter animation once, on the first pre-draw after layout, then unregisters so
        // later frames don't repeat it; true lets drawing continue.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animateEnter();
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unhooking the adapter and its listeners separates it from the old views and this
        // fragment before it is dropped.
        recyclerView.setAdapter(null);
        recyclerView = null;
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hands over the current list, a Queue built like the one used for taps, and the stored
        // position and track, then returns the superclass result regardless.
        SongsFragment.handleMenuItem(item, getActivity(), isDarkTheme(), adapter.getTracks(), new Queue(5, null), position, selectedTrack);

        return super.onOptionsItemSelected(item);
    }
}
