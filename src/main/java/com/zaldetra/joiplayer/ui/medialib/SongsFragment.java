/*
 * Shows the whole track library as a fast-scroll list, fills it from LibraryManager and keeps it
 * in step with library events. onCreateView builds the list and gets an adapter from setupAdapter.
 * Taps either play the full list from the tapped index or toggle selection, and long presses
 * record a track and position and open a popup menu. Chosen menu items go through the static
 * handleMenuItem, which runs one track action. onMessageEvent compares the library's track count
 * with the shown count to refresh one row, remove one row or replace the list, reading the same
 * long-press fields as the menu.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.Toast;

import rx.Observable;
import rx.Observer;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.library.AlbumArtManager;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.adapter.RecentlyAddedAdapter;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.activity.PlaylistsActivity;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.NativeUtils;
import com.zaldetra.joiplayer.util.RingtoneUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the click listener so that onClick can dispatch on view id, both for the menu button
 * wired in onCreateView and for a back id.
 */
public class SongsFragment extends BaseContentFragment implements View.OnClickListener {

    private FastScrollRecyclerView songList;
    private RecentlyAddedAdapter adapter;

    private ViewStub emptyStub;

    private ImageButton menuButton2;
    /**
     * Track and adapter position from the last long press. The options menu and the event handler
     * both read them later, and they keep their values until the next long press.
     */
    private Track longPressedTrack;
    /**
     * Format string with one placeholder for the selected count, loaded in onCreate and used by
     * toggleSelection.
     */
    private String selectedFormat;
    private int longPressPosition;
    /**
     * Holds an ARGB colour, not a flag: 0xFF000000 when neither dark nor high contrast is on,
     * 0xFFFFFFFF otherwise. clearPaused passes it to the back-button drawable factory.
     */
    private int darkTheme;

    /**
     * Sets theme, insets and transition listener before any view exists, so setDarkTheme here only
     * computes the colour because adapter is still null.
     */
    public static SongsFragment newInstance(boolean darkTheme, ContainerLayout.WindowInsets windowInsets,
                                            ElementTransition transitionListener) {
        SongsFragment fragment = new SongsFragment();
        fragment.setDarkTheme(darkTheme);
        fragment.setWindowInsets(windowInsets);
        fragment.setTransitionListener(transitionListener);
        return fragment;
    }

    /**
     * Returns true for the nine per-track popup ids that handleMenuItem acts on and false for any
     * other id. onPopupItemSelected also accepts the select id.
     */
    public static boolean saveViewType(int resId) {
        switch (resId) {
            case R.id.popupmenu_item_addtoqueue:
            case R.id.popupmenu_item_addtoplaylist:
            case R.id.popupmenu_item_next_play:
            case R.id.popupmenu_item_play:
            case R.id.popupmenu_item_delete:
            case R.id.popupmenu_item_edit_tags:
            case R.id.popupmenu_item_share:
            case R.id.popupmenu_item_select_cover:
            case R.id.popupmenu_item_setasringtone:
                return true;
        }
        return false;
    }

