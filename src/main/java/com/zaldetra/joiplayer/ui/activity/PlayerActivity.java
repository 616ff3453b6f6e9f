/*
 * Runs the main screen: onCreate picks the theme and window background from the settings, inflates
 * the layout, wires the selection bar, mini player and now-playing screen, adds HomeFragment on a
 * fresh start, then registers for EventBus messages, starts the library load and binds the
 * playback service. Library pages and the search page are added over the home menu under one tag
 * with a back-stack entry, and onBackPressed closes the topmost layer first. Track and play state
 * reach the views through the service connection and the EventBus codes 70 to 72, which call
 * updateTrackInfo and updatePlayState; currentTrack is the state these, the cover loader and the
 * context menu share.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.torbedor.we.x2c.X2C;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.library.AlbumArtManager;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AlbumArtLoader;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.adapter.MenuAdapter;
import com.zaldetra.joiplayer.ui.drawable.EqualizerDrawable;
import com.zaldetra.joiplayer.ui.drawable.ScaledLayerDrawable;
import com.zaldetra.joiplayer.ui.medialib.AlbumsFragment;
import com.zaldetra.joiplayer.ui.medialib.ArtistsFragment;
import com.zaldetra.joiplayer.ui.medialib.BaseFragment;
import com.zaldetra.joiplayer.ui.medialib.ElementTransition;
import com.zaldetra.joiplayer.ui.medialib.FolderFragment;
import com.zaldetra.joiplayer.ui.medialib.HierarchicalFoldersFragment;
import com.zaldetra.joiplayer.ui.medialib.HomeFragment;
import com.zaldetra.joiplayer.ui.medialib.MostPlayedFragment;
import com.zaldetra.joiplayer.ui.medialib.PlaylistFragment;
import com.zaldetra.joiplayer.ui.medialib.RecentlyAddedFragment;
import com.zaldetra.joiplayer.ui.medialib.SearchFragment;
import com.zaldetra.joiplayer.ui.medialib.SongsFragment;
import com.zaldetra.joiplayer.ui.menu.context.ContextMenu;
import com.zaldetra.joiplayer.ui.menu.revealmenu.RevealMenuController;
import com.zaldetra.joiplayer.ui.widget.AlbumArtBgView;
import com.zaldetra.joiplayer.ui.widget.AlbumArtView;
import com.zaldetra.joiplayer.ui.widget.BgSurfaceView;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.ui.widget.GLBackgroundView;
import com.zaldetra.joiplayer.ui.widget.ProgressView;
import com.zaldetra.joiplayer.ui.widget.UpNextView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.LocaleHelper;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.NativeUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.io.InputStream;

/**
 * The launcher activity: hosts the media library (HomeFragment, and the pages it opens in
 * R.id.fragment_container), the mini player and the now-playing screen, and binds the playback
 * service for them.
 */
public class PlayerActivity extends Activity implements View.OnClickListener {
    /**
     * HomeFragment is added under this tag once, so onCreate can find it again after a recreate
     * instead of adding a second one.
     */
    private static final String TAG_HOME = "home";
    /**
     * Every library page and the search page share this tag, so getCurrentPage needs no record of
     * which kind of page is open.
     */
    private static final String TAG_PAGE = "page";

    /**
     * Receives the window insets and carries the system UI flags that the status bar and
     * navigation bar methods below read and change.
     */
    private ContainerLayout rootLayout;
    // Zero until the first insets arrive; pages and SearchFragment need non-null insets.
    private ContainerLayout.WindowInsets insets = new ContainerLayout.WindowInsets(0, 0, 0, 0);
    /**
     * Restored by the FragmentManager after a recreate; only a fresh start creates it, and
     * applyInsets and openPage expect it to be set.
     */
    private HomeFragment homeFragment;
    /**
     * Read once in onCreate; the settings messages that change the theme recreate the activity
     * rather than update this field.
     */
    private boolean nightMode;
    /**
     * Non-null only with a custom background picture; hidePlayer relies on that to choose the dark
     * or light immersive bars again.
     */
    private BitmapDrawable windowDrawable;
    /**
     * The RGB_565 copy of the theme picture that this activity owns, recycled in onDestroy; the
     * theme manager's own bitmap is left alone.
     */
    private Bitmap windowBitmap;
    /**
     * Sits behind everything and is paused and resumed together with the activity.
     */
    private GLBackgroundView backgroundView;

    private View selectionBar;
    private TextView selectionTitle;
    private View renameButton;
    /**
     * True from the first setMenuTitle until exitActionMode; it keeps the slide-in and slide-out
     * animations from starting twice and makes Back end the selection before closing a page.
     */
    private boolean actionMode;

    private View miniBar;
    private ImageView miniCover;
    private TextView miniTitle;
    private TextView miniArtist;
    private ImageButton miniPlayButton;
    /**
     * Animates while playing and stops on pause and in onDestroy.
     */
    private EqualizerDrawable playingIndicator;

    private View playerView;
    /**
     * Set before the show animation and cleared before the hide animation, so the hide's end
     * action can tell whether the screen was shown again while it slid away.
     */
    private boolean playerShowing;
    private AlbumArtView albumArtView;
    private AlbumArtBgView albumArtBgView;
    private ProgressView progressView;
    private UpNextView upNextView;
    private TextView titleView;
    private TextView artistView;
    private ImageButton playButton;
    private View playerMenuButton;
    // The blurred cover behind the now-playing screen, for the cover background style.
    private Bitmap playerBackground;
    /**
     * The cover colour reported by AlbumArtView; BLACK until a colour is extracted, which
     * applyPlayerStyle treats as having no accent for the progress bar.
     */
    private int accentColor = Color.BLACK;

