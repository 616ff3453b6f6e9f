/*
 * Lists playlists in a RecyclerView and handles creating, renaming, deleting, exporting and
 * playing them, plus adding a set of file paths to one playlist. Adapter position 0 is an inline
 * editor row for naming a new playlist, and rows from 1 onward map to playlists. A tap on a row
 * does one of four things: it opens that inline editor, adds the pending paths to the tapped
 * playlist and then finishes the activity, toggles the row's selection while the activity is in
 * action mode, or opens a SubSongsFragment detail panel with the row icon's size and screen
 * position. Each LibraryManager call returns the updated list to a callback, which pushes it into
 * the adapter unless onDestroyView has already cleared the adapter. An EventBus MessageEvent with
 * code 100 triggers a reload, and setPendingPaths must run before onCreateView because the
 * adapter's theme and the tap behaviour depend on selectionMode.
 */
package com.zaldetra.joiplayer.ui.medialib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.Subscriber;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Playlist;
import com.zaldetra.joiplayer.library.PlaylistFileChooser;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.activity.PlaylistsActivity;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.ui.adapter.PlaylistAdapter;
import com.zaldetra.joiplayer.ui.drawable.TintedBitmapDrawable;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.KeyboardUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Main Playlist fragment displaying available playlists.
 * <p>
 * On selecting a particular playlist, we show songs for it via the {@link SubSongsFragment}.
 */
public class PlaylistFragment extends BaseContentFragment implements SubSongsFragment.SubSongsCallback {
    /**
     * Set in onCreateView and nulled in onDestroyView.
     */
    private FastScrollRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    /**
     * Null once onDestroyView has run, which is why every asynchronous LibraryManager callback
     * checks it before use.
     */
    private PlaylistAdapter adapter;
    /**
     * Set only by setPendingPaths. When true, colours follow the global dark-mode setting, the
     * title bar is hidden, and tapping a playlist adds pendingPaths to it instead of opening it.
     */
    private boolean selectionMode;
    private ProgressBar progressBar;
    /**
     * Check icon taken from the inflated view stub; it stays null until showLoading runs.
     */
    private ImageView doneIcon;
    /**
     * File paths to add to the tapped playlist while in selection mode.
     */
    private String[] pendingPaths;
    private ViewStub viewStub;
    /**
     * Obtained in onCreate with the application context.
     */
    private LibraryManager playlistRepository;
    /**
     * True from showEditText until hideEditText; the scroll listener uses it to hide the editor
     * only while it is open.
     */
    private boolean editing;

    /**
     * These four editor views are taken from the row-0 view holder on each tap of that row and are
     * null before the first tap; setDarkTheme checks titleView before touching hintView.
     */
    private ImageView titleView;
    private TextView hintView;
    private EditText nameEditText;
    private ImageButton actionButton;

    private String selectedCountFormat;
    /**
     * The playlist that was last long-pressed; the popup actions, the rename dialog and the delete
     * dialog all act on it.
     */
    private Playlist contextPlaylist;
    /**
     * Non-null while the songs panel is open; onExitEnd clears it, so hasSongsPanel reports false
     * again.
     */
    private SubSongsFragment detailFragment;
    /**
     * Holds the tapped row view so its icon can be hidden in onEnterStart and shown again in
     * onExitEnd.
     */
    private View emptyStateView;
    /**
     * Kept so setupEditor can remove the previous watcher; setupEditor runs on every tap of row 0,
     * and without the removal the watchers would stack up on the same EditText.
     */
    private TextWatcher nameWatcher;