    /**
     * Runs one action for the given menu id on selectedTrack. A null selectedTrack makes the call
     * a no-op, and an id outside the switch, such as select, returns with no effect.
     */
    public static void handleMenuItem(final MenuItem item, final Activity activity, final boolean darkTheme,
                                      final List<Track> tracks, final Queue queue, final int position,
                                      final Track selectedTrack) {
        if(selectedTrack == null) {
            return;
        }
        switch(item.getItemId()) {
            case R.id.popupmenu_item_play:
                // With a list, play starts the queue over those tracks at position; with a null
                // list only the selected track is added and played.
                if(tracks != null) {
                    AudioPlaybackController.playQueue(queue, tracks, position);
                } else {
                    AudioPlaybackController.addAndPlay(selectedTrack);
                }
                return;

            case R.id.popupmenu_item_next_play:
                AudioPlaybackController.playNext(selectedTrack);
                return;

            case R.id.popupmenu_item_addtoqueue:
                List<Track> tempTracks = new ArrayList<>();
                tempTracks.add(selectedTrack);
                AudioPlaybackController.addTracks(tempTracks);
                return;

            case R.id.popupmenu_item_addtoplaylist:
                final String path = selectedTrack.path;
                // Tracks flagged fromCue get "|" and their offset appended, so a path a.flac with
                // offset 1200 is sent as a.flac|1200.
                PlaylistsActivity.launch(activity, new String[] {
                        selectedTrack.fromCue ? path + "|" + selectedTrack.offset : path });
                return;

            case R.id.popupmenu_item_share: {
                File file = new File(selectedTrack.path);
                DisplayUtils.shareFile(activity, file, activity.getString(R.string.share));
                return;
            }
            case R.id.popupmenu_item_delete:
                DialogUtils.showDeleteDialog(activity,
                        AppSettings.isDarkModeActive(activity), selectedTrack);
                return;

            case R.id.popupmenu_item_edit_tags:
                // AAC files are turned away with a toast naming the extension, before any
                // background work starts.
                if (MediaUtils.isAacFile(selectedTrack.path)) {
                    String hintText = String.format(activity.getResources().getString(
                            R.string._unsupported_file_type), MediaUtils.getExtension(selectedTrack.path));
                    Toast.makeText(activity, hintText, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The tag is read on the executor and the editor dialog is posted back with
                // runOnUiThread, because dialogs must be shown from the UI thread.
                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final Tag tag = NativeUtils.getTag(selectedTrack.path);
                        final boolean darkMode = AppSettings.isDarkModeActive(activity);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showTagEditor(activity, darkMode , tag);
                            }
                        });
                    }
                });
                return;

            case R.id.popupmenu_item_select_cover:
                AlbumArtManager.showCoverChooser(activity,
                        AppSettings.isDarkModeActive(activity),
                        selectedTrack.path,
                        selectedTrack.title,
                        selectedTrack.album,
                        selectedTrack.artist);
                return;

            case R.id.popupmenu_item_setasringtone:
                // Observable.just has no subscribeOn, so map and the ringtone write run on the
                // calling thread. Only results are moved to the main thread, where an error
                // becomes a toast with its message.
                Observable.just(selectedTrack.path)
                        .map(new rx.functions.Func1<String, Boolean>() {
                            @Override
                            public Boolean call(String s) {
                                RingtoneUtils.setRingtone(activity, new File(s));
                                return true;
                            }
                        })
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Boolean>() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onNext(Boolean aBoolean) {}

                            @Override
                            public void onError(Throwable e) {
                                Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        });
                return;
        }
    }

    /**
     * When no adapter exists, this creates one in night mode if dark or high contrast is on, then
     * either requests write-storage permission or starts loading tracks. An existing adapter is
     * only reattached, and both paths then reapply the saved layout type.
     */
    private void setupAdapter() {
        if(adapter == null) {
            adapter = new RecentlyAddedAdapter(getActivity(), isDarkTheme() || isHighContrast());
            songList.setAdapter(adapter);
            if(DisplayUtils.isWriteStorageDeniedForContext(getActivity())) {
                DisplayUtils.requestWriteStorage(getActivity());
            } else {
                loadFolders();
            }
        } else {
            songList.setAdapter(adapter);
        }
        setLayoutType(AppSettings.getAllSongsLayout(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded once here because toggleSelection formats every count with it.
        selectedFormat = getResources().getString(R.string._selected);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_song, container, false);
        menuButton2 = (ImageButton) layout.findViewById(R.id.btn_menu);
        songList = (FastScrollRecyclerView) layout.findViewById(R.id.rv_songs);
        emptyStub = (ViewStub) layout.findViewById(R.id.viewstub_no_songs);
        menuButton2.setOnClickListener(this);

        // Scrollbar thumb and track colours are overridden only on dark or high-contrast themes.
        if(isDarkTheme() || isHighContrast()) {
            songList.setThumbInactiveColor(0x79FFFFFF);
            songList.setTrackColor(0x28FFFFFF);
        }
        // The one-column grid manager must be set before setupAdapter attaches the adapter.
        songList.setLayoutManager(new GridLayoutManager(getActivity(), 1));

        setupAdapter();

        // Outside the paused state and action mode, a tap plays the adapter's full list from the
        // tapped index in a new Queue(0, null); otherwise the tap toggles that track's selection.
        // The cast requires the host to be a PlayerActivity.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if(!isPaused() && !((PlayerActivity) getActivity()).isActionMode()) {
                    List<Track> list = adapter.getTracks();
                    Queue queue = new Queue(0, null);
                    AudioPlaybackController.playQueue(queue, list, position);
                } else {
                    Track track = adapter.getItem(position);
                    toggleSelection(track);
                }
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // Position and track are stored before the popup opens because the chosen item is
                // handled later, in onOptionsItemSelected, which reads these fields instead of the
                // view.
                longPressPosition = position;
                longPressedTrack = adapter.getItem(position);
                getPopupMenuHelper().show(view, adapter.getLastTouchX(),  StatusBarUtils.getLocationY(view), AppSettings.isDarkModeActive(getActivity()));
                return true;
            }
        });

        // Calls animateEnter once, on the first pre-draw after layout, then removes itself so
        // later frames do not replay the entry animation.
        songList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                animateEnter();
                songList.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("songfragment", "onDestroyView()");

        // Detaching the adapter and clearing its listeners drops the inner-class references to
        // this fragment. With adapter null, the next onCreateView builds a fresh adapter and loads
        // again.
        songList.setAdapter(null);
        songList = null;
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter = null;
    }

    @Override
    public int getTitleResId() {
        return R.string.songs;
    }
    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_songs;
    }

    @Override
    public View getContentView() {
        return songList;
    }
    @Override
    public ViewStub getEmptyViewStub() {
        return emptyStub;
    }
    @Override
    public int getEmptyTextResId() {
        return R.string.no_songs_found;
    }

    @Override
    public void hideSongsPanel() {
        // Builds one path per selected track, using the same path|offset form as handleMenuItem
        // for fromCue tracks, and opens the playlists screen with them. With no selection an empty
        // array is passed.
        int amount = adapter.getSelectedTracks().size();
        String[] paths = new String[amount];

        for(int i = 0; i < amount; i ++) {
            Track track = adapter.getSelectedTracks().get(i);
            if(track.fromCue) {
                paths[i] = track.path + "|" + track.offset;
            } else {
                paths[i] = track.path;
            }
        }
        PlaylistsActivity.launch(getActivity(), paths);
    }

    @Override
    public void onClick(View v) {
        // The menu button sends the current selection to playlists. The back id leaves the paused
        // state when it is active and otherwise performs a normal back press.
        switch(v.getId()) {
            case R.id.btn_menu:
                hideSongsPanel();
                break;

            case R.id.title_view_back:
                if(isPaused()) {
                    clearPaused();
                } else {
                    getActivity().onBackPressed();
                }
                break;
        }
    }
    @Override
    public boolean onPopupItemSelected(int resId) {
        // Accepts the select id plus each id that saveViewType lists.
        return resId == R.id.popupmenu_item_select || saveViewType(resId);
    }

    @Override
    public void clearPaused() {
        super.clearPaused();
        // Fades the title bar's alpha from 255 to 0 over 400 ms, then removes the background at
        // the end. The cast requires that background to be a ColorDrawable.
        ObjectAnimator animator = ObjectAnimator.ofInt((ColorDrawable) getTitleBar().getBackground(), "alpha",
                new int[] {255, 0});
        animator.setDuration(400);
        animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                getTitleBar().setBackground(null);
            }
        });
        animator.start();

        getTitleTextView().setText(R.string.songs);

        AppResourcesLoader resourceLoader = AppResourcesLoader.getInstance();
        // Restores the back icon, passing the colour held in darkTheme to the drawable factory.
        getBackButton().setImageDrawable(resourceLoader.createDrawable(getActivity(), R.drawable.ic_action_back,
                darkTheme, true));
        // Hides the menu button, and clearing the adapter selection comes last.
        menuButton2.setVisibility(View.GONE);
        clearSelection2();
    }

    public void clearSelection2() {
        adapter.clearSelected();
    }


    @Override
    public void clearSelection() {
        adapter.clearSelected();
    }

    @Override
    public void setDarkTheme(boolean dark) {
        // The adapter's night mode changes only when the flag flips and an adapter exists.
        // isDarkTheme still returns the old value here because super.setDarkTheme runs last.
        if(isDarkTheme() != dark && adapter != null) {
            adapter.setNightMode(dark || isHighContrast());
        }
        // black on light backgrounds, white otherwise
        darkTheme = !dark && !isHighContrast() ? 0xFF000000 : 0xFFFFFFFF;
        super.setDarkTheme(dark);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The options menu always uses the full adapter list with a new Queue(0, null) and the
        // last long-pressed position and track. Select starts the selection with that track.
        if(item.getItemId() == R.id.popupmenu_item_select) {
            // Select then also reaches handleMenuItem, which has no case for it.
            toggleSelection(longPressedTrack);
        }
        handleMenuItem(item, getActivity(),isDarkTheme(), adapter.getTracks(), new Queue(0, null), longPressPosition, longPressedTrack);
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final MessageEvent event) {
        Log.d("SongsFragment", "msg:" + event.getType());
        switch (event.getType()) {
            // Type 6 redraws only the row at the last long-press position.
            case 6:
                adapter.refreshItem(longPressPosition);

                break;
            case 60:
            case 61:
            case 64:
            case 63:
                // For these four types, the library's current track list decides what the adapter
                // shows.
                List<Track> tracks = LibraryManager.getInstance(getActivity().getApplicationContext()).getTracks();
                if(tracks == null || tracks.size() == 0) {    //no tracks
                    //show emptyViewStub
                    if(getEmptyTextView() == null) {
                        showEmptyView();
                    }
                } else {
                    // The stub is hidden and set to null once tracks exist, so later events skip
                    // this step and getEmptyViewStub returns null from then on.
                    if(emptyStub != null) {
                        emptyStub.setVisibility(View.GONE);
                        emptyStub = null;
                    }
                    if(adapter.getTracks().size() == 0) {
                        //first add
                        adapter.updateTracks(tracks);
                    } else {
                        final int shownSize = adapter.getTracks().size();
                        final Activity activity = getActivity();
                        // The count comparison runs on the executor, but every adapter change is
                        // posted to the UI thread. Each posted change checks adapter for null
                        // because the view may be destroyed before it runs.
                        AsyncExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                final String hintText;
                                // With equal counts the list is reloaded. If the same path still
                                // sits at longPressPosition, only that row is refreshed; otherwise
                                // everything is redrawn. Without a long-pressed track nothing
                                // changes.
                                if(shownSize == tracks.size()) {
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(adapter == null || longPressedTrack == null) {
                                                return;
                                            }
                                            adapter.updateTracks(tracks);
                                            // For example, with 10 shown, 10 in the library and a
                                            // long press at 3, only row 3 is refreshed when its
                                            // path still matches.
                                            if(longPressedTrack.path.equals(adapter.getTracks().get(longPressPosition).path)) {
                                                adapter.refreshItem(longPressPosition);
                                            } else {
                                                adapter.notifyDataSetChanged();
                                            }

                                        }
                                    });
                                    hintText = "update item";
                                } else if(shownSize - tracks.size() == 1) {
                                    // Exactly one fewer track, for example 10 shown and 9 in the
                                    // library, is taken as the row at longPressPosition being
                                    // removed before the new list is set.
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                    if(adapter == null) {
                                        return;
                                    }
                                    adapter.removeItem(longPressPosition);
                                    adapter.updateTracks(tracks);

                                        }
                                    });
                                    hintText = "remove one item";
                                } else {
                                    //replace all
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(adapter == null) {
                                                return;
                                            }
                                            // Any other difference, including growth such as 10
                                            // shown and 12 in the library, replaces the whole
                                            // list.
                                            adapter.updateTracks(tracks);
                                        }
                                    });
                                    hintText = "update all";
                                }
                                Log.d("SongsFragment", hintText);
                            }
                        });

                    }
                }
                break;
        }
    }

    /**
     * Flips the track's selection and shows the new count, in the title on tablets or in the
     * action-mode title otherwise. When the count drops to 0, tablets leave the paused state and
     * phones finish action mode.
     */
    private void toggleSelection(Track track) {
        if(!adapter.isSelected(track)) {
            adapter.selectTrack(track);
        } else {
            adapter.deselectTrack(track);
        }
        String title = String.format(selectedFormat, new Object[] {adapter.getSelectedTracks().size()});
        if(isTablet()) {
            getTitleTextView().setText(title);
        } else {
            ((PlayerActivity)getActivity()).setActionModeTitle(title);
        }

        if(adapter.getSelectedTracks().size() == 0) {
            if(isTablet()) {
                clearPaused();
            } else {
                ((PlayerActivity) getActivity()).finishActionMode();
            }
        }
    }

    @Override
    public void loadFolders() {
        // Returns no list: the adapter is filled in onMessageEvent from
        // LibraryManager.getTracks().
        LibraryManager.getInstance(getActivity().getApplicationContext()).loadAllTracks(true);
    }

    @Override
    public void animateOut() {
        animateExit();
    }

    @Override
    public boolean hasSongsPanel() {
        // Reports no songs panel, though the menu button still reaches hideSongsPanel through
        // onClick.
        return false;
    }

    @Override
    public void refreshSongs() {

    }
}