    /**
     * Created on the first menu open with the accent colour of that moment; later colours reach it
     * through the colour callback in setupPlayer.
     */
    private RevealMenuController revealMenu;
    /**
     * Created on first use and kept for later opens; while it shows, dispatchTouchEvent sends it
     * every touch.
     */
    private ContextMenu contextMenu;
    /**
     * Returned by bind in onCreate and handed back to unbind in onDestroy.
     */
    private AudioPlaybackController.ServiceToken serviceToken;
    /**
     * The last track updateTrackInfo saw, or null when the service has none; the cover loader
     * compares its path to drop covers of tracks that are no longer current.
     */
    private Track currentTrack;
    // The launch settings (resume, now playing first) run once, when a track is first known.
    private boolean launchPending;
    // A fresh start brings the library up to date once it is loaded and storage is readable.
    private boolean upToDatePending;

    /**
     * Once the binder is there, the track and play-state views are filled at once, since both read
     * the service through AudioPlaybackController.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioPlaybackController.setShuffle(AppSettings.isVisualizationEnabled(PlayerActivity.this));
            updateTrackInfo();
            updatePlayState();
        }

        // Nothing is cleared here; the views keep showing the last known state.
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context is the one every string and layout of this activity is read through,
        // so the language setting applies to all of them.
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in SettingsActivity: the night theme also serves a custom background picture, and
        // the theme is set before super.onCreate and the layout.
        nightMode = AppSettings.isNightModeEnabled(this);
        ThemeTintManager themeManager = ThemeTintManager.getInstance(getApplicationContext());
        // A picture background needs both the setting and an existing bitmap; with the setting on
        // but no picture the activity falls back to the plain colour.
        boolean pictureBackground = AppSettings.isCustomBg(this) && themeManager.getBitmap() != null;
        // Example: night mode off but a custom picture present still picks AppTheme_Night, since
        // the picture is treated like a dark background.
        setTheme(nightMode || pictureBackground ? R.style.AppTheme_Night : R.style.AppTheme);
        super.onCreate(savedInstanceState);
        // The copy is mutable and owned here, while the GL view below is given the manager's
        // bitmap itself.
        if (pictureBackground) {
            // A BitmapDrawable keeps the picture's intrinsic size, which HomeFragment's background
            // zoom reads; ScaledLayerDrawable crops it to the window.
            windowBitmap = themeManager.getBitmap().copy(Bitmap.Config.RGB_565, true);
            windowDrawable = new BitmapDrawable(getResources(), windowBitmap);
            getWindow().setBackgroundDrawable(new ScaledLayerDrawable(windowDrawable));
        } else {
            // Without a picture the window is a flat colour that matches the theme, the same
            // colour the GL view and the task colour use.
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(
                    nightMode ? R.color.window_background_night : R.color.window_background)));
        }
        // Every findViewById below, and the setup methods, need this layout to be in place first.
        X2C.setContentView(this, R.layout.activity_player_x2c);
        // The GL background behind everything draws the window layer: the theme's picture (the
        // layer keeps it without owning it), else the window colour. Its player layer stays at
        // alpha 0, since the now-playing screen has a background of its own.
        backgroundView = (GLBackgroundView) findViewById(R.id.gl_bg_view);
        backgroundView.setWindowBackgroundColor(getResources().getColor(
                nightMode ? R.color.window_background_night : R.color.window_background));
        backgroundView.setWindowBackgroundBitmap(pictureBackground ? themeManager.getBitmap() : null);
        backgroundView.setPlayerBackgroundAlpha(0f);
        // The hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        rootLayout = (ContainerLayout) findViewById(R.id.player_root);
        // The third argument is true for the dark backgrounds (night theme or picture); hidePlayer
        // repeats the call with the same test to restore the bars.
        StatusBarUtils.setImmersive(this, rootLayout, nightMode || pictureBackground);
        // On Lollipop and later the content is laid out under the status bar, and under the
        // navigation bar when the resource says it is translucent; the insets listener then pads
        // the views back into the visible area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int uiFlags = rootLayout.getSystemUiVisibility();
            if (getResources().getBoolean(R.bool.isTranslucentNavBar)) {
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            rootLayout.setSystemUiVisibility(uiFlags);
            DisplayUtils.setTaskColor(this, getResources().getColor(
                    nightMode ? R.color.window_background_night : R.color.window_background));
        }
        // Every inset change is kept in the field and pushed to the bars, the now-playing screen,
        // the home fragment and the open page.
        rootLayout.setOnApplyWindowInsetsListener(new ContainerLayout.WindowInsetsListener() {
            @Override
            public void onApplyWindowInsets(ContainerLayout.WindowInsets windowInsets) {
                applyInsets(windowInsets);
            }
        });

        // These run before the fragment and service code below, since applyInsets, updateTrackInfo
        // and updatePlayState use the views they find.
        setupSelectionBar();
        setupMiniBar();
        setupPlayer();

        // After a recreate the FragmentManager has already restored HomeFragment, so adding it,
        // the launch page and the two pending flags happen only on a fresh start.
        homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag(TAG_HOME);
        if (homeFragment == null) {
            homeFragment = HomeFragment.newInstance(nightMode, insets);
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, homeFragment, TAG_HOME)
                    .commit();
            // Cleared either by the first track updateTrackInfo sees or by the user opening a page
            // or the search first.
            launchPending = true;
            upToDatePending = true;
            // The launch page of the settings (which offer it except in the sliding-up-panel
            // style) opens over the library menu once the menu has its views.
            if (!AppSettings.isSlidingUpPanelUiStyle(this)) {
                rootLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        openLaunchPage();
                    }
                });
            }
        }

        // Registered before the library load and the service bind, so that the messages they cause
        // (60 for the library, 70 to 72 for playback) are not missed.
        EventBus.getDefault().register(this);
        LibraryManager.getInstance(getApplicationContext()).loadAllTracks(true);
        // The connection's onServiceConnected does the first fill of the track views.
        serviceToken = AudioPlaybackController.bind(this, serviceConnection);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the GL background's rendering in step with the activity's lifecycle.
        backgroundView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        backgroundView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes onCreate's registration and bind; the token is cleared so it is never handed back
        // twice.
        EventBus.getDefault().unregister(this);
        AudioPlaybackController.unbind(serviceToken);
        serviceToken = null;
        if (revealMenu != null) {
            revealMenu.release();
        }
        if (contextMenu != null) {
            contextMenu.release();
        }
        albumArtBgView.release();
        // Stops the progress updates that updatePlayState started while playing.
        progressView.stopTracking();
        if (windowBitmap != null) {
            // Only the copy made in onCreate is recycled here.
            windowBitmap.recycle();
        }
        if (playingIndicator != null) {
            playingIndicator.stop();
        }
    }

    /**
     * Stores the insets for pages created later and applies them now: the selection bar gets the
     * top inset, the now-playing screen all four, and the mini bar the bottom one, as the height
     * of its spacing view when its layout has one, otherwise as a bottom margin of inset plus
     * 16dp. Example: a 96px navigation bar at density 2 gives a margin of 96 + 32 = 128px.
     */
    private void applyInsets(ContainerLayout.WindowInsets windowInsets) {
        insets = windowInsets;
        selectionBar.setPadding(0, insets.top, 0, 0);
        playerView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        View navSpacing = miniBar.findViewById(R.id.v_btm_bar_nav_spacing);
        if (navSpacing != null) {
            navSpacing.getLayoutParams().height = insets.bottom;
            navSpacing.requestLayout();
        } else {
            ((ViewGroup.MarginLayoutParams) miniBar.getLayoutParams()).bottomMargin =
                    insets.bottom + DisplayUtils.dpToPx(this, 16);
            miniBar.requestLayout();
        }
        homeFragment.setWindowInsets(insets);
        BaseFragment page = getCurrentPage();
        if (page != null) {
            page.setWindowInsets(insets);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Library pages

    private BaseFragment getCurrentPage() {
        // The most recent fragment under TAG_PAGE, or null when only the home menu shows; the
        // search page counts as a page.
        return (BaseFragment) getFragmentManager().findFragmentByTag(TAG_PAGE);
    }

    /**
     * Opens the library page of a home menu entry (item.iconRes holds its R.id.menu_item_* id),
     * or the settings.
     */
    public void onDrawerItemSelected(MenuAdapter.MenuItem2 item, ElementTransition transition) {
        // Once the user browses, a track played from there is not the one the launch settings
        // are about.
        launchPending = false;
        openPage(item.iconRes, transition);
    }

    /**
     * Maps a menu id to a new page built with the current night mode, insets and transition. The
     * settings entry starts its own activity and an unknown id does nothing; both return before
     * hideLibrary, so the menu stays shown.
     */
    private void openPage(int id, ElementTransition transition) {
        BaseFragment page;
        switch (id) {
            case R.id.menu_item_songs:
                page = SongsFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_albums:
                page = AlbumsFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_artists:
                page = ArtistsFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_folders:
                page = FolderFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_hierarchical_folders:
                page = HierarchicalFoldersFragment.Companion.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_playlists:
                page = PlaylistFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_mostplayed:
                page = MostPlayedFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_recentlyadded:
                page = RecentlyAddedFragment.newInstance(nightMode, insets, transition);
                break;
            case R.id.menu_item_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            default:
                return;
        }
        // Paired with showLibrary in onBackPressed, which brings the menu back when the page
        // animates out.
        homeFragment.hideLibrary();
        // Added over the menu; the page animates itself in and pops itself in animateOut.
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, page, TAG_PAGE)
                .addToBackStack(TAG_PAGE)
                .commit();
    }

    /**
     * HomeFragment fades its own list out; the search page takes over its search card.
     */
    public void showSearchFragment(ElementTransition transition) {
        launchPending = false;
        // Added under TAG_PAGE like the other pages, so Back, the selection bar and the permission
        // result treat it as the current page.
        getFragmentManager().beginTransaction()
                .add(R.id.fragment_container, SearchFragment.newInstance(nightMode, insets, transition), TAG_PAGE)
                .addToBackStack(TAG_PAGE)
                .commit();
    }

    /**
     * Compares the launch-page setting with the index strings of albums, artists, folders and
     * playlists; any other value, songs included, opens the songs page. It calls openPage
     * directly, not onDrawerItemSelected, so launchPending stays set for the first track.
     */
    private void openLaunchPage() {
        String page = AppSettings.getLaunchPage(this);
        int id = R.id.menu_item_songs;
        if (getString(R.string.launch_page_albums_index).equals(page)) {
            id = R.id.menu_item_albums;
        } else if (getString(R.string.launch_page_artists_index).equals(page)) {
            id = R.id.menu_item_artists;
        } else if (getString(R.string.launch_page_folders_index).equals(page)) {
            id = R.id.menu_item_folders;
        } else if (getString(R.string.launch_page_playlists_index).equals(page)) {
            id = R.id.menu_item_playlists;
        }
        openPage(id, null);
    }

    @Override
    public void onBackPressed() {
        BaseFragment page = getCurrentPage();
        // Each press closes only the topmost layer, in this order: reveal menu (also while it
        // animates), context menu, now-playing screen, action mode, a page's detail panel, the
        // page; with none left the activity's own Back runs.
        if (revealMenu != null && (revealMenu.isMenuShowing() || revealMenu.isMenuAnimating())) {
            revealMenu.hide();
        } else if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.dismiss(null);
        } else if (playerShowing) {
            hidePlayer();
        } else if (actionMode) {
            exitActionMode();
        } else if (page != null && page.hasSongsPanel()) {
            // Closes the page's detail panel (SubSongsFragment), which pops its own entry.
            page.refreshSongs();
        } else if (page != null) {
            // super.onBackPressed is not called here: the page removes itself, and showLibrary
            // brings back the menu that openPage hid.
            page.animateOut();
            homeFragment.showLibrary();
        } else {
            super.onBackPressed();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Action mode: the selection bar over the pages

    private void setupSelectionBar() {
        selectionBar = findViewById(R.id.layout_title);
        selectionTitle = (TextView) selectionBar.findViewById(R.id.tv_choose_menu_title);
        renameButton = selectionBar.findViewById(R.id.btn_menu_two);
        selectionBar.findViewById(R.id.btn_menu_cancel).setOnClickListener(this);
        selectionBar.findViewById(R.id.btn_choose_menu_add).setOnClickListener(this);
        renameButton.setOnClickListener(this);
        // The bar starts gone; setMenuTitle slides it in from above and exitActionMode slides it
        // back out.
        selectionBar.setVisibility(View.GONE);
    }

    public boolean isActionMode() {
        return actionMode;
    }

    /**
     * Shows the selection bar with the given title ("3 selected"), starting action mode.
     */
    public void setMenuTitle(String title) {
        selectionTitle.setText(title);
        // Only the first title of a selection starts the slide-in; later calls just change the
        // text. The bar is first moved up by its own height so the animation starts just above the
        // screen.
        if (!actionMode) {
            actionMode = true;
            selectionBar.setVisibility(View.VISIBLE);
            selectionBar.setTranslationY(-selectionBar.getHeight());
            selectionBar.animate().translationY(0).setDuration(300)
                    .setInterpolator(new FastOutSlowInInterpolator()).start();
        }
    }

    public void setActionModeTitle(String title) {
        setMenuTitle(title);
    }

    /**
     * The single-item action (rename) only applies to exactly one selected item.
     */
    public void setSingleSelection(boolean single) {
        // Zero or several selected items disable the button and dim it to 30% opacity.
        renameButton.setEnabled(single);
        renameButton.setAlpha(single ? 1f : 0.3f);
    }

    public void exitActionMode() {
        if (!actionMode) {
            return;
        }
        actionMode = false;
        // The bar is hidden only in the end action so it stays visible while sliding up; the
        // page's selection is cleared at once, without waiting for the animation.
        selectionBar.animate().translationY(-selectionBar.getHeight()).setDuration(300)
                .setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        selectionBar.setVisibility(View.GONE);
                    }
                }).start();
        BaseFragment page = getCurrentPage();
        if (page != null) {
            page.clearSelection();
        }
    }

    public void finishActionMode() {
        exitActionMode();
    }

    // ---------------------------------------------------------------------------------------
    // Backgrounds and system bars

    /**
     * The GL background; HomeFragment zooms its window layer along with the window drawable.
     */
    public GLBackgroundView getBackgroundView() {
        return backgroundView;
    }

    public BgSurfaceView getSurfaceView() {
        return null;
    }

    /**
     * The custom background picture of the window, or null without one.
     */
    public Drawable getWindowDrawable() {
        return windowDrawable;
    }

    /**
     * True when the now-playing screen shows the blurred cover as its background.
     */
    public boolean hasAlbumArtBackground() {
        // Both the cover style setting and a loaded blurred cover are needed; a track without art
        // leaves playerBackground null and so the plain colour.
        return isCoverBackgroundStyle() && playerBackground != null;
    }

    private boolean isCoverBackgroundStyle() {
        // The stored style is turned into text so it can be compared with the index string
        // resource.
        return String.valueOf(AppSettings.getNowPlayingUiBgStyle(this))
                .equals(getString(R.string.nowplaying_bg_style_cover_index));
    }

    public void setDarkStatusBar() {
        StatusBarUtils.clearLightStatusBar(rootLayout);
    }

    public void setLightStatusBar() {
        StatusBarUtils.setLightStatusBar(rootLayout);
    }

    public boolean isStatusBarLight() {
        // Reads the flag straight off the root view, so it reflects whatever the light and dark
        // status bar methods last set.
        return (rootLayout.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0;
    }

    public void setDarkNavBar() {
        StatusBarUtils.clearLightNavigationBar(rootLayout);
    }

    public void setLightNavBar() {
        StatusBarUtils.setLightNavigationBar(rootLayout);
    }

    public void showSystemUi() {
        StatusBarUtils.showNavigationBar(rootLayout);
    }

    public void hideSystemUi() {
        StatusBarUtils.hideNavigationBar(rootLayout);
    }

    // ---------------------------------------------------------------------------------------
    // Mini player

    private void setupMiniBar() {
        // Only one of the two stubs is inflated, so the style takes effect on the next onCreate; a
        // style or position change (message 7) recreates the activity for that.
        boolean floating = AppSettings.getMiniPlayerStyle(this)
                == Integer.parseInt(getString(R.string.mini_player_style_floating_index));
        ViewStub stub = (ViewStub) findViewById(floating ? R.id.stub_floating_mini_bar : R.id.stub_docked_mini_bar);
        miniBar = stub.inflate();
        if (floating) {
            // For the floating bar the position setting picks START for left, END for right and,
            // for any other value, the centre, always at the bottom.
            int position = AppSettings.getFloatingMiniPlayerPosition(this);
            int gravity = Gravity.CENTER_HORIZONTAL;
            if (position == Integer.parseInt(getString(R.string.floating_mini_player_position_left_index))) {
                gravity = Gravity.START;
            } else if (position == Integer.parseInt(getString(R.string.floating_mini_player_position_right_index))) {
                gravity = Gravity.END;
            }
            ((FrameLayout.LayoutParams) miniBar.getLayoutParams()).gravity = Gravity.BOTTOM | gravity;
        }
        miniCover = (ImageView) miniBar.findViewById(R.id.iv_btmbar_albumart);
        miniTitle = (TextView) miniBar.findViewById(R.id.tv_btmbar_title);
        miniArtist = (TextView) miniBar.findViewById(R.id.tv_btmbar_artist);
        miniPlayButton = (ImageButton) miniBar.findViewById(R.id.ibtn_btmbar_play);
        // The playing indicator is drawn in the theme's text colour.
        playingIndicator = new EqualizerDrawable(this, nightMode ? Color.WHITE : Color.BLACK);
        ((ImageView) miniBar.findViewById(R.id.iv_btmbar_paused)).setImageDrawable(playingIndicator);
        miniBar.setOnClickListener(this);
        miniPlayButton.setOnClickListener(this);
        // The context menu opens where the finger lands and selects on release.
        miniBar.findViewById(R.id.ibtn_more).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    showContextMenu(event.getRawX(), event.getRawY());
                }
                // Consuming every event keeps the button from handling the gesture itself; once
                // the menu shows, dispatchTouchEvent routes the rest of the gesture to it.
                return true;
            }
        });
        // Hidden until updateTrackInfo finds a track.
        miniBar.setVisibility(View.GONE);
    }

    private void showContextMenu(float rawX, float rawY) {
        // The track is captured now, so a choice acts on the track shown when the menu opened even
        // if the service has moved on meanwhile.
        final Track track = currentTrack;
        if (track == null) {
            return;
        }
        if (contextMenu == null) {
            contextMenu = new ContextMenu(this);
        }
        // Set again on every open so the listener captures this opening's track.
        contextMenu.setOnItemSelectedListener(new ContextMenu.OnMenuItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                onContextItemSelected(id, track);
            }
        });
        // The menu is dark with the night theme or when the dark mode setting is active.
        contextMenu.show(track.title, nightMode || AppSettings.isDarkModeActive(this), rawX, rawY);
    }

    /**
     * The current track's actions, as the library pages' popup menu does them.
     */
    private void onContextItemSelected(int id, final Track track) {
        final boolean dark = AppSettings.isDarkModeActive(this);
        switch (id) {
            case R.id.ctxmenu_add_to_playlist:
                // A CUE track is named by its path plus its offset, since several tracks of a cue
                // sheet share one file; example: path /a.flac with offset 5 becomes /a.flac|5.
                PlaylistsActivity.launch(this, new String[] {
                        track.fromCue ? track.path + "|" + track.offset : track.path});
                break;
            case R.id.ctxmenu_select_cover:
                AlbumArtManager.showCoverChooser(this, dark, track.path, track.title, track.album, track.artist);
                break;
            case R.id.ctxmenu_info_and_tags:
                // AAC files get a toast naming their extension instead of the tag editor.
                if (MediaUtils.isAacFile(track.path)) {
                    Toast.makeText(this, String.format(getString(R.string._unsupported_file_type),
                            MediaUtils.getExtension(track.path)), Toast.LENGTH_SHORT).show();
                    break;
                }
                // The tag is read from the file on the executor and the editor is shown back on
                // the main thread.
                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        final Tag tag = NativeUtils.getTag(track.path);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                DialogUtils.showTagEditor(PlayerActivity.this, dark, tag);
                            }
                        });
                    }
                });
                break;
            case R.id.ctxmenu_share:
                DisplayUtils.shareFile(this, new File(track.path), getString(R.string.share));
                break;
            case R.id.ctxmenu_delete:
                DialogUtils.showDeleteDialog(this, dark, track);
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the context menu shows, the gesture that opened it drives its selection.
        if (contextMenu != null && contextMenu.isShowing()) {
            contextMenu.handleMotionEvent(event);
            // Returning true keeps the views below from seeing these touches.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    // ---------------------------------------------------------------------------------------
    // Now playing

    private void setupPlayer() {
        playerView = findViewById(R.id.dragView);
        albumArtView = (AlbumArtView) playerView.findViewById(R.id.cover_view);
        albumArtBgView = (AlbumArtBgView) playerView.findViewById(R.id.cover_bg_view);
        progressView = (ProgressView) playerView.findViewById(R.id.progress_view);
        upNextView = (UpNextView) playerView.findViewById(R.id.up_next_view);
        titleView = (TextView) playerView.findViewById(R.id.tv_song_title_player);
        artistView = (TextView) playerView.findViewById(R.id.tv_song_artist_player);
        playButton = (ImageButton) playerView.findViewById(R.id.btn_play);
        playerMenuButton = playerView.findViewById(R.id.btn_player_menu);
        playButton.setOnClickListener(this);
        playerView.findViewById(R.id.btn_prev).setOnClickListener(this);
        playerView.findViewById(R.id.btn_next).setOnClickListener(this);
        playerView.findViewById(R.id.btn_player_back).setOnClickListener(this);
        playerMenuButton.setOnClickListener(this);
        upNextView.setOnClickListener(this);

        // The saved cover style is applied at start; message 5 applies it again when the setting
        // changes.
        albumArtView.setStyle(AppSettings.getNowPlayingUiCoverStyle(this));
        albumArtView.setColorExtractCallback(new AlbumArtView.ColorExtractCallback() {
            @Override
            public void onColorExtracted(int color) {
                // Each extracted colour restyles the screen and, once it exists, the reveal menu.
                accentColor = color;
                if (revealMenu != null) {
                    revealMenu.setAccentColor(color);
                }
                applyPlayerStyle();
            }
        });
        // A pinch on the cover changes its size style, which is kept for the next start.
        albumArtView.setOnCoverStyleChangeListener(new AlbumArtView.OnCoverStyleChangeListener() {
            @Override
            public void onStyleChanged(int style) {
                AppSettings.setNowPlayingUiCoverStyle(PlayerActivity.this, style);
            }
        });
        albumArtView.setOnCoverScaleListener(new AlbumArtView.OnCoverScaleListener() {
            @Override
            public void onScaleBegin() {
                // The blurred background fades out for the pinch and back in afterwards.
                albumArtBgView.fadeOut();
            }

            @Override
            public void onScaleEnd() {
                albumArtBgView.fadeIn();
            }
        });
        albumArtBgView.setBgEnabled(true);
        albumArtBgView.setVisualizationEnabled(AppSettings.isVisualizationEnabled(this));
        progressView.setOnSeekBarChangedListener(new ProgressView.OnSeekBarChangedListener() {
            @Override
            public void onSeekStarted() {
                // Progress updates stop while the finger drags so they don't move the bar under
                // it; updatePlayState restarts them on release when playing.
                progressView.stopTracking();
            }

            @Override
            public void onProgressChanged(float progress) {
            }

            @Override
            public void onSeekStopped() {
                if (currentTrack != null && AudioPlaybackController.service != null) {
                    try {
                        // The fraction of the bar becomes a position in the track, truncated to an
                        // int; example: 0.25 of a duration of 240000 seeks to 60000.
                        AudioPlaybackController.service.seekTo((int) (currentTrack.duration * progressView.getProgress()));
                    } catch (RemoteException ignored) {
                    }
                }
                // Runs even when no seek could be made, so the bar snaps back to the service's
                // real position.
                updatePlayState();
            }
        });
        // Styled once with the default accent; the screen stays hidden until showPlayer.
        applyPlayerStyle();
        playerView.setVisibility(View.GONE);
    }

    /**
     * Colours of the now-playing screen for the chosen style: default follows the app theme,
     * colourful takes the cover's colour, black-and-white stays monochrome; the cover background
     * style puts the blurred cover behind any of them.
     */
    private void applyPlayerStyle() {
        boolean colorful = AppSettings.isColorfulNowPlayingUi(this);
        boolean blackAndWhite = AppSettings.isBlackAndWhiteNowPlayingUi(this);
        boolean coverBackground = hasAlbumArtBackground();
        // Every look except the plain day theme uses light text: the night theme, the colourful
        // style and the cover background are all treated as dark.
        boolean dark = nightMode || colorful || coverBackground;
        int background;
        if (colorful) {
            background = accentColor;
        } else if (nightMode) {
            background = getResources().getColor(R.color.player_background_night);
        } else {
            background = getResources().getColor(R.color.window_background);
        }
        if (coverBackground) {
            BitmapDrawable drawable = new BitmapDrawable(getResources(), playerBackground);
            // Multiplying by mid-grey roughly halves each colour channel so light text stays
            // readable; example: a channel of 200 becomes 200 × 128 / 255, about 100.
            drawable.setColorFilter(0xff808080, PorterDuff.Mode.MULTIPLY);
            playerView.setBackground(drawable);
        } else {
            playerView.setBackgroundColor(background);
        }
        int textColor = dark ? Color.WHITE : Color.BLACK;
        titleView.setTextColor(textColor);
        // Secondary text is 70% white (0xb3) on dark looks and 54% black (0x8a) on light ones.
        artistView.setTextColor(dark ? 0xb3ffffff : 0x8a000000);
        // The bar takes the accent only in the default style once a colour is extracted; the
        // colourful style uses the text colour, since its background already is the accent.
        progressView.setBarColor(colorful || blackAndWhite || accentColor == Color.BLACK ? textColor : accentColor);
        upNextView.setNightModeEnabled(dark);
        upNextView.setTextColors(textColor, dark ? 0xb3ffffff : 0x8a000000);
        albumArtView.setNightModeEnabled(dark);
        albumArtBgView.setBgStyle(dark ? 0 : 1);
    }

    private void showPlayer(boolean animate) {
        // A second show while shown does nothing, which keeps the slide-in from restarting.
        if (playerShowing) {
            return;
        }
        playerShowing = true;
        playerView.setVisibility(View.VISIBLE);
        // Status bar icons turn light on the dark looks; hidePlayer restores them through
        // setImmersive.
        if (AppSettings.isColorfulNowPlayingUi(this) || nightMode || hasAlbumArtBackground()) {
            setDarkStatusBar();
        }
        // The navigation bar is hidden only when it is translucent and the setting asks for it;
        // hidePlayer shows it again under the same test.
        if (getResources().getBoolean(R.bool.isTranslucentNavBar) && AppSettings.isHideNavbarAtNowPlayingUi(this)) {
            hideSystemUi();
        }
        if (animate) {
            // Starts one root height lower, just off the screen, and slides up in 400 ms; without
            // animation (the launch setting) it appears in place.
            playerView.setTranslationY(rootLayout.getHeight());
            playerView.animate().translationY(0).setDuration(400)
                    .setInterpolator(new FastOutSlowInInterpolator()).start();
        }
    }

    private void hidePlayer() {
        if (!playerShowing) {
            return;
        }
        playerShowing = false;
        if (getResources().getBoolean(R.bool.isTranslucentNavBar) && AppSettings.isHideNavbarAtNowPlayingUi(this)) {
            showSystemUi();
        }
        StatusBarUtils.setImmersive(this, rootLayout, nightMode || windowDrawable != null);
        playerView.animate().translationY(rootLayout.getHeight()).setDuration(400)
                .setInterpolator(new FastOutSlowInInterpolator())
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again because showPlayer may have run during the 400 ms slide;
                        // the view then stays visible.
                        if (!playerShowing) {
                            playerView.setVisibility(View.GONE);
                        }
                    }
                }).start();
    }

    private void showPlayerMenu() {
        if (revealMenu == null) {
            revealMenu = new RevealMenuController(this, nightMode, accentColor);
        }
        // The menu opens from the menu button's place on the screen and spreads over the whole
        // root.
        int[] location = StatusBarUtils.getLocationOnScreen(playerMenuButton);
        revealMenu.show(location[0], location[1], rootLayout.getWidth(), rootLayout.getHeight());
    }

    /**
     * Title, artist, cover, length and up next of the service's current track. The service's
     * current track is what the controller's getNextTrack returns, its next track what
     * getQueueTrack returns (AudioPlaybackController's names and the binder's differ).
     */
    private void updateTrackInfo() {
        final Track track = AudioPlaybackController.getNextTrack();
        // A change means another path, or the same file at another offset; example: the second CUE
        // track of a file after the first counts as changed although the path is equal.
        boolean changed = track == null ? currentTrack != null
                : currentTrack == null || !track.path.equals(currentTrack.path) || track.offset != currentTrack.offset;
        currentTrack = track;
        // Without a track both the mini bar and the now-playing screen go away.
        if (track == null) {
            miniBar.setVisibility(View.GONE);
            hidePlayer();
            return;
        }
        miniBar.setVisibility(View.VISIBLE);
        miniTitle.setText(track.title);
        miniArtist.setText(track.artist);
        titleView.setText(track.title);
        artistView.setText(track.artist);
        updateUpNext();
        // Length and cover are redone only on a change, since this also runs for every queue
        // message and on service connect.
        if (changed) {
            progressView.setLength(track.duration);
            loadCover(track);
        }
        // Runs once per fresh start with the first track seen, unless a page or the search was
        // opened first; resume on start only plays when the service is not already playing.
        if (launchPending) {
            launchPending = false;
            if (AppSettings.isResumeOnStartEnabled(this) && !AudioPlaybackController.isPlaying()) {
                AudioPlaybackController.play();
            }
            if (AppSettings.isShowNowPlayingUiFirst(this)) {
                showPlayer(false);
            }
        }
    }

    private void updateUpNext() {
        // Without a next track the view goes INVISIBLE, keeping its space in the layout.
        Track next = AudioPlaybackController.getQueueTrack();
        if (next == null) {
            upNextView.setVisibility(View.INVISIBLE);
            return;
        }
        upNextView.setVisibility(View.VISIBLE);
        // A null title is shown as empty text.
        upNextView.setSong(null, next.title == null ? "" : next.title, next.path, next.artist, next.album,
                next.offset, false);
    }

    /**
     * Decodes the cover off the main thread; the cover view and the mini bar get their own
     * bitmaps, since the cover view recycles the one it replaces.
     */
    private void loadCover(final Track track) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap cover = AlbumArtLoader.getArtworkFromPath(getApplicationContext(), track.path, false);
                // A 128x128 copy for the mini bar; the 24x24 copy, drawn stretched over the
                // screen, gives the blurred background.
                final Bitmap small = cover == null ? null : Bitmap.createScaledBitmap(cover, 128, 128, true);
                final Bitmap blurred = cover == null ? null : Bitmap.createScaledBitmap(cover, 24, 24, true);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result that arrives after the activity is gone or after the track
                        // changed is dropped; only the path is compared, so two CUE tracks of one
                        // file share the cover.
                        if (isDestroyed() || currentTrack == null || !track.path.equals(currentTrack.path)) {
                            return;
                        }
                        albumArtView.setNewAlbumArt(cover, track.path);
                        if (small != null) {
                            miniCover.setImageBitmap(small);
                        } else {
                            miniCover.setImageResource(R.drawable.default_album_art);
                        }
                        // Null when the file has no art, which turns the cover background off in
                        // applyPlayerStyle.
                        playerBackground = blurred;
                        applyPlayerStyle();
                    }
                });
            }
        });
    }

    private void updatePlayState() {
        boolean playing = AudioPlaybackController.isPlaying();
        playButton.setImageResource(playing ? R.drawable.ic_music_playing : R.drawable.ic_music_paused);
        miniPlayButton.setImageResource(playing ? R.drawable.ic_music_playing : R.drawable.ic_music_paused);
        if (playing) {
            playingIndicator.start();
        } else {
            playingIndicator.stop();
        }
        // Stays 0 when the service is not bound or the call fails.
        int position = 0;
        try {
            if (AudioPlaybackController.service != null) {
                position = AudioPlaybackController.service.getPosition();
            }
        } catch (RemoteException ignored) {
        }
        progressView.setPlayTime(position);
        // The bar moves on its own only while playing; when paused it stays at the position just
        // set.
        if (playing) {
            progressView.resumeTracking();
        } else {
            progressView.stopTracking();
        }
    }

    /**
     * The controller statics are named after other operations than the ones they reach: pause
     * reaches the service's pause through previous(), next through playPause(), previous
     * through next() (see AudioPlaybackController).
     */
    private void togglePlayback() {
        if (AudioPlaybackController.isPlaying()) {
            AudioPlaybackController.previous();
        } else {
            AudioPlaybackController.play();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play:
            case R.id.ibtn_btmbar_play:
                togglePlayback();
                break;
            case R.id.btn_next:
                AudioPlaybackController.playPause();
                break;
            case R.id.btn_prev:
                AudioPlaybackController.next();
                break;
            case R.id.btn_player_back:
                hidePlayer();
                break;
            case R.id.btn_player_menu:
                showPlayerMenu();
                break;
            case R.id.up_next_view:
                startActivity(new Intent(this, QueueActivity.class));
                break;
            case R.id.btn_menu_cancel:
                exitActionMode();
                break;
            case R.id.btn_choose_menu_add: {
                // The page's action on its selection: add the songs to a playlist, delete the
                // playlists.
                BaseFragment page = getCurrentPage();
                if (page != null) {
                    page.hideSongsPanel();
                }
                break;
            }
            case R.id.btn_menu_two: {
                BaseFragment page = getCurrentPage();
                if (page != null) {
                    page.onFirstLayout();
                }
                break;
            }
            default:
                // The mini bar has no case of its own here, so it is matched by reference.
                if (v == miniBar) {
                    showPlayer(true);
                }
                break;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Events and results

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Codes 0 to 3 and 7 to 9 change what onCreate reads (theme, background, language, stub,
        // skin, font), so the activity is recreated; 4 to 6 restyle the now-playing screen in
        // place.
        switch (event.getType()) {
            case 0: // night mode
            case 1: // custom background on or off
            case 2: // custom background picture
            case 3: // language
            case 7: // mini player style or position
            case 8: // skin
            case 9: // font
                recreate();
                break;
            case 4: // now-playing style
                applyPlayerStyle();
                break;
            case 5: // cover style
                albumArtView.setStyle(AppSettings.getNowPlayingUiCoverStyle(this));
                break;
            case 6: // background style, or a cover changed
                if (currentTrack != null) {
                    loadCover(currentTrack);
                }
                applyPlayerStyle();
                break;
            case 70: // play state
                updatePlayState();
                break;
            case 71: // track
                updateTrackInfo();
                updatePlayState();
                break;
            case 72: // queue, which may have given the service a current track
                updateTrackInfo();
                break;
            case 60: // library loaded
                // Once per fresh start: the first library-loaded message starts the up-to-date
                // pass, unless storage writing is denied, in which case the flag stays set and a
                // later 60 tries again.
                if (upToDatePending && !DisplayUtils.isWriteStorageDeniedForContext(this)) {
                    upToDatePending = false;
                    LibraryManager.getInstance(null).loadUpToDateTracks(this);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 110: a picture picked in the gallery for AlbumArtManager's cover chooser.
        if (requestCode == 110 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            final Uri uri = data.getData();
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    // Decoding runs on the executor; any failure to open or decode leaves the
                    // bitmap null and shows a toast on the main thread.
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (Exception ignored) {
                    }
                    if (bitmap != null) {
                        AlbumArtManager.applyGalleryCover(getApplicationContext(), bitmap);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), R.string.failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0: the storage permission the pages ask for before they load the library.
        if (requestCode != 0 || grantResults.length == 0) {
            return;
        }
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            BaseFragment page = getCurrentPage();
            if (page != null) {
                // The open page loads its folders once the permission is granted.
                page.loadFolders();
            }
        } else {
            Toast.makeText(this, R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
        }
    }
}