    /**
     * Wires the action button, the keyboard action and the text watcher for the editor views bound
     * from row 0. It is called before showEditText on each tap of that row.
     */
    private void setupEditor() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name makes the button act as a cancel: the block is skipped and only
                // hideEditText runs.
                if (!TextUtils.isEmpty(nameEditText.getText().toString())) {
                    // Create new playlist
                    if (nameEditText.getText().toString().contains("|")) {
                        // The early return skips hideEditText, so the editor stays open for the
                        // name to be corrected.
                        Toast.makeText(getActivity(), "Char '|' is not allowed.", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Both timestamps are set to the same current time, and the track list
                        // starts as null.
                        Playlist playlist = new Playlist(nameEditText.getText().toString(), System.currentTimeMillis(), System.currentTimeMillis(), null);
                        // The playlist appears in the list at once, and the repository's result
                        // list replaces the adapter contents once the save completes.
                        adapter.addPlaylist(playlist);
                        playlistRepository.addPlaylist(playlist, new LibraryManager.ResultCallback<Playlist>() {
                            @Override
                            public void onResult(List<Playlist> result) {
                                if (adapter != null) adapter.updatePlaylists(result);
                                // Code 100 is only posted when hosted by PlaylistsActivity, once
                                // saved; onMessageEvent treats 100 as a signal to reload playlists.
                                if (getActivity() instanceof PlaylistsActivity) {
                                    org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(100));
                                }
                            }
                        });
                    }
                }
                hideEditText();
            }
        });
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Send, Done or a hardware Enter only closes the keyboard and drops focus, and
                // returns true to consume the key; a playlist is created only through the action
                // button.
                if ((actionId == EditorInfo.IME_ACTION_SEND
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

                    KeyboardUtils.hideKeyboard(nameEditText);
                    nameEditText.clearFocus();
                    return true;
                }
                return false;
            }
        });

        final AppResourcesLoader loader = AppResourcesLoader.getInstance();
        int color;
        // In selection mode the icon colour follows the app-wide dark-mode setting; otherwise it
        // follows this fragment's dark or high-contrast state.
        if (selectionMode) {
            color = AppSettings.isDarkModeActive(getActivity()) ? Color.WHITE : Color.BLACK;
        } else {
            color = isDarkTheme() || isHighContrast() ? Color.WHITE : Color.BLACK;
        }
        // Both icons are built once here, so the watcher only swaps drawables as the text changes.
        final Drawable cancelIcon = loader.createDrawable(getActivity(), R.drawable.ic_action_cancel, color, true);
        final Drawable doneIcon = loader.createDrawable(getActivity(), R.drawable.ic_action_done, color, true);

        if (nameWatcher != null) nameEditText.removeTextChangedListener(nameWatcher);
        nameWatcher = new TextWatcher() {
            // These two flags make the watcher act only when the text moves between empty and
            // non-empty. For example, typing "a" then "ab" swaps to the done icon once. Both flags
            // start false, so the first change always applies.
            private boolean wasEmpty;
            private boolean wasFilled;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the text, as hideEditText does with setText(null), brings back the
                // cancel icon and the hint.
                if (TextUtils.isEmpty(s.toString())) {
                    if (!wasEmpty) {
                        actionButton.setImageDrawable(cancelIcon);
                        hintView.setVisibility(View.VISIBLE);
                        wasEmpty = true;
                        wasFilled = false;
                    }
                } else {
                    if (!wasFilled) {
                        actionButton.setImageDrawable(doneIcon);
                        hintView.setVisibility(View.GONE);
                        wasFilled = true;
                        wasEmpty = false;
                    }
                }
            }
        };
        nameEditText.addTextChangedListener(nameWatcher);
    }

    /**
     * A ViewStub can be inflated only once, so the null check on progressBar keeps a second call
     * from inflating it again. The list is made INVISIBLE rather than GONE, so the layout keeps
     * its space.
     */
    private void showLoading() {
        if (progressBar == null) {
            View v = viewStub.inflate();
            progressBar = (ProgressBar) v.findViewById(R.id.progressbar_loading);
            doneIcon = (ImageView) v.findViewById(R.id.iv_loaded);
        }
        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Needs showLoading to have run first, since it animates progressBar and doneIcon. The spinner
     * fades out and doubles in size over 300 ms after a 100 ms delay. The check icon grows from
     * scale 0 to 1 over 400 ms. 500 ms after that the activity finishes, unless the fragment has
     * already been detached.
     */
    private void showDoneAndFinish() {
        progressBar.animate().alpha(0).scaleX(2).scaleY(2).setDuration(300).setStartDelay(100);
        {
            TintedBitmapDrawable d = new TintedBitmapDrawable(getResources(), R.drawable.ic_check_circle_white_48dp, getResources().getColor(R.color.accent));
            doneIcon.setImageDrawable(d);
        }
        doneIcon.setVisibility(View.VISIBLE);
        doneIcon.setScaleX(0);
        doneIcon.setScaleY(0);
        doneIcon.setAlpha(0f);
        doneIcon.animate().alpha(1f).scaleX(1).scaleY(1).setDuration(400).withEndAction(new Runnable() {
            @Override
            public void run() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().finish();
                    }
                }, 500);
            }
        });
    }

    /**
     * Asks to confirm deleting contextPlaylist. The dialog is themed from the global dark-mode
     * setting rather than from this fragment's theme.
     */
    private void showDeleteDialog() {
        final boolean darkTheme = AppSettings.isDarkModeActive(getActivity());
        int theme = darkTheme ? R.style.AppTheme_Night : R.style.AppTheme;
        Context wrapper = new ContextThemeWrapper(getActivity(), theme);
        AlertDialog alertDialog = new AlertDialog.Builder(wrapper)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_playlist_msg)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed at once, and the repository's result list then
                        // replaces the adapter contents.
                        adapter.removePlaylist(contextPlaylist);
                        LibraryManager.getInstance(null).deletePlaylist(contextPlaylist, new LibraryManager.ResultCallback<Playlist>() {
                            @Override
                            public void onResult(List<Playlist> result) {
                                if (adapter != null) adapter.updatePlaylists(result);
                            }
                        });
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogUtils.applyDialogBackground(alertDialog, darkTheme);
        alertDialog.show();
        // The positive button is read after show(), when the dialog's buttons exist, and is
        // coloured red to mark the destructive action.
        Button posBtn = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
        posBtn.setTextColor(Color.RED);
    }

    /**
     * Stores the theme, the window insets and the transition listener on a new fragment; this is
     * the creation path the class provides.
     */
    public static PlaylistFragment newInstance(boolean darkTheme, ContainerLayout.WindowInsets windowInsets, ElementTransition listener) {
        PlaylistFragment fragment = new PlaylistFragment();
        fragment.setDarkTheme(darkTheme);
        fragment.setWindowInsets(windowInsets);
        fragment.setTransitionListener(listener);
        return fragment;
    }

    /**
     * Appends each pending path to the playlist at the given adapter position on the io scheduler,
     * then delivers the playlist on the main thread, where onNext saves it. Paths already in the
     * playlist are skipped, so adding the same files twice leaves it unchanged. Both completion
     * and error lead to the done animation and then to the activity finishing.
     */
    private void addTracksToPlaylist(final int position) {
        Observable.create(new Observable.OnSubscribe<Playlist>() {
            @Override
            public void call(Subscriber<? super Playlist> subscriber) {
                subscriber.onStart();
                Playlist playlist = adapter.getItem(position);
                if (playlist.tracks == null) {
                    // A playlist created by the inline editor has null tracks, so a list is
                    // created before appending.
                    playlist.tracks = new ArrayList<>();
                }
                for (String path : pendingPaths) {
                    if (!playlist.tracks.contains(path)) {
                        playlist.tracks.add(path);
                        Log.d("add", "name" + playlist.name + " path:" + path);
                    }
                }
                subscriber.onNext(playlist);
                // Holds back completion for 300 ms after the playlist is emitted, so the loading
                // view stays up briefly before the done animation starts.
                SystemClock.sleep(300);
                subscriber.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<Playlist>() {
            @Override
            public void onCompleted() {
                showDoneAndFinish();
            }

            @Override
            public void onNext(Playlist playlist) {
                // The list here is not refreshed; the activity finishes after the done animation
                // instead. Event 100 is posted once the playlist has been saved.
                playlistRepository.updatePlaylist(playlist, new LibraryManager.ResultCallback<Playlist>() {
                    @Override
                    public void onResult(List<Playlist> result) {
                        if (getActivity() instanceof PlaylistsActivity) {
                            org.greenrobot.eventbus.EventBus.getDefault().post(new MessageEvent(100));
                        }
                    }
                });
            }

            @Override
            public void onError(Throwable e) {
                // An error still ends with the done animation and finishing, plus a toast showing
                // the exception text.
                showDoneAndFinish();
                Toast.makeText(getActivity().getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onStart() {
                showLoading();
            }
        });
    }


    /**
     * Selection mode forces high contrast off, so colours there depend only on the dark-mode flag.
     */
    @Override
    public boolean isHighContrast() {
        if (selectionMode) return false;
        return super.isHighContrast();
    }

    @Override
    public void onFirstLayout() {
        // Renames the first selected playlist through a dialog prefilled with its current name.
        final Playlist playlist = (Playlist) adapter.getSelectedPlaylists().get(0);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_rename, null, false);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.et_rename);
        nameEdit.setText(playlist.name);
        nameEdit.setTextColor(isDarkTheme() ? primaryTextColorNight : primaryTextColor);
        new AlertDialog.Builder(getActivity(), isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.rename_playlist)
                .setView(dialogView)
                .setInverseBackgroundForced(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!TextUtils.isEmpty(nameEdit.getText().toString())) {
                            if (nameEdit.getText().toString().contains("|")) {
                                Toast.makeText(getActivity(), "Char '|' is not allowed.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // The name is changed on the object before the lookup. The save
                            // happens only if a playlist with the same id is in the adapter's
                            // list, and the action mode is left only in that case.
                            playlist.name = nameEdit.getText().toString();
                            int index = -1;
                            Iterator<Playlist> iterator = adapter.getPlaylists().iterator();
                            while (iterator.hasNext()) {
                                Playlist item = iterator.next();
                                if (item.id == playlist.id) {
                                    index = adapter.getPlaylists().indexOf(item);
                                    break;
                                }
                            }
                            if (index != -1) {
                                playlistRepository.updatePlaylist(playlist, new LibraryManager.ResultCallback<Playlist>() {
                                    @Override
                                    public void onResult(List<Playlist> result) {
                                        if (adapter != null) adapter.setPlaylists(result);
                                    }
                                });
                                ((PlayerActivity) getActivity()).exitActionMode();
                            }
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Hide the edit text used for creating a new playlist
     */
    public void hideEditText() {
        nameEditText.clearFocus();
        KeyboardUtils.hideKeyboard(nameEditText);
        // Undoes showEditText: the title slides back and fades in, and the action button slides
        // out to the right by its own width while fading.
        titleView.animate().alpha(1.0f).translationX(0f).setDuration(350);
        hintView.animate().translationX(0f).setDuration(300);
        actionButton.animate().translationX(actionButton.getWidth()).alpha(0).setDuration(350).withEndAction(null);
        hintView.setVisibility(View.VISIBLE);
        // Clearing the text fires the watcher, which restores the cancel icon and the hint.
        nameEditText.setText(null);
        // After the 300 ms slide down, the field and the button are hidden and the field's
        // translation is reset, so the next showEditText starts from a known position.
        nameEditText.animate().alpha(0.0f).translationY(nameEditText.getHeight()).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                actionButton.setVisibility(View.INVISIBLE);
                nameEditText.setTranslationY(0f);
                nameEditText.setVisibility(View.INVISIBLE);
            }
        });
        // Set at once rather than when the animation ends, so the scroll listener does not call
        // hideEditText again while it is still animating.
        editing = false;
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Renames contextPlaylist with its name prefilled and the cursor placed at the end. An empty
     * name or one containing '|' shows a toast, and the dialog closes without any change. A valid
     * name also updates lastModified before the save.
     */
    public void showRenameDialog() {
        final AlertDialog dialog;
        final boolean darkTheme = AppSettings.isDarkModeActive(getActivity());
        int theme = darkTheme ? R.style.AppTheme_Night : R.style.AppTheme;
        Context wrapper = new ContextThemeWrapper(getActivity(), theme);
        View dialogView = LayoutInflater.from(wrapper).inflate(R.layout.dialog_rename, null, false);
        final EditText nameEdit = (EditText) dialogView.findViewById(R.id.et_rename);
        nameEdit.setText(contextPlaylist.name);
        nameEdit.setSelection(contextPlaylist.name.length());
        dialog = new AlertDialog.Builder(wrapper)
                .setTitle(R.string.rename_playlist)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = nameEdit.getText().toString();
                        if (TextUtils.isEmpty(newName)) {
                            Toast.makeText(getActivity(), R.string.empty_content, Toast.LENGTH_SHORT).show();
                        } else if (newName.contains("|")) {
                            Toast.makeText(getActivity(), "Char '|' is not allowed.", Toast.LENGTH_SHORT).show();
                        } else {
                            contextPlaylist.name = newName;
                            contextPlaylist.lastModified = System.currentTimeMillis();
                            LibraryManager.getInstance(null).updatePlaylist(contextPlaylist, new LibraryManager.ResultCallback<Playlist>() {
                                @Override
                                public void onResult(List<Playlist> result) {
                                    if (adapter != null) adapter.setPlaylists(result);
                                }
                            });
                        }
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .create();
        DialogUtils.applyDialogBackground(dialog, darkTheme);
        dialog.show();
    }

    /**
     * Show edit text for creating a new playlist
     */
    public void showEditText() {
        // Slides the title left by its own width and fades it out, shifts the hint 30 dp left,
        // brings the action button in from the right, and raises the edit text from one
        // field-height below.
        Log.d("playlist", "showEditText");
        nameEditText.setVisibility(View.VISIBLE);
        nameEditText.requestFocus();
        KeyboardUtils.showKeyboard(nameEditText);
        titleView.animate().alpha(0.0f).translationX(-titleView.getWidth()).setDuration(300);
        hintView.animate().translationX(-DisplayUtils.dpToPx(getActivity(), 30)).setDuration(300);
        actionButton.setTranslationX(actionButton.getWidth());
        actionButton.setAlpha(0f);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.animate().alpha(1.0f).translationX(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Repeats the visibility and focus calls once the button animation ends.
                nameEditText.setVisibility(View.VISIBLE);
                nameEditText.requestFocus();
            }
        });
        nameEditText.setTranslationY(nameEditText.getHeight());
        nameEditText.setAlpha(0f);
        nameEditText.animate().alpha(1.0f).translationY(0).setDuration(300).withEndAction(null);
        editing = true;
        Log.d("playlist", "showEditText end");
    }

    /**
     * The parameter is the requested dark state. The adapter is updated only when it differs from
     * the current state, which isDarkTheme still reports because super.setDarkTheme runs last.
     */
    @Override
    public void setDarkTheme(boolean playing) {
        if (isDarkTheme() != playing) {
            if (adapter != null) {
                if (playing || isHighContrast()) {
                    adapter.setNightMode(true);
                } else {
                    adapter.setNightMode(false);
                }
            }
        }
        // titleView and hintView are bound together on a row-0 tap, so a non-null titleView means
        // hintView can be recoloured.
        if (titleView != null) {
            hintView.setTextColor(playing || isHighContrast() ? primaryTextColorNight : primaryTextColor);
        }
        // Passes the theme on to the open songs panel so it matches this list.
        if (detailFragment != null) detailFragment.setDarkTheme(playing);
        super.setDarkTheme(playing);
    }

    /**
     * Switches the fragment into selection mode. If the title bar does not exist yet,
     * onActivityCreated hides it later instead.
     */
    public void setPendingPaths(String[] pendingPaths) {
        selectionMode = true;
        this.pendingPaths = pendingPaths;
        if (getTitleBar() != null) {
            getTitleBar().setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onPopupItemSelected(int itemId) {
        switch (itemId) {
            case R.id.popupmenu_item_play:
            case R.id.popupmenu_item_rename:
            case R.id.popupmenu_item_delete:
            case R.id.popupmenu_item_export:
            case R.id.popupmenu_item_addtoqueue:
            case R.id.popupmenu_item_addtoplaylist:
            case R.id.popupmenu_item_select:
                return true;
            default:
                return false;
        }
    }

    /**
     * Fetches all playlists and replaces the adapter contents. It runs from onCreateView and again
     * on each event with code 100.
     */
    @Override
    public void loadFolders() {
        LibraryManager.getInstance(getActivity().getApplicationContext()).getPlaylists(new LibraryManager.ResultCallback<Playlist>() {
            @Override
            public void onResult(List<Playlist> result) {
                if (adapter != null) adapter.setPlaylists(result);
            }
        });
    }


    /**
     * Toggles the selection of the playlist at the given adapter position and shows the new count
     * in the menu title. For example, two playlists selected and one deselected leaves a count of
     * 1, which sets single selection; a count of 0 leaves the action mode.
     */
    public void saveViewType(int position) {
        Playlist playlist = adapter.getItem(position);
        if (!adapter.isSelected(playlist)) {
            adapter.selectPlaylist(playlist);
        } else {
            adapter.deselectPlaylist(playlist);
        }
        ((PlayerActivity) getActivity()).setMenuTitle(String.format(selectedCountFormat, Integer.valueOf(adapter.getSelectedPlaylists().size())));

        if (adapter.getSelectedPlaylists().size() == 0) {
            ((PlayerActivity) getActivity()).exitActionMode();
        } else if (adapter.getSelectedPlaylists().size() == 1) {
            ((PlayerActivity) getActivity()).setSingleSelection(true);

        } else {
            ((PlayerActivity) getActivity()).setSingleSelection(false);

        }
    }

    @Override
    public void animateOut() {
        animateExit();
    }


    /**
     * Hides the tapped row's icon and then fades the header and the list to alpha 0 and scale 0.9
     * over 300 ms. The header's pivot is the list's pivot shifted down by the header's height.
     */
    @Override
    public void onEnterStart() {
        if (emptyStateView != null) {
            emptyStateView.findViewById(R.id.iv_playlist_icon).setVisibility(View.INVISIBLE);
        }
        View header = getTitleBar();
        header.setPivotX(recyclerView.getPivotX());
        header.setPivotY(recyclerView.getPivotY() + header.getHeight());
        header.animate().alpha(0).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(new FastOutSlowInInterpolator()).start();
        recyclerView.animate().alpha(0).scaleX(0.9f).scaleY(0.9f).setDuration(300).setInterpolator(new FastOutSlowInInterpolator()).start();
    }

    @Override
    public boolean isLayoutMenuItem(int menuItemId) {
        return menuItemId == R.id.overflow_item_import_playlist;
    }

    /**
     * Reverses onEnterStart over 500 ms, back to full alpha and scale.
     */
    @Override
    public void onExitStart() {
        getTitleBar().animate().alpha(1).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new FastOutSlowInInterpolator()).start();
        recyclerView.animate().alpha(1).scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new FastOutSlowInInterpolator()).start();
    }

    /**
     * Pops the "playlist_songs" back-stack entry added when a row was opened, clears
     * detailFragment, and shows the row icon again.
     */
    @Override
    public void onExitEnd() {
        getActivity().getFragmentManager().popBackStack();
        detailFragment = null;
        if (emptyStateView != null) {
            emptyStateView.findViewById(R.id.iv_playlist_icon).setVisibility(View.VISIBLE);
            emptyStateView = null;
        }
    }

    @Override
    public boolean shouldShowMenuButton() {
        return true;
    }

    @Override
    public boolean hasSongsPanel() {
        return detailFragment != null;
    }

    /**
     * Does nothing unless a songs panel is open.
     */
    @Override
    public void refreshSongs() {
        if (!hasSongsPanel()) return;
        detailFragment.animateOut3();
    }

    @Override
    public int getTitleResId() {
        return R.string.playlists;
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_medialib_playlists;
    }

    @Override
    public View getContentView() {
        return recyclerView;
    }

    /**
     * No empty-view stub or empty text is provided, and showEmptyView below does nothing.
     */
    @Override
    public ViewStub getEmptyViewStub() {
        return null;
    }

    @Override
    public int getEmptyTextResId() {
        return -1;
    }

    /**
     * Lists the names of the selected playlists one per line, with no trailing newline, in a
     * delete confirmation. On OK each one is deleted and the action mode is left.
     */
    @Override
    public void hideSongsPanel() {
        StringBuilder builder = new StringBuilder();
        int size = adapter.getSelectedPlaylists().size();
        for (int i = 0; i < size; i++) {
            builder.append(((Playlist) adapter.getSelectedPlaylists().get(i)).name);
            if (i != size - 1) {
                builder.append("\n");
            }
        }
        new AlertDialog.Builder(getActivity(), isDarkTheme() ? AlertDialog.THEME_DEVICE_DEFAULT_DARK :
                AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(R.string.delete_playlist)
                .setMessage(builder.toString())
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Iterator<Playlist> iterator = adapter.getSelectedPlaylists().iterator();
                        while (iterator.hasNext()) {
                            Playlist next = iterator.next();
                            // Each delete's callback replaces the adapter list with the
                            // repository's result, so the list that arrives last is the one shown.
                            playlistRepository.deletePlaylist(next, new LibraryManager.ResultCallback<Playlist>() {
                                @Override
                                public void onResult(List<Playlist> result) {
                                    if (adapter != null) adapter.setPlaylists(result);
                                }
                            });
                        }
                        ((PlayerActivity) getActivity()).exitActionMode();
                    }
                }).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void clearSelection() {
        adapter.clearSelection();
    }

    @Override
    public void showEmptyView() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Covers the case where setPendingPaths ran before the title bar existed.
        super.onActivityCreated(savedInstanceState);

        if (selectionMode) getTitleBar().setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The count format is used by saveViewType with the number of selected playlists.
        selectedCountFormat = getResources().getString(R.string._selected);
        primaryTextColorNight = getResources().getColor(R.color.list_textview_primary_night);
        primaryTextColor = getResources().getColor(R.color.list_textview_primary);
        // The application context keeps the repository from holding on to the activity.
        playlistRepository = LibraryManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        viewStub = (ViewStub) view.findViewById(R.id.viewstub_adding);
        recyclerView = (FastScrollRecyclerView) view.findViewById(R.id.rv_playlists);
        // On dark or high-contrast backgrounds the fast-scroll thumb and track are translucent
        // white: alpha 0x79 is about 47 percent, and 0x28 is about 16 percent.
        if (isDarkTheme() || isHighContrast()) {
            recyclerView.setThumbInactiveColor(0x79FFFFFF);
            recyclerView.setTrackColor(0x28FFFFFF);
        }
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // hide the playlist name EditText only if it's showing and we've scrolled beyond a minimum threshold
                if (editing && dy > nameEditText.getHeight() / 10) {
                    // With a field 120 px tall the threshold is 12, so a downward scroll step of
                    // 13 px or more hides the editor; upward scrolls have negative dy and never
                    // do.
                    hideEditText();
                }
            }
        });
        // In selection mode the adapter's night mode follows the global setting; otherwise it
        // follows this fragment's dark or high-contrast state.
        adapter = selectionMode ? new PlaylistAdapter(getActivity(), AppSettings.isDarkModeActive(getActivity())) : new PlaylistAdapter(getActivity()
                , isDarkTheme() || isHighContrast() ? true : false);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Row 0 binds the editor views from its view holder and opens the editor. It is
                // ignored while the activity is in action mode.
                if (position == 0) {
                    if (getActivity() instanceof PlayerActivity) {
                        if (((PlayerActivity) getActivity()).isActionMode()) return;
                    }
                    PlaylistAdapter.PlaylistViewHolder holder = (PlaylistAdapter.PlaylistViewHolder) recyclerView.findViewHolderForAdapterPosition(0);
                    titleView = holder.iconView;
                    hintView = holder.newPlaylistLabel;
                    nameEditText = holder.newPlaylistNameEdit;
                    actionButton = holder.newPlaylistButton;
                    setupEditor();
                    showEditText();
                } else if (selectionMode && pendingPaths != null && pendingPaths.length != 0) {
                    addTracksToPlaylist(position);
                } else if (!selectionMode) {
                    if (getActivity() instanceof PlayerActivity) {
                        if (((PlayerActivity) getActivity()).isActionMode()) {
                            // In action mode a tap toggles the row's selection instead of opening
                            // it.
                            saveViewType(position);
                            return;
                        }
                    }
                    // Opening a playlist needs write-storage permission; without it the permission
                    // is requested and the tap is dropped.
                    if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                        DisplayUtils.requestWriteStorage(getActivity());
                        return;
                    }
                    if (editing) {
                        hideEditText();
                    }
                    Playlist playlist = adapter.getItem(position);
                    emptyStateView = view;
                    ImageView imageView = (ImageView) view.findViewById(R.id.iv_playlist_icon);
                    int[] location = StatusBarUtils.getLocationOnScreen(imageView);
                    // The detail panel receives the row icon's drawable, size and on-screen
                    // position, plus the row's bottom edge offset by the title bar's height.
                    detailFragment = SubSongsFragment.newInstance(playlist, getWindowInsets(),
                            imageView.getDrawable(), imageView.getWidth(), imageView.getHeight(), location[0], location[1],
                            view.getBottom() + getTitleBar().getHeight(), PlaylistFragment.this);
                    getActivity().getFragmentManager().beginTransaction()
                            .add(R.id.fragment_container, detailFragment)
                            .addToBackStack("playlist_songs").commit();
                }
            }
        });
        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, int position) {
                // Long-pressing the editor row is consumed without showing a menu.
                if (position == 0) {
                    return true;
                }
                if (getActivity() instanceof PlayerActivity) {
                    // The popup appears only when the host is PlayerActivity, anchored at the last
                    // touch X and the row's Y position.
                    contextPlaylist = adapter.getItem(position);
                    getPopupMenuHelper().show(view, adapter.getLastTouchX(), StatusBarUtils.getLocationY(view),
                            AppSettings.isDarkModeActive(getActivity()));
                }
                return true;
            }
        });
        loadFolders();
        // The pre-draw listener removes itself, so animateEnter runs once, on the first pre-draw
        // of the list.
        if (getTransitionListener() != null) {
            // run the enter transition once, on the first pre-draw of the list
            recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    animateEnter();
                    recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the adapter and its listeners are released, callbacks that arrive later find
        // adapter null and skip their updates.
        recyclerView.setAdapter(null);
        recyclerView = null;
        adapter.setOnItemClickListener(null);
        adapter.setOnItemLongClickListener(null);
        adapter = null;
    }

    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Only code 100 is acted on, by reloading the playlists; other codes are ignored.
        int code = event.getCode();
        switch (code) {
            case 100:
                loadFolders();
                Log.d("playlist", "playlist_changed");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.popupmenu_item_play:
                // Play, add-to-queue and add-to-playlist do nothing for a playlist with no tracks,
                // but still report the item as handled.
                if (contextPlaylist.tracks == null || contextPlaylist.tracks.size() == 0) return true;
                AudioPlaybackController.playPlaylist(contextPlaylist);
                break;
            case R.id.popupmenu_item_select:
                // Selects the long-pressed row (adapter positions start after the editor row).
                saveViewType(adapter.getPlaylists().indexOf(contextPlaylist) + 1);
                break;
            case R.id.popupmenu_item_rename:
                showRenameDialog();
                break;
            case R.id.popupmenu_item_delete:
                showDeleteDialog();
                break;
            case R.id.popupmenu_item_export:
                new PlaylistFileChooser().showExportDialog(getActivity(), AppSettings.isDarkModeActive(getActivity()), contextPlaylist);
                break;
            case R.id.popupmenu_item_addtoqueue:
                if (contextPlaylist.tracks == null || contextPlaylist.tracks.size() == 0) return true;
                AudioPlaybackController.addPlaylist(contextPlaylist);
                break;
            case R.id.popupmenu_item_addtoplaylist:
                if (contextPlaylist.tracks == null || contextPlaylist.tracks.size() == 0) return true;
                LibraryManager.getInstance(null).getPlaylistTracks(contextPlaylist, new LibraryManager.ResultCallback<Track>() {
                    @Override
                    public void onResult(List<Track> result) {
                        // Each track becomes a path string. A track with fromCue set gets its
                        // offset appended after '|', so a path a.flac with offset 12000 becomes
                        // "a.flac|12000".
                        String[] paths = new String[result.size()];
                        for (int i = 0; i < result.size(); i++) {
                            Track track = result.get(i);
                            if (!track.fromCue) {
                                paths[i] = track.path;
                            } else {
                                paths[i] = track.path + "|" + track.offset;
                            }
                        }
                        // With no tracks loaded, or once detached, nothing is launched.
                        if (paths.length == 0 || getActivity() == null) {
                            return;
                        } else {
                            PlaylistsActivity.launch(getActivity(), paths);
                        }
                    }
                });
                break;
            case R.id.overflow_item_import_playlist:
                // This is the last case, so no break is needed; every branch returns true.
                new PlaylistFileChooser().showPlaylistChooser(getActivity(), AppSettings.isDarkModeActive(getActivity()));
        }
        return true;
    }

    @Override
    public void onResume() {
        // Only delegates to the base class.
        super.onResume();
    }
}
