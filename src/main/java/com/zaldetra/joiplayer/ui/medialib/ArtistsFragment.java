/*
 * Shows the library's artists in a fast-scroll grid and opens a songs panel for a tapped artist,
 * with a cover transition between them. Creating the view builds the adapter, which either asks
 * for storage permission or loads artists asynchronously from LibraryManager, showing the empty
 * stub when none come back. A tap toggles selection in action mode or adds a SubSongsFragment to
 * the back stack, and that panel drives onEnterStart, onExitStart and onExitEnd to fade the grid
 * and pop itself. A long press stores the artist that the popup and options handling act on.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.activity.PlaylistsActivity;
import com.zaldetra.joiplayer.ui.adapter.ArtistAdapter;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.List;

public class ArtistsFragment extends BaseContentFragment implements SubSongsFragment.SubSongsCallback {
    private ArtistAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private ViewStub emptyView;
    /**
     * Non-null while a songs panel is open; hasSongsPanel, clearSelection, hideSongsPanel and
     * refreshSongs all check it before using the panel.
     */
    private SubSongsFragment detailFragment;
    /**
     * Set on each long press and read by onOptionsItemSelected, so menu actions target the most
     * recently long-pressed artist.
     */
    private NameSortItem selectedArtist;

    /**
     * Format pattern from onCreate, filled with the selected-artist count in toggleSelection.
     */
    private String selectedText;

    /**
     * Row that opened the panel; its cover is hidden for the transition and restored in onExitEnd.
     */
    private View transitionView;

    /**
     * Settings are applied before the view exists, so setDarkTheme only records the flag here.
     */
    public static ArtistsFragment newInstance(boolean darkTheme,
                                              ContainerLayout.WindowInsets windowInsets,
                                             ElementTransition listener) {
        ArtistsFragment fragment = new ArtistsFragment();
        fragment.setDarkTheme(darkTheme);
        fragment.setWindowInsets(windowInsets);
        fragment.setTransitionListener(listener);
        return fragment;
    }

    /**
     * Builds the adapter once per view lifetime, since onDestroyView nulls it, and loads artists
     * only when write-storage permission is not denied; otherwise it requests the permission and
     * leaves the grid empty. The saved artists layout is applied every time.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new ArtistAdapter(getActivity(), isDarkTheme() || isHighContrast());
            recyclerView.setAdapter(adapter);

            if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                DisplayUtils.requestWriteStorage(getActivity());
            } else {
                loadFolders();
            }
        } else {
            recyclerView.setAdapter(adapter);
        }

        setLayoutType(AppSettings.getArtistsLayout(getActivity()));
    }

    /**
     * Handles play, add-to-queue and add-to-playlist for one artist; other ids do nothing.
     * Add-to-playlist gathers every track of the artist asynchronously and opens PlaylistsActivity
     * from the callback.
     */
    public static void handleMenuItem(MenuItem item, final Activity activity, NameSortItem artist) {
        switch (item.getItemId()) {
            case R.id.popupmenu_item_play:
                AudioPlaybackController.playArtist(artist);
                break;
            case R.id.popupmenu_item_addtoqueue:
                AudioPlaybackController.addArtist(artist);
                break;
            case R.id.popupmenu_item_addtoplaylist:
                LibraryManager.getInstance((Context) null).getArtistTracks(artist, new LibraryManager.ResultCallback<Track>() {
                    @Override
                    public void onResult(List<Track> tracks) {
                        // Builds one string per track; a cue track with path "/m/live.flac" and
                        // offset 5 becomes "/m/live.flac|5", any other track keeps its bare path.
                        String[] paths = new String[tracks.size()];
                        for (int i = 0; i < tracks.size(); i++) {
                            Track t = tracks.get(i);
                            // Tracks with a suffix are passed on as "path|suffix"
                            if (t.fromCue) {
                                paths[i] = t.path + "|" + t.offset;
                            } else {
                                paths[i] = t.path;
                            }
                        }
                        PlaylistsActivity.launch(activity, paths);
                    }
                });
                break;
        }
    }

    /**
     * True only for the three ids handleMenuItem acts on, and reported by onPopupItemSelected as
     * its result.
     */
    public static boolean saveViewType(int viewType) {
        switch (viewType) {
            case R.id.popupmenu_item_addtoplaylist:
            case R.id.popupmenu_item_addtoqueue:
            case R.id.popupmenu_item_play:
                return true;
        }
        return false;
    }

    /**
     * Toggles one row, shows the new count in the action-mode title and leaves action mode once
     * the count drops to 0.
     */
    private void toggleSelection(int position) {
        if (!adapter.isSelected(position))
            adapter.selectItem(position);
        else
            adapter.deselectItem(position);

        int count = adapter.getSelectedArtists().size();
        ((PlayerActivity)getActivity()).setMenuTitle(String.format(selectedText, count));
        if (count == 0) {
            ((PlayerActivity)getActivity()).exitActionMode();
        }
    }

    @Override
    public void setDarkTheme(boolean enabled) {
        // The old flag is compared before super stores the new value, so the adapter is re-tinted
        // only on a change; high contrast keeps night colours on regardless.
        if (isDarkTheme() != enabled) {
            if (adapter != null) {
                adapter.setNightMode(enabled || isHighContrast());
            }
        }

        if (detailFragment != null) {
            detailFragment.setDarkTheme(enabled);
        }

        super.setDarkTheme(enabled);
    }

    @Override
    public boolean onPopupItemSelected(int id) {
        return saveViewType(id);
    }

    @Override
    public void loadFolders() {
        // Every result reaches the adapter, including null or empty. An empty one shows the empty
        // view if no empty text view exists yet; a non-empty one hides the stub and drops it, so
        // getEmptyViewStub returns null afterwards.
        LibraryManager.getInstance(getActivity().getApplicationContext()).getArtists(new LibraryManager.ResultCallback<NameSortItem>() {
            @Override
            public void onResult(List<NameSortItem> items) {
                if (items == null || items.size() == 0) {
                    if (getEmptyTextView() == null)
                        showEmptyView();
                } else if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    emptyView = null;
                }

                adapter.setArtists(items);
            }
        });
    }

    @Override
    public void animateOut() {
        animateExit();
    }

    @Override
    public void onEnterStart() {
        // Shrinks the grid to 90% and fades it out over 300 ms, does the same to the title bar
        // around a pivot shifted down by the bar's height, and hides the tapped row's cover so the
        // panel's copy is the only one visible.
        recyclerView.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
        View titleBar = getTitleBar();
        titleBar.setPivotX(recyclerView.getPivotX());
        titleBar.setPivotY(recyclerView.getPivotY() + titleBar.getHeight());
        titleBar.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
        transitionView.findViewById(R.id.iv_cover).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onExitStart() {
        // Restores grid and title bar to full size and opacity over 500 ms as the panel leaves.
        recyclerView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
        View titleBar = getTitleBar();
        titleBar.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();

        ImageView iv = (ImageView) transitionView.findViewById(R.id.iv_cover);
    }

    @Override
    public void onExitEnd() {
        transitionView.findViewById(R.id.iv_cover).setVisibility(View.VISIBLE);
        // Pops synchronously, so the panel is removed before detailFragment is cleared and a new
        // panel can be opened.
        getActivity().getFragmentManager().popBackStackImmediate();
        detailFragment = null;
    }

    @Override
    public boolean hasSongsPanel() {
        return detailFragment != null;
    }

    @Override
    public void refreshSongs() {
        // Does nothing when no panel is open.
        if (!hasSongsPanel())
            return;

        detailFragment.animateOut3();
    }

    @Override
    public int getTitleResId() {
        return R.string.artists;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_artists;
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
        return R.string.no_artists_found;
    }

    @Override
    public void hideSongsPanel() {
        if (hasSongsPanel()) {
            detailFragment.onReset();
        }
    }

    @Override
    public void clearSelection() {
        // The panel's selection is cleared while it is open; otherwise the artist adapter's.
        if (hasSongsPanel()) {
            detailFragment.clearSelection();
        } else {
            adapter.clearSelection();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        selectedText = getResources().getString(R.string._selected);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_artist, container, false);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.rv_artists);
        emptyView = (ViewStub) view.findViewById(R.id.viewstub_no_artists);

        // Dark or high-contrast mode gives the scrollbar a white thumb at alpha 0x79 (about 47%)
        // and a white track at 0x28 (about 16%).
        if (isDarkTheme() || isHighContrast()) {
            recyclerView.setThumbInactiveColor(0x79000000 | 0x00ffffff);
            recyclerView.setTrackColor(0x28000000 | 0x00ffffff);
        }

        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));
        // Registered before setupAdapter, yet it still fires only once, just before the first
        // frame, then removes itself; returning true lets that frame draw.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animateEnter();
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        // Creates the adapter the listeners below are attached to, so it must come first.
        setupAdapter();

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // In action mode a tap only toggles selection.
                if (((PlayerActivity) getActivity()).isActionMode()) {
                    toggleSelection(position);
                    return;
                }
                transitionView = v;
                NameSortItem artist = adapter.getArtist(position);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_cover);
                // Holds the cover's screen position as [x, y], passed below as the transition's
                // start together with the cover's size.
                int[] loc = StatusBarUtils.getLocationOnScreen(iv);
                // Passes the cover drawable as it is; the last geometry argument is the row's
                // bottom plus the title bar height.
                detailFragment = SubSongsFragment.newInstance(artist, iv.getDrawable(),
                        getWindowInsets(), iv.getWidth(), iv.getHeight(),
                        loc[0], loc[1], v.getBottom() + getTitleBar().getHeight(), ArtistsFragment.this);
                // Adds the panel above this fragment and records a back-stack entry that onExitEnd
                // pops.
                getActivity().getFragmentManager().beginTransaction().add(R.id.fragment_container, detailFragment)
                        .addToBackStack("artist_songs").commit();
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // Stores the artist, then shows the popup at the last touch X and the row's Y;
                // returning true consumes the press.
                selectedArtist = adapter.getArtist(position);
                getPopupMenuHelper().show(view, adapter.getLastTouchX(), StatusBarUtils.getLocationY(view),
                        AppSettings.isDarkModeActive(getActivity()));
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches adapter and listeners, which capture this fragment, and nulls them so a new
        // view rebuilds both.
        recyclerView.setAdapter(null);
        recyclerView = null;

        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Applies the chosen item to the last long-pressed artist, then returns the base class's
        // result.
        handleMenuItem(item, getActivity(), selectedArtist);
        return super.onOptionsItemSelected(item);
    }
}
