/*
 * Shows the library's albums in a fast-scroll grid and opens a songs panel for a tapped album,
 * with a cover transition between them. Creating the view builds the adapter, which either asks
 * for storage permission or loads albums asynchronously from LibraryManager into the adapter,
 * showing the empty stub when none come back. A tap either toggles selection while the activity is
 * in action mode or adds a SubSongsFragment to the back stack. That panel then calls back through
 * onEnterStart, onExitStart and onExitEnd to fade the list out and back in and finally pop itself.
 * A long press records the album that the popup and options handling later act on.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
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
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.activity.PlaylistsActivity;
import com.zaldetra.joiplayer.ui.adapter.AlbumAdapter;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.List;

public class AlbumsFragment extends BaseContentFragment implements SubSongsFragment.SubSongsCallback {
    private AlbumAdapter adapter;
    private FastScrollRecyclerView recyclerView;
    private ViewStub emptyView;

    /**
     * Non-null from the tap that opens a songs panel until onExitEnd clears it; hasSongsPanel
     * reports this, and clearSelection and hideSongsPanel route to the panel while it is set.
     */
    private SubSongsFragment detailFragment;

    /**
     * Set on each long press and read by onOptionsItemSelected, so a menu action applies to the
     * most recently long-pressed album.
     */
    private NamedItem selectedAlbum;
    /**
     * Row view that was tapped to open the panel; its cover is hidden during the transition and
     * shown again in onExitEnd.
     */
    private View transitionView;

    /**
     * Format pattern loaded in onCreate and filled with the selection count in toggleSelection.
     */
    private String selectedText;

    /**
     * Runs before any view exists, so setDarkTheme here finds neither adapter nor panel and only
     * records the flag in the base class.
     */
    public static AlbumsFragment newInstance(boolean darkTheme,
                                             ContainerLayout.WindowInsets windowInsets,
                                             ElementTransition listener) {
        AlbumsFragment fragment = new AlbumsFragment();
        fragment.setDarkTheme(darkTheme);
        fragment.setWindowInsets(windowInsets);
        fragment.setTransitionListener(listener);
        return fragment;
    }

    /**
     * Creates the adapter only once per view lifetime; onDestroyView nulls it, so each new view
     * gets a fresh adapter and a fresh load. When write-storage permission is denied it requests
     * it instead of loading, so the grid stays empty until loadFolders runs again. The saved
     * layout type is applied on every call.
     */
    public void setupAdapter() {
        if (adapter == null) {
            adapter = new AlbumAdapter(getActivity(), isDarkTheme() || isHighContrast());
            recyclerView.setAdapter(adapter);

            if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                DisplayUtils.requestWriteStorage(getActivity());
            } else {
                loadFolders();
            }
        } else {
            recyclerView.setAdapter(adapter);
        }

        setLayoutType(AppSettings.getAlbumsLayout(getActivity()));
    }

    /**
     * Handles the three popup actions for one album; any other item id falls through and does
     * nothing. Add-to-playlist fetches the album's tracks asynchronously and opens
     * PlaylistsActivity from the callback.
     */
    public static void handleMenuItem(MenuItem item, final Activity activity, NamedItem album) {
        switch (item.getItemId()) {
            case R.id.popupmenu_item_play:
                AudioPlaybackController.playAlbum(album);
                break;
            case R.id.popupmenu_item_addtoqueue:
                AudioPlaybackController.addAlbum(album); break;
            case R.id.popupmenu_item_addtoplaylist:
                // The cast selects the Context overload of getInstance while passing no context.
                LibraryManager.getInstance((Context) null).getAlbumTracks(album, new LibraryManager.ResultCallback<Track>() {
                    @Override
                    public void onResult(List<Track> tracks) {
                        // One entry per track, in the order returned; for example a cue track with
                        // path "/m/disc.flac" and offset 3 becomes "/m/disc.flac|3", while any
                        // other track keeps its bare path.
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
     * Returns true only for the play, add-to-queue and add-to-playlist ids, the same three
     * handleMenuItem acts on; onPopupItemSelected passes this on as its result.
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
     * Flips one row's selection and puts the new count into the action-mode title; when the last
     * selected album is deselected the count is 0 and action mode is closed.
     */
    private void toggleSelection(int position) {
        if (!adapter.isSelected(position))
            adapter.selectItem(position);
        else
            adapter.deselectItem(position);

        int count = adapter.getSelectedAlbums().size();
        ((PlayerActivity)getActivity()).setMenuTitle(String.format(selectedText, count));
        if (count == 0) {
            ((PlayerActivity)getActivity()).exitActionMode();
        }
    }

    /**
     * The comparison reads the old flag because super stores the new one only at the end, so the
     * adapter is re-tinted only on a real change. High-contrast mode keeps the night palette even
     * with dark off. An open panel is told either way.
     */
    @Override
    public void setDarkTheme(boolean enabled) {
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
        // The result is handed to the adapter even when null or empty. An empty result shows the
        // empty view only if the base class has no empty text view yet, so repeated empty loads do
        // not show it twice; a non-empty result hides the stub and drops it, after which
        // getEmptyViewStub returns null.
        LibraryManager.getInstance(getActivity().getApplicationContext()).getAlbums(new LibraryManager.ResultCallback<NamedItem>() {
            @Override
            public void onResult(List<NamedItem> items) {
                if (items == null || items.size() == 0) {
                    if (getEmptyTextView() == null)
                        showEmptyView();
                } else if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    emptyView = null;
                }

                adapter.setAlbums(items);
            }
        });
    }

    @Override
    public void animateOut() {
        animateExit();
    }

    @Override
    public void onEnterStart() {
        // Hides the tapped row's cover so the panel's copy is the only one visible, then shrinks
        // list and title bar to 90% and fades them out over 300 ms.
        transitionView.findViewById(R.id.iv_cover).setVisibility(View.INVISIBLE);
        View titleBar = getTitleBar();
        // Moves the title bar's pivot to the list's pivot shifted down by the bar's height, so the
        // bar shrinks toward a point below itself rather than its own centre.
        titleBar.setPivotX(recyclerView.getPivotX());
        titleBar.setPivotY(recyclerView.getPivotY() + titleBar.getHeight());
        titleBar.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
        recyclerView.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();

        // Logs the cover bitmap at transition start, only when the drawable is a BitmapDrawable.
        ImageView iv = (ImageView) transitionView.findViewById(R.id.iv_cover);
        if (iv.getDrawable() != null && iv.getDrawable() instanceof BitmapDrawable) {
            android.util.Log.d("TransitionImage", "start res: " + ((BitmapDrawable) iv.getDrawable()).getBitmap().toString());
        }
    }

    @Override
    public void onExitStart() {
        View titleBar = getTitleBar();
        // Reverses onEnterStart, back to full size and opacity over 500 ms while the panel leaves.
        titleBar.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
        recyclerView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
    }

    @Override
    public void onExitEnd() {
        ImageView iv = (ImageView) transitionView.findViewById(R.id.iv_cover);
        if (iv.getDrawable() != null && iv.getDrawable() instanceof BitmapDrawable) {
            android.util.Log.d("TransitionImage", "end 2 res: " + ((BitmapDrawable) iv.getDrawable()).getBitmap().toString());
        }

        // Shows the cover again and pops the back-stack entry added on tap, which removes the
        // panel; clearing detailFragment lets the next tap open a new one.
        transitionView.findViewById(R.id.iv_cover).setVisibility(View.VISIBLE);
        getActivity().getFragmentManager().popBackStack();
        detailFragment = null;
    }

    @Override
    public boolean hasSongsPanel() {
        return detailFragment != null;
    }

    @Override
    public void refreshSongs() {
        detailFragment.animateOut3();
    }

    @Override
    public int getTitleResId() {
        return R.string.albums;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_albums;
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
        return R.string.no_albums_found;
    }

    @Override
    public void hideSongsPanel() {
        if (hasSongsPanel()) {
            detailFragment.onReset();
        }
    }

    @Override
    public void clearSelection() {
        if (hasSongsPanel()) {
            detailFragment.clearSelection();
        } else {
            // With no panel open the selection lives in the album adapter; with one, only the
            // panel's selection is cleared.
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
        View view = inflater.inflate(R.layout.fragment_album, container, false);
        emptyView = (ViewStub) view.findViewById(R.id.viewstub_no_album);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.rv_albums);

        // In dark or high-contrast mode the scrollbar thumb and track become white at alpha 0x79
        // (about 47%) and 0x28 (about 16%); the OR fills in white RGB bits under each alpha.
        if (isDarkTheme() || isHighContrast()) {
            recyclerView.setThumbInactiveColor(0x79000000 | 0x00ffffff);
            recyclerView.setTrackColor(0x28000000 | 0x00ffffff);
        }
        // Starts as a single-column grid before setupAdapter applies the saved layout type.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        // Must run before the listeners below, since it creates the adapter they are attached to.
        setupAdapter();

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (((PlayerActivity) getActivity()).isActionMode()) {
                    toggleSelection(position);
                    return;
                }
                // Taps are ignored while a panel is open, so only one SubSongsFragment is added at
                // a time.
                if (detailFragment != null) {
                    return;
                }
                transitionView = v;
                NamedItem album = adapter.getAlbum(position);
                ImageView iv = (ImageView) v.findViewById(R.id.iv_cover);
                // Passes a mutated cover drawable, so state the panel changes on it stays off
                // other drawables sharing its state. The cover's size and screen position give the
                // transition's start; the row's bottom plus the title bar height is passed last.
                detailFragment = SubSongsFragment.newInstance(album, iv.getDrawable().mutate(),
                        getWindowInsets(), iv.getWidth(), iv.getHeight(),
                        StatusBarUtils.getLocationX(iv), StatusBarUtils.getLocationY(iv), v.getBottom() + getTitleBar().getHeight(), AlbumsFragment.this);
                // Adds the panel on top in the container instead of replacing this fragment and
                // records a back-stack entry that onExitEnd pops.
                getActivity().getFragmentManager().beginTransaction().add(R.id.fragment_container, detailFragment)
                        .addToBackStack("album_songs").commit();
            }
        });

        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // Remembers the album, then shows the popup at the last touch X and the row's Y;
                // returning true consumes the press so no click follows.
                selectedAlbum = adapter.getAlbum(position);
                getPopupMenuHelper().show(view, adapter.getLastTouchX(), StatusBarUtils.getLocationY(view),
                        AppSettings.isDarkModeActive(getActivity()));
                return true;
            }
        });

        // Runs animateEnter once, just before the first frame after layout, then unregisters
        // itself; returning true lets that frame draw.
        recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animateEnter();
                recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the adapter and drops its listeners, which capture this fragment, and nulls
        // both so the next onCreateView builds them anew.
        recyclerView.setAdapter(null);
        recyclerView = null;

        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts on the last long-pressed album, then always returns the base class's result.
        handleMenuItem(item, getActivity(), selectedAlbum);
        return super.onOptionsItemSelected(item);
    }
}
