/*
 * Shows the library's most-played tracks as a fast-scroll list inside the media library screen.
 * onCreateView finds the list and its empty-view stub, then setupAdapter builds the adapter once
 * and, if storage writing isn't denied, starts loadFolders. The library replies through a callback
 * that fills the adapter and shows or hides the empty view. A tap plays the whole list from the
 * tapped row, and a long press stores the row's position and track for onOptionsItemSelected to
 * hand to SongsFragment.handleMenuItem. A main-thread event of one type reloads the list, and
 * onDestroyView drops the adapter so the next onCreateView builds and loads a new one.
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
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.adapter.AlbumAdapter2;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MostPlayedFragment extends BaseContentFragment {

    /**
     * Null before the first view and after onDestroyView; setupAdapter treats null as the signal
     * to create it and load, and the load callback treats null as a sign the view is gone.
     */
    private AlbumAdapter2 adapter;
    private FastScrollRecyclerView recyclerView;
    private ViewStub emptyView;
    /**
     * Set only by the long-click listener and read by onOptionsItemSelected; both keep the last
     * long-pressed row until the next long press.
     */
    private Track selectedTrack;
    private int position;


    /**
     * Theme, insets and transition listener are set through base-class setters on the new
     * instance, not through an arguments Bundle.
     */
    public static MostPlayedFragment newInstance(boolean isDarkTheme, ContainerLayout.WindowInsets insets, ElementTransition elementTransition) {
        MostPlayedFragment fragment = new MostPlayedFragment();
        fragment.setDarkTheme(isDarkTheme);
        fragment.setWindowInsets(insets);
        fragment.setTransitionListener(elementTransition);

        return fragment;
    }

    /**
     * Needs recyclerView assigned first. When storage writing is denied, permission is requested
     * and nothing is loaded here, so the list stays empty until loadFolders runs again. The saved
     * layout type is applied on every call, new adapter or reused.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new AlbumAdapter2(getActivity(), isDarkTheme() || isHighContrast());
            recyclerView.setAdapter(adapter);
            if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                DisplayUtils.requestWriteStorage(getActivity());
            } else {
                loadFolders();
            }
        } else {
            recyclerView.setAdapter(adapter);
        }

        int currentItem = AppSettings.getMostPlayedLayout(getActivity());
        setLayoutType(currentItem);
    }

    @Override
    public boolean onPopupItemSelected(int id) {
        // The boolean from SongsFragment.saveViewType is returned as this fragment's answer.
        return SongsFragment.saveViewType(id);
    }

    @Override
    public void loadFolders() {
        // The manager singleton is fetched with the application context, not the activity itself.
        LibraryManager.getInstance(getActivity().getApplicationContext()).getMostPlayed(new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> list) {
                // A result that arrives after onDestroyView cleared the adapter is dropped here.
                if (adapter == null) {
                    return;
                }
                // A null or empty result shows the empty view: inflated if its text view isn't
                // there yet, else shown again.
                if (list == null || list.size() == 0) {
                    if (getEmptyTextView() == null) {
                        showEmptyView();
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Once there are tracks, the stub is hidden but kept, so a later empty result
                    // can show it again.
                    if (emptyView != null) {
                        emptyView.setVisibility(View.GONE);
                    }
                }
                // Reached for every result while the adapter exists, including a null or empty
                // list.
                adapter.setTracks(list);
            }
        });
    }

    @Override
    public void animateOut() {
        animateExit();
    }

    @Override
    public boolean hasSongsPanel() {
        // Without a songs panel, hideSongsPanel, clearSelection and refreshSongs have nothing to
        // do and stay empty.
        return false;
    }

    @Override
    public void refreshSongs() {

    }

    @Override
    public int getTitleResId() {
        return R.string.most_played;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_most_played;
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
        return R.string.no_most_played;
    }

    @Override
    public void hideSongsPanel() {

    }

    @Override
    public void clearSelection() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_most_played, container, false);

        emptyView = (ViewStub) root.findViewById(R.id.viewstub_no_most_played);
        recyclerView = (FastScrollRecyclerView) root.findViewById(R.id.rv_most_played);


        if (isDarkTheme() || isHighContrast()) {
            recyclerView.setThumbInactiveColor(0x79ffffff);
            recyclerView.setTrackColor(0x28ffffff);
        }

        // A span count of 1 lays the rows out in one column.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Must come before the listener calls below, because the adapter can still be null until
        // setupAdapter runs.
        setupAdapter();
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The list is read at tap time, so a reload after this listener was set is what
                // gets played, with the tapped position as the start index.
                List<Track> tracks = adapter.getTracks();
                Queue queue = new Queue(5, null);
                AudioPlaybackController.playQueue(queue, tracks, position);
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // Qualified with the outer class because the parameter named position hides the
                // field.
                MostPlayedFragment.this.position = position;
                selectedTrack = adapter.getItem(position);
                // The popup is placed at the adapter's last touch x and the row's y, and its dark
                // styling follows the app setting rather than this fragment's theme flag.
                getPopupMenuHelper().show(view, adapter.getLastTouchX(), StatusBarUtils.getLocationY(view), AppSettings.isDarkModeActive(getActivity()));
                return true;
            }
        });

        // Runs animateEnter once, just before the first frame after layout, then removes itself so
        // later frames don't restart it; returning true lets that frame draw.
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
        // Detaching the adapter and clearing its listeners breaks the links between the adapter,
        // the old views and this fragment's anonymous listeners.
        recyclerView.setAdapter(null);
        recyclerView = null;
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter = null;
    }

    /**
     * Delivered on the main thread; only type 65 triggers a reload and every other type is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getType() == 65) {
            loadFolders();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passes the current list, a Queue built the same way as for tap playback, and the last
        // long-pressed position and track, then returns the superclass result whatever
        // handleMenuItem did.
        SongsFragment.handleMenuItem(item, getActivity(), isDarkTheme(), adapter.getTracks(), new Queue(5, null), position, selectedTrack);

        return super.onOptionsItemSelected(item);
    }

}
