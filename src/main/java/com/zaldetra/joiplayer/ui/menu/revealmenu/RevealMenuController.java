/*
 * Shows a reveal-style player menu overlay over the activity and keeps it in step with playback
 * state. show() adds a new PlayerMenuView to the content view, fills it through refreshMenu() and
 * opens it with this controller as both action and state listener. The view then calls back here
 * for clicks (repeat, shuffle, night mode, sleep timer) and for its lifecycle: onOpen registers
 * with the default EventBus and loads lyrics, onCloseStart unregisters, and onCloseEnd detaches
 * the view and clears menuView. While registered, onMessageEvent passes lyric updates and scroll
 * positions to the view.
 */
package com.zaldetra.joiplayer.ui.menu.revealmenu;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.lyrics.Lyrics;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.AppSettings;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RevealMenuController
        implements PlayerMenuView.PlayerMenuActionListener, PlayerMenuView.PlayerMenuStateListener {
    /**
     * Host activity, cleared by release(). onLyricsShown and onLyricsHidden cast it to
     * PlayerActivity without an instanceof check.
     */
    private Activity activity;

    /**
     * The live overlay. It is null until show() and null again after onCloseEnd() or release().
     */
    private PlayerMenuView menuView;

    private MenuCallback callback;

    /**
     * Set at construction and toggled by onNightModeClick. It also decides whether the status bar
     * counts as light in onOpen and onCloseStart.
     */
    private boolean nightMode;
    private int accentColor;
    /**
     * Recomputed on each show(). It is true only when the resource marks the nav bar translucent
     * and settings hide it on the now-playing screen, and it gates the system UI calls in the
     * lyrics callbacks.
     */
    private boolean translucentNav;


    public RevealMenuController(Activity activity, boolean nightMode, int accentColor) {
        this.activity = activity;
        this.nightMode = nightMode;
        this.accentColor = accentColor;
    }


    /**
     * Reads the sleep summary, repeat state and shuffle flag and hands them to the view with
     * nightMode. With no service bound, the summary stays empty, repeat reads as 0 (off, node
     * disabled) and shuffle as off.
     */
    private void refreshMenu() {
        Resources res = activity.getResources();

        String sleepSummary = "";
        if (AudioPlaybackController.service != null) {
            int timerMinutes = AudioPlaybackController.getRepeatMode();
            // Zero or more is wrapped in parentheses around the formatted _minutes_left text. A
            // negative value leaves the summary empty.
            if (timerMinutes >= 0) {
                sleepSummary += "(";
                sleepSummary += String.format(res.getString(R.string._minutes_left), timerMinutes);
                sleepSummary += ")";
            }
        }

        int volumeState = 0;
        if (AudioPlaybackController.service != null) {
            // A RemoteException leaves volumeState at 0, so the menu shows repeat off.
            try {
                volumeState = AudioPlaybackController.service.getRepeatMode();
            } catch (RemoteException e) { /* ignored */ }
        }


        // States 0, 1 and 2 pick the text. Any other value leaves repeatText null and nodeEnabled
        // true.
        String repeatText = null;
        boolean nodeEnabled = true;
        if (volumeState == 0) {
            nodeEnabled = false;
            repeatText = res.getString(R.string.repeat_off);

        } else if (volumeState == 1) {
            nodeEnabled = true;
            repeatText = res.getString(R.string.repeat_list);

        } else if (volumeState == 2) {
            nodeEnabled = true;
            repeatText = res.getString(R.string.repeat_current);
        }

        boolean shuffler = false;
        try {
            if (AudioPlaybackController.service != null) {
                // Any nonzero value from service.getVolume() (the shuffle mode) shows shuffle as on.
                shuffler = AudioPlaybackController.service.getVolume() != 0;
            }
        } catch (RemoteException e) { /* ignore*/ }

        menuView.setMenuItems(sleepSummary, nightMode, nodeEnabled, repeatText, shuffler);
    }

    /**
     * Steps the repeat state through 0, 1, 2 and back to 0 using setRepeatMode.
     */
    private void cycleRepeat() {
        if (AudioPlaybackController.service == null) {
            return;
        }

        try {
            int mode = AudioPlaybackController.service.getRepeatMode();
            if (mode == 0) {
                AudioPlaybackController.service.setRepeatMode(1);
            } else if (mode == 1) {
                AudioPlaybackController.service.setRepeatMode(2);
                if (AudioPlaybackController.service.getVolume() != 0) {
                    // case Shuffle is on, also set it off
                    AudioPlaybackController.service.setEqualizerBand(0);
                }
            } else {
                // The step back to 0 returns without the local refreshMenu. onRepeatModeClick, the
                // only caller, refreshes after it returns.
                AudioPlaybackController.service.setRepeatMode(0);
                return;
            }

            refreshMenu();
        } catch (RemoteException e) { /* ignored */ }

    }


    /**
     * menuView is not removed or cleared here; that happens in onCloseEnd.
     */
    public void hide() {
        if (menuView == null || menuView.isClosing()) {
            return;
        }
        menuView.dismiss();
    }

    /**
     * The color is stored for the next show(). A menu that is expanded or animating is recolored
     * at once.
     */
    public void setAccentColor(int accentColor) {
        this.accentColor = accentColor;

        if (isMenuShowing() || isMenuAnimating()) {
            menuView.setColor(accentColor);
        }
    }

    /**
     * Opens the menu with animation.
     */
    public void show(int x, int y, int width, int height) {
        show(x, y, width, height, true);
    }

    /**
     * The bounds pass straight to PlayerMenuView.open. A menu that is still opening is left alone.
     * One that is still closing is removed at once before the new view is added.
     */
    public void show(int x, int y, int width, int height, boolean animate) {
        ViewGroup rootView = ((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content));

        translucentNav = activity.getResources().getBoolean(R.bool.isTranslucentNavBar)
                && AppSettings.isHideNavbarAtNowPlayingUi(activity);


        if (menuView != null && menuView.isOpening()) {
            return;
        }
        if (menuView != null && menuView.isClosing()) {
            rootView.removeView(menuView);
        }

        menuView = new PlayerMenuView(activity);
        rootView.addView(menuView);
        // refreshMenu writes into menuView, so it has to run after the new view is assigned and
        // before open.
        refreshMenu();
        // The menu is styled dark if either the controller's night mode or the app's dark-mode
        // setting is on.
        menuView.open(x, y, width, height,
                nightMode || AppSettings.isDarkModeActive(activity), accentColor, animate, this, this);

    }

    public void setCallback(MenuCallback callback) {
        this.callback = callback;
    }


    /**
     * The active argument is not used; the service state is flipped instead. A zero getVolume sets
     * 1 and anything else sets 0. Then the menu is refreshed and a type 72 MessageEvent is posted,
     * the same event onRepeatModeClick posts.
     */
    @Override
    public void onShuffleChanged(boolean active) {
        if (AudioPlaybackController.service == null) {
            return;
        }

        try {
            if (AudioPlaybackController.service.getVolume() == 0) {
                AudioPlaybackController.service.setEqualizerBand(1);
            } else {
                AudioPlaybackController.service.setEqualizerBand(0);
            }
            refreshMenu();

            EventBus.getDefault().post(new MessageEvent(72));
        } catch (RemoteException e) { /* ignored */ }

    }

    @Override
    public void onOpen() {
        if (activity instanceof PlayerActivity) {
            PlayerActivity playerActivity = (PlayerActivity) activity;
            boolean isStatuBarLight = !nightMode;
            boolean isTransparentBar = activity.getResources()
                    .getString(R.string.bar_style_transparent_index)
                    .equals(AppSettings.getStatusBarStyle(activity));
            if (isTransparentBar & isStatuBarLight
                    & !playerActivity.hasAlbumArtBackground()) {
                ((PlayerActivity) activity).setDarkStatusBar();
            }
        }

        // Registered here and unregistered in onCloseStart, so onMessageEvent only reaches an open
        // menu. release() also unregisters in case the close never started.
        EventBus.getDefault().register(this);

        // With lyrics, the view scrolls to the getDuration value unless it is -1. With none,
        // clearQueue is called.
        Lyrics card = AudioPlaybackController.getLyrics();
        menuView.setLyrics(card);
        if (card != null) {
            int duration = AudioPlaybackController.getDuration();
            if (duration != -1) {
                menuView.scrollToLine(duration);
            }
        } else {
            AudioPlaybackController.clearQueue();
        }


        if (callback != null) {
            callback.onMenuShown();
        }
    }

    @Override
    public void onCloseStart() {
        if (activity instanceof PlayerActivity) {
            PlayerActivity playerActivity = (PlayerActivity) activity;
            boolean isStatuBarLight = !nightMode;
            boolean isTransparentBar = activity.getResources()
                    .getString(R.string.bar_style_transparent_index)
                    .equals(AppSettings.getStatusBarStyle(activity));
            if (isStatuBarLight & isTransparentBar
                    && !playerActivity.hasAlbumArtBackground()) {
                ((PlayerActivity) activity).setLightStatusBar();
            }
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Removes the view from its actual parent, falling back to the content view if it has none.
     * Then it notifies the callback and drops the reference, so isMenuShowing and isMenuAnimating
     * return false.
     */
    @Override
    public void onCloseEnd() {
        if (menuView == null) {
            return;
        }
        ViewGroup rootView = (ViewGroup) menuView.getParent();
        if (rootView == null && activity != null) {
            rootView = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        }

        if (rootView != null) {
            rootView.removeView(menuView);
        }

        if (callback != null) {
            callback.onMenuHidden();
        }

        menuView = null;
    }

    @Override
    public void onLyricsShown() {
        if (translucentNav) {
            ((PlayerActivity) activity).showSystemUi();
        }

        ((PlayerActivity) activity).setDarkNavBar();
    }

    @Override
    public void onLyricsHidden() {
        if (translucentNav) {
            ((PlayerActivity) activity).hideSystemUi();
        }

        if (((PlayerActivity) activity).isStatusBarLight()) {
            ((PlayerActivity) activity).setLightNavBar();
        }
    }

    @Override
    public void onSleepTimerClick() {
        hide();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Created before the dialog so that the time listener can read its state. It is
                // inserted into the dialog's view only after show.
                final CheckBox playLastToEnd = new CheckBox(activity);
                TimePickerDialog tp = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePickerDialog view, int hour, int munite, int options) {
                                boolean end = playLastToEnd.isChecked();
                                AppSettings.setPlayLastSongToEnd(activity, end);
                                // For example, 1 h 30 min gives 90, which goes to setQueueIndex
                                // with the checkbox state. 0 h 0 min instead calls prepare() when
                                // isPrepared() is true.
                                int totalMinutes = hour * 60 + munite;
                                if (totalMinutes == 0) {
                                    if (AudioPlaybackController.isPrepared()) {
                                        AudioPlaybackController.prepare();
                                    }
                                } else {
                                    AudioPlaybackController.setQueueIndex(totalMinutes, end);
                                }
                            }
                        }, 0, 0, true);
                // Color.BLACK counts as no accent and is replaced by the app's accent color
                // resource.
                tp.setAccentColor(accentColor != Color.BLACK ? accentColor : activity.getResources().getColor(R.color.accent));

                boolean darkmode = AppSettings.isDarkModeActive(activity);
                tp.setThemeDark(darkmode);

                tp.show(activity.getFragmentManager(), "");
                // The served picker has none of the sleep timer's extras (hidden navigation bar,
                // the "play last song to end" box, the dialog background), so the shown dialog
                // gets them here.
                activity.getFragmentManager().executePendingTransactions();
                if (AppSettings.isHideNavbarAtNowPlayingUi(activity))
                    tp.getDialog().getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                playLastToEnd.setText(R.string.play_last_song_to_end);
                playLastToEnd.setChecked(AppSettings.isPlayLastSongToEnd(activity));
                ((ViewGroup) tp.getView()).addView(playLastToEnd, ((ViewGroup) tp.getView()).getChildCount() - 1);
                tp.getDialog().getWindow().setBackgroundDrawable(DialogUtils.createDialogBackground(activity, darkmode));
            }
        }, 350);
    }

    @Override
    public void onLyricsClick() {

    }

    @Override
    public void onNightModeClick() {
        nightMode = !nightMode;

        AppSettings.setNightModeEnabled(activity, nightMode);
        ThemeTintManager.getInstance(activity.getApplicationContext()).setNightMode(nightMode);
        menuView.setNightModeEnabled(nightMode);
        refreshMenu();
    }

    @Override
    public void onRepeatModeClick() {
        List<Track> queue = AudioPlaybackController.getQueue();
        if (queue == null || queue.size() == 0) {
            return;
        }

        cycleRepeat();
        refreshMenu();
        EventBus.getDefault().post(new MessageEvent(72));
    }


    /**
     * Both checks return false once onCloseEnd or release has cleared menuView.
     */
    public boolean isMenuShowing() {
        return menuView != null && menuView.isExpanded();
    }

    public boolean isMenuAnimating() {
        return menuView != null && menuView.isOpen();
    }

    /**
     * Unregisters only if registered, then drops the activity, callback and view references. The
     * view itself is not removed from its parent here.
     */
    public void release() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        activity = null;
        callback = null;
        menuView = null;
    }

    /**
     * Runs on the main thread while registered. Type 80 loads the current lyrics and 81 clears
     * them. Type 82 scrolls at once to the Integer in the event's data, and 83 posts the same
     * scroll to the view's queue. For 82 and 83 the data must be an Integer.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getType() == 80) {
            Lyrics card = AudioPlaybackController.getLyrics();

            if (menuView != null) {
                menuView.setLyrics(card);
                Log.d("menuview", "setLyrics:" + card);
            }
        } else if (event.getType() == 81) {
            Log.d("menuview", "load failed");
            if (menuView != null) {
                menuView.setLyrics(null);
            }
        } else if (event.getType() == 82) {
            if (menuView == null) {
                return;
            }
            int position = (Integer) event.getData();
            menuView.scrollToLine(position);
        } else if (event.getType() == 83) {
            if (menuView == null) {
                return;
            }
            final int position = (Integer) event.getData();
            menuView.post(new Runnable() {
                @Override
                public void run() {
                    menuView.scrollToLine(position);
                }
            });
        }
    }


    /**
     * onMenuShown fires from onOpen and onMenuHidden from onCloseEnd.
     */
    public interface MenuCallback {
        void onMenuShown();

        void onMenuHidden();
    }
}
