/*
 * Builds the settings screen. The activity keeps a root menu (SettingsFragment) in
 * settings_container, and each menu click hides that menu and adds one sub-page fragment on the
 * back stack; onBackPressed pops it and shows the menu again. onCreate picks the theme, window
 * background and bar colours from night mode and ThemeTintManager's custom background before
 * inflating. Sub-pages read and write AppSettings, push values into AudioPlaybackController,
 * ThemeTintManager or the skin loader, and post MessageEvents that the activity's subscriber
 * answers with recreate() or a background swap. inSubFragment, settingsFragment, titleRes and
 * insets carry the navigation state through save and restore.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;

import com.unnamed.b.atv.view.AndroidTreeView;
import com.zaldetra.joiplayer.App;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.PathEntry;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.adapter.ThreePageAdapter;
import com.zaldetra.joiplayer.ui.drawable.ScaledLayerDrawable;
import com.zaldetra.joiplayer.ui.folder.MusicFolderNode;
import com.zaldetra.joiplayer.ui.widget.AlbumArtView;
import com.zaldetra.joiplayer.ui.widget.ColorfulIconPreference;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.ui.widget.LibraryInfoPreference;
import com.zaldetra.joiplayer.ui.widget.SeekBarPreference;
import com.zaldetra.joiplayer.ui.widget.StyleableListPreference;
import com.zaldetra.joiplayer.ui.widget.SummaryListPreference;
import com.zaldetra.joiplayer.ui.widget.ThemeSwitchPreference;
import com.zaldetra.joiplayer.ui.widget.UnderLineIndicator;
import com.zaldetra.joiplayer.ui.widget.VisualizerView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.CrashHandler;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.FontUtil;
import com.zaldetra.joiplayer.util.LocaleHelper;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.SkinPackages;
import com.zaldetra.joiplayer.util.StatusBarUtils;
import com.zaldetra.joiplayer.util.StoragePaths;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every nested fragment below casts getActivity() to this class to reach show*Settings,
 * isSubFragmentShown, themeManager or nightMode. They can therefore only be attached to a
 * SettingsActivity. The activity is its own click listener so that the on-screen back button can
 * share onBackPressed.
 */
public class SettingsActivity extends Activity implements View.OnClickListener {

    private TextView titleView;
    /**
     * String resource id of the title now shown. The setTitle override keeps it current,
     * onSaveInstanceState stores it under "k.title", and onRestoreInstanceState reads it back so
     * the bar shows the same page name after recreation.
     */
    private int titleRes;

    private ContainerLayout rootLayout;
    private View titleBar;
    private VisualizerView visualizer;
    private ImageButton backButton;
    /**
     * Read once from AppSettings.isCustomBg in onCreate. Being true does not guarantee a picture:
     * when themeManager.getBitmap() returns null, the window falls back to the plain
     * window_background colour and the default-theme branch's look.
     */
    private boolean hasCustomBackground;
    /**
     * Private RGB_565 copy of the theme bitmap, made so this activity can recycle it without
     * touching ThemeTintManager's own bitmap. It is recycled and nulled in onDestroy and again
     * before every replacement in the event-2 branch of onMessageEvent.
     */
    private Bitmap backgroundBitmap;
    /**
     * Process-wide tint manager fetched in onCreate and nulled in onDestroy. Sub-fragments read it
     * through the activity (for example FilesFragment when deleting backgrounds and UiFragment
     * when choosing bar icon colours), so it must stay set while any of them is attached.
     */
    private ThemeTintManager themeManager;
    /**
     * Root menu fragment, or null. It is null after leaving from the root, and after a restore in
     * which no sub-page was open, because onCreate only assigns it when the container is empty.
     * onBackPressed creates a fresh one when it finds null.
     */
    private SettingsFragment settingsFragment;

    /**
     * Snapshot of the night-mode setting at creation. UiFragment's status-bar and navigation-bar
     * handlers read it directly, so a change only reaches them after the activity is recreated.
     */
    private boolean nightMode;
    /**
     * True from the moment a sub-page is added until the next back press.
     * SettingsFragment.onPreferenceClick ignores clicks while it is set, which keeps two sub-pages
     * from being stacked by quick taps. It is saved as "added_sub_fragment".
     */
    private boolean inSubFragment;
    /**
     * Set only by showAboutSettings. onBackPressed uses it to tear the visualizer down and restore
     * the controller flag exactly once, and the event-70 branch changes the visualizer only while
     * it is true.
     */
    private boolean visualizerShown;
    /**
     * Last insets delivered by rootLayout's listener, or null before the first dispatch. A
     * SettingsFragment or UiFragment created before that dispatch gets null and skips its bottom
     * padding until setInsets or a new view supplies a value.
     */
    private ContainerLayout.WindowInsets insets;

    /**
     * Uses add rather than replace, so the hidden root menu stays in the fragment manager and can
     * be shown again on back. inSubFragment is raised before the transaction is queued, so a
     * second menu click in the same frame is already blocked. commitAllowingStateLoss does not
     * throw when the state has already been saved, but the transaction may then be lost on
     * restore.
     */
    private void showFragment(Fragment fragment) {
        inSubFragment = true;
        getFragmentManager().beginTransaction()
                .add(R.id.settings_container, fragment, "TAG_NESTED")
                .addToBackStack("TAG_NESTED")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commitAllowingStateLoss();
    }

    /**
     * The "Dark" here and the "Light" in the util name describe the same call. onCreate uses it
     * only when neither night mode nor a custom background is active, which means a light window
     * with dark status-bar content.
     */
    private void setStatusBarDark() {
        StatusBarUtils.setLightStatusBar(getWindow().getDecorView());
    }

    /**
     * Counterpart used over dark windows. It clears the flag that setStatusBarDark sets, so the
     * two can be called in any order as the style preference changes.
     */
    private void setStatusBarLight() {
        StatusBarUtils.clearLightStatusBar(getWindow().getDecorView());
    }

    /**
     * Same naming scheme as setStatusBarDark, applied to the navigation bar. onCreate calls it
     * only for a transparent navigation bar over a light window.
     */
    private void setNavBarDark() {
        StatusBarUtils.setLightNavigationBar(getWindow().getDecorView());
    }

    private void setNavBarLight() {
        StatusBarUtils.clearLightNavigationBar(getWindow().getDecorView());
    }

    /**
     * Hides whatever fragment findFragmentById returns for the container. Callers reach this only
     * from SettingsFragment clicks, which are ignored while a sub-page is shown, so in practice
     * this is the root menu. Hiding instead of removing keeps its state for the later show in
     * onBackPressed.
     */
    private void hideSettingsFragment() {
        getFragmentManager().beginTransaction()
                .hide(getFragmentManager().findFragmentById(R.id.settings_container))
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
    }

    public boolean isSubFragmentShown() {
        return inSubFragment;
    }

    /**
     * Wrapping the base context makes every resource lookup in this activity follow the language
     * stored by LocaleHelper. UiFragment's language handler ends with event 3, which this activity
     * answers with recreate(), so the new wrapper takes effect on the next instance.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrap(newBase));
    }

    /**
     * All show*Settings methods follow the same three steps. setTitle also records titleRes for
     * state saving, the root menu is hidden, and a new page is added on the back stack. Only the
     * UI page receives the current insets, because its onCreateView pads its list with them.
     */
    public void showUiSettings() {
        setTitle(R.string.ui);
        hideSettingsFragment();
        showFragment(UiFragment.newInstance(insets));
    }

    public void showAudioSettings() {
        setTitle(R.string.audio);
        hideSettingsFragment();
        showFragment(AudioFragment.newInstance());
    }

    public void showLibrarySettings() {
        setTitle(R.string.library);
        hideSettingsFragment();
        showFragment(LibraryFragment.newInstance());
    }

    public void showFilesSettings() {
        setTitle(R.string.files);
        hideSettingsFragment();
        showFragment(FilesFragment.newInstance());
    }

    public void showInternetSettings() {
        setTitle(R.string.internet);
        hideSettingsFragment();
        showFragment(InternetFragment.newInstance());
    }

    public void showLaunchSettings() {
        setTitle(R.string.launch);
        hideSettingsFragment();
        showFragment(LaunchFragment.newInstance());
    }

    public void showLockscreenSettings() {
        setTitle(R.string.lockscreen);
        hideSettingsFragment();
        showFragment(LockscreenFragment.newInstance());
    }

    public void showNotificationSettings() {
        setTitle(R.string.notification);
        hideSettingsFragment();
        showFragment(NotificationFragment.newInstance());
    }

    public void showLabSettings() {
        setTitle(R.string.lab);
        hideSettingsFragment();
        showFragment(LabFragment.newInstance());
    }

    /**
     * FaqFragment.getInstance returns one static instance that is kept for the process lifetime,
     * so every call here adds that same object rather than a new one.
     */
    public void showFaqSettings() {
        setTitle(R.string.faq);
        hideSettingsFragment();
        showFragment(FaqFragment.getInstance());
    }

    /**
     * The About page is the only one that shows the visualizer. The view becomes visible at once,
     * but drawing and playback animation start only if audio is already playing; otherwise event
     * 70 starts them later. The controller flag forced true here is restored from
     * AppSettings.isVisualizationEnabled when the page is left.
     */
    public void showAboutSettings() {
        setTitle(R.string.about);
        hideSettingsFragment();
        showFragment(AboutFragment.newInstance());

        visualizerShown = true;
        visualizer.setVisibility(View.VISIBLE);
        if (AudioPlaybackController.isPlaying()) {
            visualizer.setVisible(true);
            visualizer.setPlaying(true);
        }
        AudioPlaybackController.setShuffle(true);
    }

    /**
     * Two cases. An empty back stack means the root menu is on screen, so the activity finishes
     * and forgets the fragment. Otherwise the sub-page is popped and the menu shown again.
     * popBackStack is asynchronous, so the pop and the show transaction below are both queued and
     * run in that order on the main thread.
     */
    @Override
    public void onBackPressed() {
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            settingsFragment = null;
            super.onBackPressed();
        } else {
            inSubFragment = false;
            getFragmentManager().popBackStack();
            FragmentTransaction t;
            // This branch runs when the reference was never restored, for example after recreation
            // with no sub-page open. replace then removes anything left in the container and
            // installs a new menu that carries the latest insets.
            if (settingsFragment == null) {
                settingsFragment = SettingsFragment.newInstance(insets);
                t = getFragmentManager().beginTransaction().replace(R.id.settings_container, settingsFragment);
            } else {
                t = getFragmentManager().beginTransaction().show(settingsFragment);
            }
            t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();

            // Undoes exactly what showAboutSettings set up. The flag is checked so that leaving
            // any other page does not touch the visualizer or the playback controller.
            if (visualizerShown) {
                visualizer.setPlaying(false);
                visualizer.setVisible(false);
                visualizer.setVisibility(View.GONE);
                visualizerShown = false;
                AudioPlaybackController.setShuffle(AppSettings.isVisualizationEnabled(this));
            }
            // Goes through the override so titleRes is reset too. Without it, a later save would
            // store the sub-page title while the menu is showing.
            setTitle(R.string.settings);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the bar's back button is routed here. Sending it through onBackPressed gives it the
        // same pop, visualizer and title handling as the system back key.
        switch (view.getId()) {
            case R.id.btn_back:
                onBackPressed();
                break;
        }
    }

    /**
     * The theme must be chosen before setContentView so that inflated views pick it up. There are
     * four outcomes: night mode gives the night theme; a custom background with a bitmap also
     * gives the night theme, over that picture; a custom background without a bitmap keeps the
     * manifest theme with a plain colour; anything else gives the light theme with a plain colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d("Settings", "onCreate()");

        nightMode = AppSettings.isNightModeEnabled(this);
        hasCustomBackground = AppSettings.isCustomBg(this);
        themeManager = ThemeTintManager.getInstance(getApplicationContext());
        if (nightMode) {
            setTheme(R.style.AppTheme_Night);
        } else if (hasCustomBackground) {
            if (themeManager.getBitmap() != null) {
                setTheme(R.style.AppTheme_Night);
                // copy() gives this activity its own mutable bitmap in RGB_565, which needs half
                // the bytes of ARGB_8888 and has no alpha. ScaledLayerDrawable then becomes the
                // window background behind every fragment.
                backgroundBitmap = themeManager.getBitmap().copy(Bitmap.Config.RGB_565, true);
                getWindow().setBackgroundDrawable(new ScaledLayerDrawable(
                        new BitmapDrawable(getResources(), backgroundBitmap)));
            } else {
                getWindow().setBackgroundDrawable(new ColorDrawable(getResources().
                        getColor(R.color.window_background)));
            }
        } else {
            setTheme(R.style.AppTheme);
            getWindow().setBackgroundDrawable(new ColorDrawable(getResources().
                    getColor(R.color.window_background)));
        }
        setContentView(R.layout.activity_settings);

        rootLayout = (ContainerLayout) findViewById(R.id.settings_root);
        visualizer = (VisualizerView) findViewById(R.id.visualizer);
        titleBar = findViewById(R.id.title_bar);
        titleView = (TextView) findViewById(R.id.tv_settings_title);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        // White over dark windows (night mode, or a custom background with a loaded bitmap) and
        // black otherwise. It colours the back icon and, at alpha 96 of 255, the visualizer; for
        // example, white gives a visualizer colour of 0x60FFFFFF.
        int color = nightMode || (hasCustomBackground && themeManager.getBitmap() != null)
                ? Color.WHITE : Color.BLACK;
        final AppResourcesLoader skinLoader = AppResourcesLoader.getInstance();
        backButton.setImageDrawable(skinLoader.createDrawable(this, R.drawable.ic_action_back, color, true));
        backButton.setOnClickListener(this);
        visualizer.setColor(Color.argb(96, Color.red(color), Color.green(color), Color.blue(color)));

        // While this screen is in front, the hardware volume keys adjust music volume instead of
        // the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // On API 21 and later, the layout flags let content draw under the status bar, and under
        // the navigation bar when the isTranslucentNavBar resource is true. LAYOUT_STABLE keeps
        // the reported insets steady when bars change, and the inset listener below is what pushes
        // the views back into view.
        boolean isTranslucentNav = getResources().getBoolean(R.bool.isTranslucentNavBar);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int uiFlags = rootLayout.getSystemUiVisibility();
            if (isTranslucentNav) {
                uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
            uiFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            rootLayout.setSystemUiVisibility(uiFlags);
        }

        // Runs on each inset dispatch. The status-bar spacer is sized to insets.top, and the
        // container gets a top margin of insets.top plus the converted 56 dp; for example,
        // insets.top of 72 and a converted 168 give a margin of 240. The parameter shadows the
        // field, so the field is written through SettingsActivity.this and then pushed into the
        // live menu fragment.
        rootLayout.setOnApplyWindowInsetsListener(new ContainerLayout.WindowInsetsListener() {
            @Override
            public void onApplyWindowInsets(ContainerLayout.WindowInsets insets) {
                final View statusBarView = findViewById(R.id.statusbar_view);
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) statusBarView.getLayoutParams();
                mlp.height = insets.top;
                statusBarView.requestLayout();

                final View settingsContainer = findViewById(R.id.settings_container);
                mlp = (ViewGroup.MarginLayoutParams) settingsContainer.getLayoutParams();
                int standardStatusbarHeight = 56;
                mlp.topMargin = insets.top + DisplayUtils.dpToPx(getApplicationContext(), standardStatusbarHeight);
                settingsContainer.requestLayout();

                SettingsActivity.this.insets = insets;

                if (settingsFragment != null) {
                    settingsFragment.setInsets(SettingsActivity.this.insets);
                }
            }
        });
        // The stored status-bar style is a string. "0" makes the bar transparent, with dark icons
        // over a light window; "1" paints it with immersive_status_bar; any other value paints it
        // black. UiFragment's status-bar handler applies the same mapping when the preference
        // changes while this screen is open.
        if (DisplayUtils.isLollipop()) {
            String style = AppSettings.getStatusBarStyle(this);
            if ("0".equals(style)) {
                if (nightMode || hasCustomBackground) {
                    setStatusBarLight();
                } else {
                    setStatusBarDark();
                }
                StatusBarUtils.setStatusBarTransparent(getWindow());
            } else if ("1".equals(style)) {
                StatusBarUtils.setStatusBarColor(getWindow(),
                        getResources().getColor(R.color.immersive_status_bar));
            } else {
                StatusBarUtils.setStatusBarBlack(getWindow());
            }
            // Gives the task a recents-screen colour: the night window colour in night mode, white
            // otherwise. The label and icon are passed as null.
            int statusColor = nightMode ? getResources().getColor(R.color.window_background_night) : Color.WHITE;
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null, null, statusColor);
            setTaskDescription(td);
            // The navigation bar is styled only when the layout lets content draw behind it. It
            // uses the same "0"/"1"/other scheme as the status bar, and the light-bar flag is
            // cleared for the coloured and black styles so the buttons stay light on them.
            if (getResources().getBoolean(R.bool.isTranslucentNavBar)) {
                style = AppSettings.getNavigationBarStyle(this);
                if ("0".equals(style)) {
                    StatusBarUtils.setNavigationBarTransparent(getWindow());
                    if (nightMode || hasCustomBackground) {
                        setNavBarLight();
                    } else {
                        setNavBarDark();
                    }
                } else if ("1".equals(style)) {
                    setNavBarLight();
                    StatusBarUtils.setNavigationBarColor(getWindow(),
                            getResources().getColor(R.color.immersive_status_bar));
                } else {
                    setNavBarLight();
                    StatusBarUtils.setNavigationBarBlack(getWindow());
                }
            }
        }

        // Only a first launch finds the container empty. After recreation the fragment manager has
        // already re-added the saved fragments, and adding another menu would stack two. In that
        // case titleRes and settingsFragment are left to onRestoreInstanceState.
        if (getFragmentManager().findFragmentById(R.id.settings_container) == null) {
            settingsFragment = new SettingsFragment();
            Log.e("Settings", "accent color:" + themeManager.getTintColor());
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, settingsFragment)
                    .commit();
            titleRes = R.string.settings;
        } else if (savedInstanceState != null) {
            Log.d("Settings", savedInstanceState.toString());

        }

        // Registered last so that events can only arrive once the views the subscriber touches
        // exist. The matching unregister is in onDestroy, and ThreadMode.MAIN delivers events on
        // the UI thread.
        EventBus.getDefault().register(this);
    }

    /**
     * The window background is detached before the bitmap is recycled so that the window no longer
     * draws from a recycled bitmap. Nulling themeManager means fragment code that reads it after
     * this point gets null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("Settings", "onDestroy()");
        getWindow().setBackgroundDrawable(null);
        if (backgroundBitmap != null) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
        themeManager = null;
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Types 0, 1, 3, 8 and 9 rebuild the whole activity. In this file UiFragment posts 3 after
        // a language change, 9 after a font change and 8 after a skin change, and AboutFragment
        // posts 8 after its skin toggle. Any type not listed here is ignored by this subscriber.
        switch (event.getType()) {
            case 3:
            case 1:
            case 0:
            case 8:
            case 9:
                recreate();
                break;
            case 2:
                // custom background changed
                if (backgroundBitmap != null) {
                    // The old copy is recycled before the new one is made, so only one private
                    // copy is held at a time. The new copy is taken from whatever bitmap
                    // ThemeTintManager holds when the event arrives.
                    backgroundBitmap.recycle();
                    backgroundBitmap = null;
                }
                backgroundBitmap = themeManager.getBitmap().copy(Bitmap.Config.RGB_565, true);
                getWindow().setBackgroundDrawable(new ScaledLayerDrawable(
                        new BitmapDrawable(getResources(), backgroundBitmap)));
                break;
            case 70:
                // play state changed
                if (visualizerShown) {
                    if (AudioPlaybackController.isPlaying()) {
                        visualizer.setVisibility(View.VISIBLE);
                        visualizer.setVisible(true);
                        visualizer.setPlaying(true);
                    } else {
                        visualizer.setVisible(false);
                        visualizer.setPlaying(false);
                        visualizer.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Runs after onCreate and after the fragment manager has re-attached the saved fragments, so
     * the restored root menu may already be visible next to a sub-page. When a sub-page was open,
     * the menu is looked up by its saved key and hidden so only the sub-page shows. setTitle
     * relies on titleView from onCreate.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        titleRes = savedInstanceState.getInt("k.title");
        setTitle(titleRes);

        inSubFragment = savedInstanceState.getBoolean("added_sub_fragment");
        if (inSubFragment) {
            Log.d("Settings", "restore added sub fragment");
            settingsFragment = (SettingsFragment) getFragmentManager().getFragment(savedInstanceState, "settings_fragment");
            if (settingsFragment != null) {
                Log.d("Settings", "hide settings");
                getFragmentManager().beginTransaction()
                        .hide(settingsFragment)
                        .commit();
            }
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The keys written here must match those read in onRestoreInstanceState. The menu is stored by
     * fragment-manager reference only when this activity still holds one.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("k.title", titleRes);
        outState.putBoolean("added_sub_fragment", inSubFragment);
        if (settingsFragment != null) {
            getFragmentManager().putFragment(outState, "settings_fragment", settingsFragment);
        }
    }

    @Override
    public void recreate() {
        if (settingsFragment != null) {
            Log.d("Settings", "remove settings fragment");
        }
        super.recreate();
    }

    /**
     * Besides the window title, this records titleRes for saving and writes to the custom title
     * view. It needs titleView, so it can only be called after onCreate has looked that view up.
     */
    @Override
    public void setTitle(int titleId) {
        super.setTitle(titleId);

        titleRes = titleId;
        titleView.setText(titleRes);
    }

    /**
     * About page. It shows the version line, opens a dialog of bundled-library links, forwards the
     * crash-log switch to CrashHandler, and toggles skin support through a hidden five-tap gesture
     * on the version row.
     */
    public static class AboutFragment extends PreferenceFragment {

        private Preference versionPref;
        private Preference licencesPref;
        private Preference crashLogPref;

        /**
         * Uptimes of the last five version-row taps, oldest at index 0. All slots start at 0 and
         * are zeroed again after each trigger, so a new trigger needs five fresh taps.
         */
        private final long[] clickTimes = new long[5];

        public static AboutFragment newInstance() {
            AboutFragment fragment = new AboutFragment();
            return fragment;
        }

        /**
         * Inflates the dialog in a ContextThemeWrapper so it matches the current light or dark
         * theme. The text is an HTML list with a heading, a project link and usually a licence
         * link per library; the "project" and "licence" labels come from string resources so they
         * are localised.
         */
        private void showLibrariesDialog() {

            final boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), resId);
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.dialog_libraries, null, false);
            TextView libraries = (TextView) contentView.findViewById(R.id.tv_libraries);
            String projectCode = getActivity().getResources().getString(R.string.project_code);
            String licenseString = getActivity().getResources().getString(R.string.license);
            libraries.setText(Html.fromHtml("<h4>Android Support Libraries</h4>" +
                    projectCode + ": <a href='https://android.googlesource.com/platform/frameworks/support/'>https://android.googlesource.com/platform/frameworks/support/</a> <br/>"
                    + "<br/><h4>Android Sliding Up Panel</h4>" +
                    projectCode + ": <a href='https://github.com/umano/AndroidSlidingUpPanel'>https://github.com/umano/AndroidSlidingUpPanel</a> <br/>" +
                    licenseString + ": <a href='https://github.com/umano/AndroidSlidingUpPanel/blob/master/LICENSE.txt'>https://github.com/umano/AndroidSlidingUpPanel/blob/master/LICENSE.txt</a> <br/>"
                    + "<br/><h4>Android Tree View</h4>" +
                    projectCode + ": <a href='https://github.com/bmelnychuk/AndroidTreeView'>https://github.com/bmelnychuk/AndroidTreeView</a> <br/>" +
                    licenseString + ": <a href='https://github.com/bmelnychuk/AndroidTreeView/blob/master/LICENSE'>https://github.com/bmelnychuk/AndroidTreeView/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>Android Ui</h4>" +
                    projectCode + ": <a href='https://github.com/markushi/android-ui'>https://github.com/markushi/android-ui</a> <br/>" +
                    licenseString + ": <a href='https://github.com/markushi/android-ui/blob/master/LICENSE'>https://github.com/markushi/android-ui/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>AOSP Music</h4>" +
                    projectCode + ": <a href='https://android.googlesource.com/platform/packages/apps/Music/'>https://android.googlesource.com/platform/packages/apps/Music/</a> <br/>" +
                    licenseString + ": <a href='https://android.googlesource.com/platform/packages/apps/Music/+/android-7.0.0_r14/NOTICE'>https://android.googlesource.com/platform/packages/apps/Music/+/android-7.0.0_r14/NOTICE</a> <br/>"
                    + "<br/><h4>Cropiwa</h4>" +
                    projectCode + ": <a href='https://github.com/steelkiwi/cropiwa'>https://github.com/steelkiwi/cropiwa</a> <br/>" +
                    licenseString + ": <a href='https://github.com/steelkiwi/cropiwa/blob/master/README.md'>https://github.com/steelkiwi/cropiwa/blob/master/README.md</a> <br/>"
                    + "<br/><h4>Chromium</h4>" +
                    projectCode + ": <a href='https://github.com/chromium/chromium'>https://github.com/chromium/chromium</a> <br/>" +
                    licenseString + ": <a href='https://github.com/chromium/chromium/blob/master/LICENSE'>https://github.com/chromium/chromium/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>Drag-sort-listview</h4>" +
                    projectCode + ":<a href='https://github.com/bauerca/drag-sort-listview'>https://github.com/bauerca/drag-sort-listview</a> <br/>" +
                    licenseString + ": <a href='https://github.com/bauerca/drag-sort-listview/blob/master/README.md'>https://github.com/bauerca/drag-sort-listview/blob/master/README.md</a> <br/>"
                    + "<br/><h4>EventBus</h4>" +
                    projectCode + ":<a href='https://github.com/greenrobot/EventBus'>https://github.com/greenrobot/EventBus</a> <br/>" +
                    licenseString + ": <a href='https://github.com/greenrobot/EventBus/blob/master/LICENSE'>https://github.com/greenrobot/EventBus/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>FFmpeg</h4>" +
                    projectCode + ":<a href='https://github.com/FFmpeg/FFmpeg'>https://github.com/FFmpeg/FFmpeg</a> <br/>" +
                    licenseString + ": <a href='https://github.com/FFmpeg/FFmpeg/blob/master/COPYING.LGPLv2.1'>https://github.com/FFmpeg/FFmpeg/blob/master/COPYING.LGPLv2.1</a> <br/>"
                    + "<br/><h4>Glide</h4>" +
                    projectCode + ": <a href='https://github.com/bumptech/glide'>https://github.com/bumptech/glide</a> <br/>" +
                    licenseString + ": <a href='https://github.com/bumptech/glide/blob/master/LICENSE'>https://github.com/bumptech/glide/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>Gogglesmm</h4>" +
                    projectCode + ": <a href='https://github.com/gogglesmm/gogglesmm'>https://github.com/gogglesmm/gogglesmm</a> <br/>" +
                    licenseString + ": <a href='https://github.com/gogglesmm/gogglesmm/blob/master/COPYING'>https://github.com/gogglesmm/gogglesmm/blob/master/COPYING</a> <br/>"
                    + "<br/><h4>Kissfft</h4>" +
                    projectCode + ": <a href='https://github.com/bazaar-projects/kissfft'>https://github.com/bazaar-projects/kissfft</a> <br/>" +
                    licenseString + ": <a href='https://github.com/bazaar-projects/kissfft/blob/master/LICENSES/BSD-3-Clause'>https://github.com/bazaar-projects/kissfft/blob/master/LICENSES/BSD-3-Clause</a> <br/>"
                    + "<br/><h4>LeakCanary</h4>" +
                    projectCode + ": <a href='https://github.com/square/leakcanary'>https://github.com/square/leakcanary</a> <br/>" +
                    licenseString + ": <a href='https://github.com/square/leakcanary/blob/master/LICENSE.txt'>https://github.com/square/leakcanary/blob/master/LICENSE.txt</a> <br/>"
                    + "<br/><h4>Material Date Time Picker</h4>" +
                    projectCode + ": <a href='https://github.com/wdullaer/MaterialDateTimePicker'>https://github.com/wdullaer/MaterialDateTimePicker</a> <br/>" +
                    licenseString + ": <a href='https://github.com/wdullaer/MaterialDateTimePicker/blob/master/LICENSE'>https://github.com/wdullaer/MaterialDateTimePicker/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>Media Notification</h4>" +
                    projectCode + ": <a href='https://github.com/TheAndroidMaster/MediaNotification'>https://github.com/TheAndroidMaster/MediaNotification</a> <br/>" +
                    licenseString + ": <a href='https://github.com/TheAndroidMaster/MediaNotification/blob/master/LICENSE'>https://github.com/TheAndroidMaster/MediaNotification/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>RxAndroid</h4>" +
                    projectCode + ": <a href='https://github.com/ReactiveX/RxAndroid'>https://github.com/ReactiveX/RxAndroid</a> <br/>" +
                    licenseString + ": <a href='https://github.com/ReactiveX/RxAndroid/blob/1.x/LICENSE'>https://github.com/ReactiveX/RxAndroid/blob/1.x/LICENSE</a> <br/>"
                    + "<br/><h4>RxJava</h4>" +
                    projectCode + ": <a href='https://github.com/ReactiveX/RxJava'>https://github.com/ReactiveX/RxJava</a> <br/>" +
                    licenseString + ": <a href='https://github.com/ReactiveX/RxJava/blob/1.x/LICENSE'>https://github.com/ReactiveX/RxJava/blob/1.x/LICENSE</a> <br/>"
                    + "<br/><h4>SOX Resampler</h4>" +
                    projectCode + ": <a href='https://sourceforge.net/projects/soxr/'>https://sourceforge.net/projects/soxr/</a> <br/>" +
                    licenseString + ": <a href='https://sourceforge.net/p/soxr/code/ci/master/tree/LICENCE'>https://sourceforge.net/p/soxr/code/ci/master/tree/LICENCE</a> <br/>"
                    + "<br/><h4>Taglib</h4>" +
                    projectCode + ": <a href='https://github.com/taglib/taglib'>https://github.com/taglib/taglib</a> <br/>" +
                    licenseString + ": <a href='https://github.com/taglib/taglib/blob/master/COPYING.LGPL'>https://github.com/taglib/taglib/blob/master/COPYING.LGPL</a> <br/>"
                    + "<br/><h4>Text Drawable</h4>" +
                    projectCode + ": <a href='https://github.com/amulyakhare/TextDrawable'>https://github.com/amulyakhare/TextDrawable</a> <br/>" +
                    licenseString + ": <a href='https://github.com/amulyakhare/TextDrawable/blob/master/LICENSE'>https://github.com/amulyakhare/TextDrawable/blob/master/LICENSE</a> <br/>"
                    + "<br/><h4>X2C</h4>" +
                    projectCode + ": <a href='https://github.com/iReaderAndroid/X2C'>https://github.com/iReaderAndroid/X2C</a> <br/>" +
                    licenseString + ": <a href='https://github.com/iReaderAndroid/X2C/blob/master/README.md'>https://github.com/iReaderAndroid/X2C/blob/master/README.md</a> <br/>"
            ));
            // Without LinkMovementMethod the anchors produced by Html.fromHtml are drawn but do
            // not react to taps.
            libraries.setMovementMethod(LinkMovementMethod.getInstance());
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setView(contentView).create();
            DialogUtils.applyDialogBackground(dialog, nightEnabled);
            dialog.show();
        }

        /**
         * Moves every entry one slot toward index 0 and drops the oldest; the last slot keeps its
         * old value until the caller overwrites it. Example: [1,2,3,4,5] becomes [2,3,4,5,5].
         */
        void shiftClickTimes() {
            System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_about);
            versionPref = findPreference(getResources().getString(R.string.key_version));
            licencesPref = findPreference(getResources().getString(R.string.key_licences));
            crashLogPref = findPreference(getResources().getString(R.string.key_display_crash_log));
            // The title joins the app name and version name. The summary reads, for example,
            // "release build 42", with the build number taken from App.
            versionPref.setTitle(getString(R.string.app_name) + " " + App.getVersionName(getActivity()));
            versionPref.setSummary((App.isDebugBuild(getActivity()) ? "debug" : "release") + " build " + App.getBuildNumber(getActivity()));

            versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // five clicks within one second toggle skin support
                    shiftClickTimes();
                    clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();
                    // After the shift and the new write, index 0 holds the tap from four taps ago.
                    // If it lies within 1000 ms of now, all five taps fell inside one second.
                    // Example: taps at 100, 300, 500, 700 and 900 ms with now at 900 give 100 >=
                    // -100, so the gesture fires.
                    if (clickTimes[0] >= SystemClock.uptimeMillis() - 1000) {
                        Log.d("settings", "clicked");
                        for (int i = 0; i < clickTimes.length; i++) {
                            clickTimes[i] = 0;
                        }

                        final boolean skinEnabled = AppSettings.isSkinEnabled(getActivity());
                        // The toast symbol depends on the state being left, read before the
                        // background task flips it.
                        Toast.makeText(getActivity(), skinEnabled ? "\u2716" : "\u2714", Toast.LENGTH_SHORT).show();
                        // Runs off the main thread. The setting is flipped first. When enabling, a
                        // saved non-empty package is loaded only if no skin resources are active;
                        // when disabling, the active skin is unloaded by passing null. Only a real
                        // change waits 100 ms and posts event 8, which SettingsActivity answers
                        // with recreate(); otherwise nothing is posted.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                AppSettings.setSkinEnabled(getActivity(), !skinEnabled);
                                AppResourcesLoader loader = AppResourcesLoader.getInstance();
                                boolean shouldRecreate = false;
                                if (!skinEnabled) {
                                    String skinEnabed = AppSettings.getSkinPackageName(getActivity());
                                    if (!TextUtils.isEmpty(skinEnabed) && loader.getSkinResources() == null) {
                                        shouldRecreate = true;
                                        loader.setSkinPackage(getActivity(), skinEnabed);
                                    }
                                } else {
                                    if (loader.getSkinResources() != null) {
                                        shouldRecreate = true;
                                        loader.setSkinPackage(getActivity(), null);
                                    }
                                }
                                if (shouldRecreate) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    final EventBus eventBus = EventBus.getDefault();
                                    eventBus.post(new MessageEvent(8));
                                }
                            }
                        });


                    }
                    // Returning true marks the tap as handled, whether or not the gesture fired.
                    return true;
                }
            });
            licencesPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showLibrariesDialog();
                    return true;
                }
            });
            // The switch delivers its new value as a Boolean, which is handed straight to
            // CrashHandler. Returning true lets the preference store that value.
            crashLogPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    CrashHandler.getInstance().setEnabled((Boolean) newValue);
                    return true;
                }
            });
        }

        /**
         * Clears only the licences listener; the other two listeners stay attached to their
         * preferences.
         */
        @Override
        public void onDestroy() {
            licencesPref.setOnPreferenceClickListener(null);
            super.onDestroy();
        }
    }


    public static class FaqFragment extends PreferenceFragment {

        /**
         * Static, so one FaqFragment object is created on first use and then reused by every
         * showFaqSettings call.
         */
        private static FaqFragment instance;

        public static FaqFragment getInstance() {
            if (instance == null) {
                instance = new FaqFragment();
            }
            return instance;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_faq);
        }
    }

    public static class LabFragment extends PreferenceFragment {

        public static LabFragment newInstance() {
            LabFragment fragment = new LabFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_lab);
            // The advanced-audio-options entry is taken off this screen, so it cannot be toggled
            // here. AudioFragment still reads AppSettings.isAdvancedAudioOptionsEnabled to decide
            // whether to keep its resampler category.
            getPreferenceScreen().removePreference(findPreference(getString(R.string.key_advanced_audio_options_enabled)));
            DisplayUtils.isLollipop();
        }
    }

    /**
     * Notification page with two preferences. The style list drives its own summary and the
     * enabled state of the reverse-title-colour switch, and both values are forwarded to
     * AudioPlaybackController.
     */
    public static class NotificationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private StyleableListPreference styleList;
        private Preference reverseTitleColorPref;

        public static NotificationFragment newInstance() {
            NotificationFragment fragment = new NotificationFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_notificatoin);
            styleList = (StyleableListPreference) findPreference(getResources().getString(R.string.key_notification_style));
            reverseTitleColorPref =  findPreference(getResources().getString(R.string.key_reverse_notification_title_color));
            styleList.setOnPreferenceChangeListener(this);
            reverseTitleColorPref.setOnPreferenceChangeListener(this);

            final SettingsActivity setting = (SettingsActivity) getActivity();
            ThemeTintManager manager = setting.themeManager;
            boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            // The list's dialog follows the current light or dark theme through a theme id and a
            // dark flag on StyleableListPreference.
            styleList.setDialogTheme(resId);
            styleList.setDialogDark(nightEnabled);

            // The stored style from AppSettings doubles as an index into notification_styles. It
            // is written into the list only when the list has no value yet, then used for the
            // summary; the reverse-title switch stays enabled only for index 2.
            int style = AppSettings.getNotificationStyle(getActivity());
            if (styleList.getValue() == null) {
                styleList.setValueIndex(style);
            }
            styleList.setSummary(getResources().getStringArray(R.array.notification_styles)[style]);
            if (style != 2) {
                reverseTitleColorPref.setEnabled(false);
            }
        }

        @Override
        public void onDestroy() {
            styleList.setOnPreferenceChangeListener(null);
            reverseTitleColorPref.setOnPreferenceChangeListener(null);
            super.onDestroy();
        }

        /**
         * Branches on the key. A style value string is parsed as an index; for example "2" sets
         * the summary to notification_styles[2] and enables the reverse switch, while any other
         * index disables it. The index and the switch's Boolean are each passed to
         * AudioPlaybackController. Returning true lets the preference store the new value.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();

            if (key.equals(styleList.getKey())){
                int index = Integer.parseInt((String)newValue);
                AudioPlaybackController.setPlaybackMode(index);
                styleList.setSummary(getResources().getStringArray(R.array.notification_styles)[index]);
                if(index!=2){
                    reverseTitleColorPref.setEnabled(false);
                }else{
                    reverseTitleColorPref.setEnabled(true);
                }
            }else if(key.equals(reverseTitleColorPref.getKey())){
                AudioPlaybackController.setRepeat((boolean) newValue);
            }
            return true;
        }


    }

    /**
     * Lockscreen page. The album-art checkbox is watched with a click listener rather than a
     * change listener.
     */
    public static class LockscreenFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

        private CheckBoxPreference albumArtPref;

        public static LockscreenFragment newInstance() {
            LockscreenFragment fragment = new LockscreenFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_lockscreen);

            albumArtPref = (CheckBoxPreference) findPreference(getResources().getString(R.string.key_lockscreen_album_art));
            albumArtPref.setOnPreferenceClickListener(this);
        }

        @Override
        public void onDestroy() {
            albumArtPref.setOnPreferenceClickListener(null);
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // The checkbox has already toggled when the click listener runs, so isChecked is the
            // new state that goes to AudioPlaybackController. Returning false leaves the click to
            // the preference's default handling.
            if (key.equals(albumArtPref.getKey())) {
                AudioPlaybackController.setCrossfade(albumArtPref.isChecked());
            }
            return false;
        }
    }

    /**
     * Launch page. It shows the chosen start page as its summary and drops the whole entry when
     * the sliding-up-panel UI style is active.
     */
    public static class LaunchFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        private ListPreference launchPagePref;

        public static LaunchFragment newInstance() {
            LaunchFragment fragment = new LaunchFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_launch);
            launchPagePref = (ListPreference) findPreference(getResources().getString(R.string.key_launch_page));
            // The summary is the human-readable entry of the stored value, not the raw value
            // string.
            launchPagePref.setSummary(launchPagePref.getEntry().toString());
            launchPagePref.setOnPreferenceChangeListener(this);

            boolean isSlidingUpPanel = AppSettings.isSlidingUpPanelUiStyle(getActivity());

            if (isSlidingUpPanel) {
                launchPagePref.setEnabled(false);
                getPreferenceScreen().removePreference(launchPagePref);
            }
        }

        @Override
        public void onDestroy() {
            launchPagePref.setOnPreferenceChangeListener(null);
            super.onDestroy();
        }


        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if (key.equals(launchPagePref.getKey())) {
                // The change listener runs before the list stores the new value, so getEntry would
                // still return the old entry. Posting the update 100 ms later lets it read the new
                // one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launchPagePref.setSummary(launchPagePref.getEntry().toString());
                    }
                }, 100);
            }
            return true;
        }

    }

    /**
     * Internet page with one list, the cover-download mode. Its summary is refreshed with the same
     * delayed read as LaunchFragment.
     */
    public static class InternetFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        private StyleableListPreference downloadCoverPref;

        public static InternetFragment newInstance() {
            InternetFragment fragment = new InternetFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_internet);
            downloadCoverPref = (StyleableListPreference) findPreference(getResources().getString(R.string.key_download_cover));
            // With no stored value the list starts at index 1. The summary is then filled through
            // the delayed path as well.
            if (downloadCoverPref.getValue() == null) {
                downloadCoverPref.setValueIndex(1);
            }
            updateCoverSummary();
            final SettingsActivity setting = (SettingsActivity) getActivity();
            ThemeTintManager manager = setting.themeManager;
            boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            downloadCoverPref.setDialogTheme(resId);
            downloadCoverPref.setDialogDark(nightEnabled);
            downloadCoverPref.setOnPreferenceChangeListener(this);
        }

        /**
         * Deferred by 100 ms because onPreferenceChange fires before the list has stored the new
         * value; reading the entry later shows what was actually chosen.
         */
        private void updateCoverSummary() {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    downloadCoverPref.setSummary(downloadCoverPref.getEntry().toString());

                }
            }, 100);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if (key.equals(downloadCoverPref.getKey())) {
                updateCoverSummary();
            }
            return true;
        }
    }

    /**
     * Files page. It shows the covers folder and the sizes of custom backgrounds, lyrics cache and
     * image cache, and clears each after confirmation. Sizes are measured once in the background
     * when the page is created and kept in whole kilobytes.
     */
    public static class FilesFragment extends PreferenceFragment
            implements Preference.OnPreferenceClickListener {

        private Preference customCoversPref;
        private Preference customBgPref;
        private Preference lyricCachePref;
        private Preference imageCachePref;

        /**
         * All three sizes are written from background work and read on the main thread. Integer
         * division truncates, so 1,536,000 bytes show as 1500KB and anything under 1024 bytes
         * counts as 0, which makes the matching clear action do nothing.
         */
        private long lyricCacheSize, customBgSize, imageCacheSize;

        public static FilesFragment newInstance() {
            FilesFragment fragment = new FilesFragment();
            return fragment;
        }

        private void clearCustomBg() {
            // A zero size, which is also the value before the background measurement finishes,
            // returns without a dialog.
            if (customBgSize == 0) {
                return;
            }
            final boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), resId);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.clear)
                    .setMessage(R.string.clear_custom_bg_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Nothing changes unless deleteCustomBackgrounds reports
                                    // success. If the theme was tinted by the deleted picture, the
                                    // tint, bitmap and setting are all reset and the activity is
                                    // recreated on the UI thread so the window loses that
                                    // background; otherwise only the shown size is zeroed.
                                    if (MediaUtils.deleteCustomBackgrounds(getActivity())) {
                                        final SettingsActivity settingsActivity = (SettingsActivity) getActivity();
                                        if (settingsActivity.themeManager.isTinted()) {
                                            settingsActivity.themeManager.setTinted(false);
                                            settingsActivity.themeManager.recycleBitmap();
                                            AppSettings.setCustomBg(getActivity(), false);
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getActivity().recreate();
                                                }
                                            });

                                        } else {
                                            customBgSize = 0;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    customBgPref.setSummary(customBgSize + "KB");
                                                }
                                            });
                                        }
                                    }
                                }
                            });
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
            DialogUtils.applyDialogBackground(dialog, nightEnabled);
            dialog.show();
        }

        private void clearLyricCache() {
            if (lyricCacheSize == 0) {
                return;
            }
            final boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), resId);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.clear)
                    .setMessage(R.string.clear_lyric_cache_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The row is disabled and shows the clearing text while the deletion
                            // runs, which blocks a second tap. The UI-thread callback re-enables
                            // it and shows 0KB without checking the deletion's outcome.
                            lyricCachePref.setSummary(R.string.clearing);
                            lyricCachePref.setEnabled(false);

                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    MediaUtils.deleteLyricsCache(getActivity());
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lyricCachePref.setEnabled(true);
                                            lyricCacheSize = 0;
                                            lyricCachePref.setSummary("0KB");
                                        }
                                    });
                                }
                            });
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
            DialogUtils.applyDialogBackground(dialog, nightEnabled);
            dialog.show();
        }

        private void clearImageCache() {
            if (imageCacheSize == 0) {
                return;
            }
            final boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), resId);
            AlertDialog dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.clear)
                    .setMessage(R.string.clear_image_cache_msg)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Same pattern as the lyrics cache: the row is disabled during
                            // background deletion, then re-enabled with a size of 0KB on the UI
                            // thread.
                            imageCachePref.setSummary(R.string.clearing);
                            imageCachePref.setEnabled(false);

                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    MediaUtils.clearImageCache(getActivity());
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageCachePref.setEnabled(true);
                                            imageCacheSize = 0;
                                            imageCachePref.setSummary("0KB");
                                        }
                                    });
                                }
                            });
                        }
                    }).setNegativeButton(android.R.string.cancel, null).create();
            DialogUtils.applyDialogBackground(dialog, nightEnabled);
            dialog.show();
        }

        /**
         * Listeners are attached before measuring, so a tap before the sizes arrive finds a size
         * of 0 and is ignored. The handler is bound to the main looper because the measuring code
         * runs on an AsyncTask thread.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_files);
            customCoversPref = findPreference(getActivity().getResources().getString(R.string.key_custom_covers));
            customBgPref = findPreference(getActivity().getResources().getString(R.string.key_custom_bg_files));
            lyricCachePref = findPreference(getActivity().getResources().getString(R.string.key_lyric_cache));
            imageCachePref = findPreference(getActivity().getResources().getString(R.string.key_image_cache));
            customCoversPref.setSummary(MediaUtils.getCoversDirectory(getActivity()).getAbsolutePath());
            customBgPref.setOnPreferenceClickListener(this);
            lyricCachePref.setOnPreferenceClickListener(this);
            imageCachePref.setOnPreferenceClickListener(this);
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    // The fragment may already be detached when the task starts. The activity is
                    // then captured once so the later calls share the same context.
                    if (activity == null) {
                        return;
                    }
                    File f = MediaUtils.getOriginalBgFile(activity);
                    // The background size is the sum of two files from MediaUtils, each counted
                    // only if it exists. For example, 300,000 and 212,000 bytes give 512,000
                    // bytes, which becomes 500KB.
                    long size = 0;
                    if (f.exists()) {
                        size += f.length();
                    }
                    f = MediaUtils.getCustomBgFile(activity);
                    if (f.exists()) {
                        size += f.length();
                    }
                    customBgSize = size / 1024;
                    // Each size is posted as soon as it is computed, so the three summaries fill
                    // in one by one rather than all at the end.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            customBgPref.setSummary(customBgSize + "KB");
                        }
                    });


                    lyricCacheSize = MediaUtils.getLyricsCacheSize(activity) / 1024;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            lyricCachePref.setSummary(lyricCacheSize + "KB");
                        }
                    });

                    imageCacheSize = MediaUtils.getImageCacheSize(activity) / 1024;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageCachePref.setSummary(imageCacheSize + "KB");
                        }
                    });
                }
            });


        }

        /**
         * Only the custom-background row's listener is cleared here; the two cache rows keep
         * theirs.
         */
        @Override
        public void onDestroy() {
            customBgPref.setOnPreferenceClickListener(null);
            super.onDestroy();
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            // Keys are compared with equals, so each tap leads to at most one of the three clear
            // actions, and any other key is only marked handled.
            if (key.equals(customBgPref.getKey())) {
                clearCustomBg();
            } else if (key.equals(lyricCachePref.getKey())) {
                clearLyricCache();
            } else if (key.equals(imageCachePref.getKey())) {
                clearImageCache();
            }
            return true;
        }
    }

    /**
     * Library page. It shows library statistics, starts scans, lets the user pick scan folders in
     * a tree dialog, and sets the short-track threshold. It listens on EventBus for the end of a
     * scan to re-enable the scan row and refresh the statistics.
     */
    public static class LibraryFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {

        private LibraryInfoPreference infoPref;
        private Preference scanPref;
        private Preference musicFoldersPref;
        private StyleableListPreference ignoreShortPref;
        /**
         * The threshold value last acted on, taken at creation and updated on each change. A
         * rescan is scheduled only when a new value differs from it.
         */
        private String lastIgnoredValue;
        private LibraryScanner libraryScanner;
        /**
         * Accepts only directories whose names do not start with a dot, so hidden folders never
         * appear in the tree and never count as sub-folders.
         */
        private FileFilter folderFilter = new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && !file.getName().startsWith(".");
            }
        };

        public static LibraryFragment newInstance() {
            LibraryFragment fragment = new LibraryFragment();
            return fragment;
        }

        /**
         * Collects paths depth-first. A node accepted by isSelected() contributes its own value and its
         * subtree is not visited; any other node is searched through its children. An empty result
         * means nothing was chosen.
         */
        private void collectSelectedFolders(List<String> selectedFolders, com.unnamed.b.atv.model.TreeNode node) {
            // Example: if a storage root is checked, only its path is added and its children are
            // not visited. If the root is unchecked but two of its children are checked, both
            // child paths are added.
            if (node.isSelected()) {
                selectedFolders.add(((MusicFolderNode.FolderNodeValue) node.getValue()).name);
            } else {
                List<com.unnamed.b.atv.model.TreeNode> children = node.getChildren();
                for (int i = 0; i < children.size(); i++) {
                    collectSelectedFolders(selectedFolders, children.get(i));
                }
            }
        }

        /**
         * Does nothing when write-storage permission is denied or the fragment is detached. The
         * start time is saved before scanning, so the "last scan" summary built in onCreate shows
         * when the scan began. The row stays disabled until event 52 re-enables it.
         */
        private void startScan() {
            Activity activity = getActivity();
            if (DisplayUtils.isWriteStorageDenied(getActivity())) {
                return;
            }
            if (activity == null) {
                return;
            }

            AppSettings.setLastScanTime(activity, System.currentTimeMillis());
            scanPref.setSummary(getActivity().getResources().getString(R.string.scanning));
            scanPref.setEnabled(false);
            libraryScanner.startScan(activity.getApplicationContext());
        }


        /**
         * The track count is set at once from getTracks. Albums, artists, folders and total size
         * arrive through callbacks, each checking infoPref and its result for null. Only the size
         * callback posts to the UI thread itself, and it shows the first element of its result
         * list.
         */
        private void refreshStats() {
            LibraryManager l = LibraryManager.getInstance(getActivity().getApplicationContext());
            infoPref.setTotalTracks(l.getTracks().size());

            l.getAlbums(new LibraryManager.ResultCallback<NamedItem>() {
                @Override
                public void onResult(List<NamedItem> result) {
                    if (infoPref != null && result != null) {
                        infoPref.setTotalAlbums(result.size());
                    }
                }
            });

            l.getArtists(new LibraryManager.ResultCallback<NameSortItem>() {
                @Override
                public void onResult(List<NameSortItem> result) {
                    if (infoPref != null && result != null) {
                        infoPref.setTotalArtists(result.size());
                    }
                }
            });

            l.getFolders(new LibraryManager.ResultCallback<PathEntry>() {
                @Override
                public void onResult(List<PathEntry> result) {
                    if (infoPref != null && result != null) {
                        infoPref.setTotalFolders(result.size());
                    }
                }
            });

            l.getTotalSize(new LibraryManager.ResultCallback<Long>() {
                @Override
                public void onResult(final List<Long> values) {
                    if (getActivity() != null && values != null) {
                        if (infoPref == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                infoPref.setStorageSize(values.get(0));

                            }
                        });
                    }
                }
            });
        }

        /**
         * The dialog opens non-cancelable, with hidden buttons and a progress bar. The folder tree
         * is built on an RxJava io thread and attached on the main thread, which then restores
         * cancel, title and buttons. The positive button saves the chosen folders and starts a
         * scan.
         */
        private void showFolderDialog() {
            if (getActivity() == null) {
                return;
            }
            final boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            final com.unnamed.b.atv.model.TreeNode root = com.unnamed.b.atv.model.TreeNode.root();

            ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), resId);
            LayoutInflater inflater = LayoutInflater.from(context);
            final View contentView = inflater.inflate(R.layout.dialog_music_folders, null, false);
            final ProgressBar progressBar = (ProgressBar) contentView.findViewById(R.id.progressbar_music_folder_loading);
            final AlertDialog dialog = new AlertDialog.Builder(context).setView(contentView)
                    .setCancelable(false).setTitle(
                            R.string.loading_folders).setPositiveButton(R.string.select_folders, null)
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            DialogUtils.applyDialogBackground(dialog, nightEnabled);

            // The positive button's listener is replaced once the dialog is showing. A button
            // listener set this way does not dismiss the dialog, so an empty selection can keep it
            // open with a warning.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            AsyncTask.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // Folder collection runs in the background. An empty result
                                    // only shows a toast, while a non-empty one is saved as the
                                    // scan folders, the dialog is dismissed, and a scan starts on
                                    // the UI thread.
                                    List<String> selectedFolders = new ArrayList<>();
                                    collectSelectedFolders(selectedFolders, root);
                                    if (selectedFolders.size() == 0) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(getActivity(), R.string.select_none_folder_warning, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    } else {
                                        for (String s : selectedFolders) {
                                            Log.d(getTag(), s);
                                        }
                                        AppSettings.setScanFolders(getActivity(), selectedFolders);
                                        dialog.dismiss();
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                startScan();
                                            }
                                        });
                                    }
                                }
                            });

                        }
                    });
                }
            });

            dialog.show();
            // The buttons can only be looked up after show(). They are hidden so nothing can be
            // confirmed or cancelled before the tree exists.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.GONE);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.GONE);

            // build the folder tree in the background, then show it in the dialog
            Observable.create(new Observable.OnSubscribe<AndroidTreeView>() {
                @Override
                public void call(rx.Subscriber<? super AndroidTreeView> subscriber) {
                    long t = System.currentTimeMillis();
                    // Each storage root with at least one visible sub-folder becomes a top-level
                    // node. Roots that cannot be listed or have no visible sub-folders are
                    // skipped.
                    final String[] storageDirectories = StoragePaths.getStorageDirectories(getActivity());
                    final Set<String> selectedFolders = AppSettings.getScanFolders(getActivity());
                    for (String dir : storageDirectories) {
                        Log.d("Settings", "sd path:" + dir);
                        File file = new File(dir);
                        File[] children = file.listFiles(folderFilter);
                        if (children == null || children.length == 0) {
                            continue;
                        }
                        // Sorts by upper-cased name, which ignores case. For example, "music",
                        // "Audio" and "Podcasts" become Audio, music, Podcasts.
                        Arrays.sort(children, new Comparator() {

                            @Override
                            public int compare(Object obj1, Object obj2) {
                                File file1 = (File) obj1;
                                File file2 = (File) obj2;
                                return compareFiles(file1, file2);
                            }

                            public int compareFiles(File file1, File file2) {
                                return file1.getName().toUpperCase().compareTo(file2.getName().toUpperCase());
                            }
                        });

                        // For a root node, both the path and the display name are the absolute
                        // path. It is checked when no scan folders are saved yet, whether that set
                        // is null or empty, so a first visit starts with everything selected, or
                        // when its own path is saved.
                        com.unnamed.b.atv.model.TreeNode sdNode = new com.unnamed.b.atv.model.TreeNode(new MusicFolderNode.FolderNodeValue(file.getAbsolutePath(), file.getAbsolutePath(), true)).setViewHolder(new MusicFolderNode(getActivity(), nightEnabled));
                        sdNode.setSelected(selectedFolders == null || selectedFolders.size() == 0 || selectedFolders.contains(file.getAbsolutePath()));
                        for (File child : children) {
                            File[] allChildren = child.listFiles(folderFilter);
                            // Only one level below each root is built now. Each child records
                            // whether it has visible sub-folders so a click can load them later. A
                            // child is checked if its root is checked, if nothing is saved, or if
                            // its own path is saved.
                            com.unnamed.b.atv.model.TreeNode childNode = new com.unnamed.b.atv.model.TreeNode(new MusicFolderNode.FolderNodeValue(child.getAbsolutePath(), child.getName(), allChildren != null && allChildren.length > 0)).setViewHolder(new MusicFolderNode(getActivity(), nightEnabled));
                            childNode.setSelected(sdNode.isSelected() || selectedFolders == null || selectedFolders.size() == 0 || selectedFolders.contains(child.getAbsolutePath()));
                            sdNode.addChild(childNode);
                        }
                        root.addChild(sdNode);
                    }


                    // Auto toggle is off because the click listener below decides between loading
                    // and toggling. Selection mode gives nodes the selected state that
                    // collectSelectedFolders reads.
                    final AndroidTreeView treeView =
                            new AndroidTreeView(getActivity(), root);
                    treeView.setDefaultAnimation(false);
                    treeView.setUseAutoToggle(false);
                    treeView.setSelectionModeEnabled(true);

                    // The storage roots are expanded on the UI thread, so their first level shows
                    // without a tap.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (com.unnamed.b.atv.model.TreeNode n : root.getChildren()) {
                                treeView.expandNode(n);
                            }
                        }
                    });

                    treeView.setDefaultNodeClickListener(new com.unnamed.b.atv.model.TreeNode.TreeNodeClickListener() {
                        @Override
                        public void onClick(final com.unnamed.b.atv.model.TreeNode node, Object value) {
                            Log.d("Settings", "setDefaultNodeClickListener");
                            final MusicFolderNode.FolderNodeValue folderValue = (MusicFolderNode.FolderNodeValue) value;
                            // sub folders are loaded lazily on the first click
                            if (folderValue.hasSubFolders && node.size() == 0) {
                                final Handler handler = new Handler(Looper.getMainLooper());
                                AsyncTask.execute(new Runnable() {
                                    @Override
                                    public void run() {


                                        File folder = new File(folderValue.name);
                                        if (folder.exists()) {
                                            // The listing and node creation run in the background,
                                            // and the new nodes are shown by expanding the node on
                                            // the main looper. Each new node records whether it
                                            // has visible sub-folders so the lazy load can repeat
                                            // one level deeper.
                                            File[] children = folder.listFiles(folderFilter);
                                            com.unnamed.b.atv.model.TreeNode childNode;
                                            // Each new child starts checked if its parent passes
                                            // isSelected(); otherwise it is checked only when its path is
                                            // in the saved set.
                                            for (File child : children) {
                                                File[] allChild = child.listFiles(folderFilter);
                                                childNode = new com.unnamed.b.atv.model.TreeNode(new MusicFolderNode.FolderNodeValue(child.getAbsolutePath(), child.getName(), allChild != null && allChild.length > 0)).setViewHolder(new MusicFolderNode(getActivity(), nightEnabled));
                                                if (node.isSelected()) {
                                                    childNode.setSelected(true);
                                                } else if (selectedFolders != null) {
                                                    childNode.setSelected(selectedFolders.contains(child.getAbsolutePath()));
                                                }
                                                node.addChild(childNode);
                                            }
                                        }
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                treeView.expandNode(node);
                                                Log.d(getTag(), "expandNode()" + node.isSelected() + folderValue.path + String.valueOf(node));
                                            }
                                        });
                                    }
                                });
                            } else {
                                treeView.toggleNode(node);
                            }
                        }
                    });

                    treeView.setDefaultNodeLongClickListener(new com.unnamed.b.atv.model.TreeNode.TreeNodeLongClickListener() {
                        @Override
                        public boolean onLongClick(com.unnamed.b.atv.model.TreeNode node, Object value) {
                            // Returning false leaves long presses unconsumed, so they get no
                            // special handling here.
                            return false;
                        }
                    });
                    // keep the loading indicator visible for at least 500 ms
                    t = System.currentTimeMillis() - t;
                    // Example: if building the tree took 120 ms, the thread sleeps another 380 ms.
                    // Builds of 500 ms or longer continue at once.
                    if (t < 500) {
                        SystemClock.sleep(500 - t);
                    }
                    // Emits the finished tree once and completes. subscribeOn and observeOn move
                    // delivery of that single value to the main thread.
                    subscriber.onNext(treeView);
                    subscriber.onCompleted();
                }
            })
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<AndroidTreeView>() {
                        @Override
                        public void call(AndroidTreeView treeView) {
                            // The tree is added together with a spacer as tall as the screen, so
                            // the first layout gives the dialog its full height. On each layout
                            // change the content height is pinned to its current value and the
                            // spacer removed, which keeps the dialog's size as nodes expand or
                            // collapse.
                            try {
                                ((ViewGroup) contentView).addView(treeView.getView());
                                final View spacingView = new View(context);
                                spacingView.setLayoutParams(new ViewGroup.LayoutParams(0,
                                        context.getResources().getDisplayMetrics().heightPixels));
                                ((ViewGroup) contentView).addView(spacingView);
                                contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                                    @Override
                                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                                        contentView.getLayoutParams().height = contentView.getHeight();
                                        ((ViewGroup) contentView).removeView(spacingView);
                                        contentView.requestLayout();
                                    }
                                });
                            } catch (Exception e) {
                                Log.e(getTag(), e.getMessage());
                            }
                            // Runs after both a successful attach and a caught exception, so the
                            // dialog always becomes usable and can be cancelled.
                            progressBar.setVisibility(View.GONE);
                            dialog.setCancelable(true);
                            dialog.setTitle(R.string.folders_selection);
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
                        }
                    });
        }

        private void resetState() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_library);
            libraryScanner = LibraryScanner.getInstance();
            infoPref = (LibraryInfoPreference) findPreference(getResources().getString(R.string.k_lib_info));
            scanPref = findPreference(getResources().getString(R.string.key_scan_audios));
            musicFoldersPref = findPreference(getResources().getString(R.string.key_music_folders));
            ignoreShortPref = (StyleableListPreference) findPreference(getResources().getString(R.string.key_ignore_short_tracks));
            // Registered here and unregistered in onDestroyView, so scan-finished events are
            // received while this page's view exists.
            EventBus.getDefault().register(this);

            final SettingsActivity setting = (SettingsActivity) getActivity();
            ThemeTintManager manager = setting.themeManager;
            boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            // The threshold list's dialog follows the current light or dark theme.
            ignoreShortPref.setDialogTheme(resId);
            ignoreShortPref.setDialogDark(nightEnabled);

            lastIgnoredValue = ignoreShortPref.getValue();

            // "0" shows the don't-ignore text. Any other value is put into the seconds template;
            // for example "30" fills _less_than_seconds with 30.
            ignoreShortPref.setSummary(!"0".equals(ignoreShortPref.getValue()) ?
                    String.format(getResources().getString(R.string._less_than_seconds), ignoreShortPref.getValue()) :
                    getResources().getString(R.string.dont_ignore));
            // A scan already running, perhaps started earlier from this page, keeps the row
            // disabled. Otherwise the last scan time is shown as yyyy-MM-dd HH:mm:ss in the
            // default locale, and -1, meaning no saved time, shows the scan-now text.
            if (libraryScanner.isScanning()) {
                scanPref.setSummary(R.string.scanning);
                scanPref.setEnabled(false);
            } else {
                long lastScan = AppSettings.getLastScanTime(getActivity());
                if (lastScan != -1){
                    Date date = new Date(lastScan);
                    final SimpleDateFormat formatter = new SimpleDateFormat(
                            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    scanPref.setSummary(getActivity().getResources().getString(R.string.last_scan) + ": " + formatter.format(date));
                }else{
                    scanPref.setSummary(getActivity().getResources().getString(R.string.scan_now));
                }

            }

            scanPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startScan();
                    return true;
                }
            });
            musicFoldersPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Write-storage permission is checked before building the tree, because the
                    // dialog lists storage folders. A denied permission makes the tap do nothing.
                    if (!DisplayUtils.isWriteStorageDenied(getActivity())) {
                        showFolderDialog();
                    }
                    return true;
                }
            });

            ignoreShortPref.setOnPreferenceChangeListener(this);
            refreshStats();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * This undoes what onCreate set up, but at view teardown. After it runs, libraryScanner
         * and folderFilter are null, so the scan and folder code must not run again for this
         * instance.
         */
        @Override
        public void onDestroyView() {
            super.onDestroyView();
            EventBus.getDefault().unregister(this);
            ignoreShortPref.setOnPreferenceChangeListener(null);
            musicFoldersPref.setOnPreferenceClickListener(null);
            libraryScanner = null;
            folderFilter = null;
            Log.d("fragment", "onDestroView()");
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMessageEvent(MessageEvent event) {
            switch (event.getType()) {
                case 52:
                    // library scan finished
                    scanPref.setSummary(R.string.scan_finished);
                    // Re-enables scanning and reloads every count, so the statistics reflect the
                    // finished scan.
                    scanPref.setEnabled(true);
                    refreshStats();
                    break;
            }
        }


        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            final String key = preference.getKey();

            // The summary is updated at once from newValue with the same "0" rule as onCreate. The
            // rescan is posted 200 ms later, after the listener has returned and the list has
            // stored the value. Example: "0" to "30" rescans; choosing "30" again does not.
            if (key.equals(ignoreShortPref.getKey())) {
                ignoreShortPref.setSummary(!"0".equals(newValue.toString()) ?
                        String.format(getResources().getString(R.string._less_than_seconds), newValue.toString()) :
                        getResources().getString(R.string.dont_ignore));
                if (!newValue.toString().equals(lastIgnoredValue)) {
                    lastIgnoredValue = newValue.toString();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                            resetState();
                        }
                    }, 200);
                }
            }
            return true;
        }


    }

    /**
     * Audio page. It covers decoding mode, output bit depth, and a resampler category with
     * resampler, dither and cutoff ratio. Changes update summaries and enabled states and are
     * forwarded to AudioPlaybackController.
     */
    public static class AudioFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {


        private PreferenceCategory resamplerCategory;
        private SummaryListPreference decodingModePref;
        private SummaryListPreference bitDepthPref;
        private SummaryListPreference resamplerPref;
        private StyleableListPreference ditherPref;
        private SeekBarPreference cutoffPref;
        /**
         * Formats ratios with two decimals. The cutoff is stored as an integer percentage, so 97
         * is shown as "0.97".
         */
        private DecimalFormat ratioFormat = new DecimalFormat("0.00");

        public static AudioFragment newInstance() {
            AudioFragment fragment = new AudioFragment();
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences_audio);

            this.resamplerCategory = (PreferenceCategory)
                    findPreference(getActivity().getResources().getString(R.string.key_category_resampler));
            this.decodingModePref = (SummaryListPreference)
                    findPreference(getActivity().getResources().getString(R.string.key_decoding_mode));
            this.bitDepthPref = (SummaryListPreference)
                    findPreference(getActivity().getResources().getString(R.string.key_output_bit_depth));
            this.resamplerPref = (SummaryListPreference)
                    findPreference(getActivity().getResources().getString(R.string.key_resampler));
            this.ditherPref = (StyleableListPreference)
                    findPreference(getActivity().getResources().getString(R.string.key_resampler_dither));
            this.cutoffPref = (SeekBarPreference)
                    findPreference(getActivity().getResources().getString(R.string.key_resampler_cutoff));

            final SettingsActivity setting = (SettingsActivity) getActivity();
            ThemeTintManager manager = setting.themeManager;
            boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
            int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            this.decodingModePref.setDialogTheme(resId);
            this.bitDepthPref.setDialogTheme(resId);
            this.resamplerPref.setDialogTheme(resId);
            this.ditherPref.setDialogTheme(resId);
            this.decodingModePref.setDialogDark(nightEnabled);
            this.bitDepthPref.setDialogDark(nightEnabled);
            this.resamplerPref.setDialogDark(nightEnabled);
            this.ditherPref.setDialogDark(nightEnabled);

            // Unset lists get defaults: decoding index 1, bit depth, resampler and dither index 0.
            // The entry is also checked because getEntry returns null for a stored value that
            // matches no entry, which would break the summary call.
            if (decodingModePref.getValue() == null || decodingModePref.getEntry() == null) {
                decodingModePref.setValueIndex(1);
            }
            decodingModePref.setSummary(this.decodingModePref.getEntry().toString());
            decodingModePref.setSummaries(getActivity().getResources().getTextArray(R.array.decoding_mode_summaries));

            if (bitDepthPref.getValue() == null || bitDepthPref.getEntry() == null) {
                bitDepthPref.setValueIndex(0);
            }
            bitDepthPref.setSummary(this.bitDepthPref.getEntry().toString());
            bitDepthPref.setSummaries(getActivity().getResources().getTextArray(R.array.output_bit_depth_summaries));
            // Bit depth stays enabled only for the FFmpeg/OpenSL ES decoding value. For any other
            // mode it shows the 16-bit label and is disabled, matching what the change handler
            // does.
            if (!decodingModePref.getValue().
                    equals(getActivity().getResources().getString(R.string.decoding_ffmpeg_opensles_index))) {
                bitDepthPref.setSummary(getResources().getString(R.string.bit_depth_16));
                bitDepthPref.setEnabled(false);
            }

            if (this.resamplerPref.getValue() == null) {
                this.resamplerPref.setValueIndex(0);
            }
            this.resamplerPref.setSummary(this.resamplerPref.getEntry().toString());
            this.resamplerPref.setSummaries(getActivity().getResources().getTextArray(R.array.resampler_summaries));

            if (this.ditherPref.getValue() == null) {
                this.ditherPref.setValueIndex(0);
            }
            this.ditherPref.setSummary(this.ditherPref.getEntry().toString());
            if ("0".equals(decodingModePref.getValue())) {
                this.resamplerCategory.setEnabled(false);
            }

            int cutoffValue = cutoffPref.getValue();
            // -1 means no cutoff has been stored. The default is 97 for resampler value "0" and 91
            // otherwise, the same values the resampler hint in onPreferenceChange applies as 0.97
            // and 0.91.
            if (cutoffValue == -1) {
                if ("0".equals(resamplerPref.getValue())) {
                    cutoffValue = 97;
                } else {
                    cutoffValue = 91;
                }
            }
            cutoffPref.setValue(cutoffValue);
            this.cutoffPref.setSummary(ratioFormat.format((float) cutoffValue / 100));

            this.cutoffPref.setChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags update the summary while moving. The ratio reaches
                    // AudioPlaybackController once, on release, as progress divided by 100; for
                    // example 93 becomes 0.93.
                    if (fromUser) {
                        cutoffPref.setSummary(ratioFormat.format((float) progress / 100));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    final float value = (float) seekBar.getProgress() / 100;
                    AudioPlaybackController.setVolume(value);
                }
            });

            boolean advancedAudioOptionEnabled = AppSettings.isAdvancedAudioOptionsEnabled(getActivity());
            // Without advanced options the whole resampler category leaves the screen. The fields
            // still refer to its preferences, so later setEnabled calls on the category have no
            // visible effect.
            if (!advancedAudioOptionEnabled) {
                getPreferenceScreen().removePreference(resamplerCategory);
            }

            decodingModePref.setOnPreferenceChangeListener(this);
            bitDepthPref.setOnPreferenceChangeListener(this);
            resamplerPref.setOnPreferenceChangeListener(this);
            ditherPref.setOnPreferenceChangeListener(this);
            cutoffPref.setOnPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            decodingModePref.setOnPreferenceChangeListener(null);
            resamplerPref.setOnPreferenceChangeListener(null);
            ditherPref.setOnPreferenceChangeListener(null);
            cutoffPref.setOnPreferenceChangeListener(null);
            ratioFormat = null;
        }

        /**
         * Decoding mode has three known values. System decoding disables the resampler category
         * and bit depth. FFmpeg with OpenSL ES enables both and restores the bit-depth summary
         * from the stored 32 or 16. FFmpeg with AudioTrack enables the resampler but locks output
         * to 16-bit. An unknown value leaves the summary empty.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String summary = "";
            if (preference.getKey().equals(decodingModePref.getKey())) {
                Log.d("Settings", "onValueChanged:" + newValue);
                String value = (String) newValue;
                AudioPlaybackController.setDecodingMode(value);
                if (value.equals(getActivity().getString(R.string.decoding_system_index))) {
                    summary = getActivity().getString(R.string.system);
                    resamplerCategory.setEnabled(false);
                    if (bitDepthPref.isEnabled()) {
                        bitDepthPref.setEnabled(false);
                    }

                } else if (value.equals(getActivity().getString(R.string.decoding_ffmpeg_opensles_index))) {
                    summary = getActivity().getString(R.string.ffmpeg_opensles);
                    if (!resamplerCategory.isEnabled()) {
                        resamplerCategory.setEnabled(true);
                    }
                    if (!bitDepthPref.isEnabled()) {
                        boolean _32bit = AppSettings.getOutputBitDepth(getActivity()) == 32;
                        bitDepthPref.setSummary(getResources().getString(_32bit ? R.string.bit_depth_32 : R.string.bit_depth_16));
                        bitDepthPref.setEnabled(true);
                    }
                } else if (value.equals(getActivity().getString(R.string.decoding_ffmpeg_audiotrack_index))) {
                    summary = getActivity().getString(R.string.ffmpeg_audiotrack);
                    if (!resamplerCategory.isEnabled()) {
                        resamplerCategory.setEnabled(true);
                    }
                    if (bitDepthPref.isEnabled()) {
                        bitDepthPref.setSummary(getResources().getString(R.string.bit_depth_16));
                        bitDepthPref.setEnabled(false);
                    }
                }
                this.decodingModePref.setSummary(summary);
            } else if (preference.getKey().equals(bitDepthPref.getKey())) {
                String value = (String) newValue;
                Log.d("Settings", "bit depth:" + value);
                int bitDepth;
                // Only the 32-bit index selects 32. Any other value, including an unexpected one,
                // becomes 16.
                if (value.equals(getActivity().getString(R.string.bit_depth_32_index))) {
                    summary = getActivity().getString(R.string.bit_depth_32);
                    bitDepth = 32;
                } else {
                    summary = getActivity().getString(R.string.bit_depth_16);
                    bitDepth = 16;
                }
                AudioPlaybackController.setOutputBitDepth(bitDepth);
                this.bitDepthPref.setSummary(summary);
            } else if (preference.getKey().equals(resamplerPref.getKey())) {
                // The value string is an index into the resamplers array; "1", for example, shows
                // resamplers[1]. The cutoff title then gains a hint at 70% text size, and tapping
                // it applies that resampler's default ratio.
                int resampler = Integer.parseInt((String) newValue);
                final String[] resamplers = getResources().getStringArray(R.array.resamplers);
                resamplerPref.setSummary(resamplers[resampler]);
                AudioPlaybackController.seekTo(resampler);
                final float ratio = resampler == 0 ? 0.97f : 0.91f;
                final String label = getResources().getString(R.string.cutoff_frequency_ratio) + "  ";
                Spannable span = new SpannableString(label
                        + String.format(getResources().getString(R.string._apply_default_value), ratioFormat.format(ratio)));
                // clicking the hint applies the resampler's default cutoff ratio
                span.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // Scales the float ratio back to a percentage. 100 × 0.97f is slightly
                        // above 97 and truncates to 97, and 0.91f gives 91. The plain label then
                        // replaces the hint title.
                        cutoffPref.setValue((int) (100 * ratio));
                        cutoffPref.setSummary(ratioFormat.format(ratio));
                        cutoffPref.setTitle(label);
                        AudioPlaybackController.setVolume(ratio);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                    }
                }, label.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                span.setSpan(new RelativeSizeSpan(0.7f), label.length(), span.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                cutoffPref.setTitle(span);

            } else if (preference.getKey().equals(ditherPref.getKey())) {
                // The dither value is parsed as an index into the dithers array for the summary,
                // and the same index is handed to AudioPlaybackController.
                int ditherMode = Integer.parseInt((String) newValue);
                final String[] dithers = getResources().getStringArray(R.array.dithers);
                ditherPref.setSummary(dithers[ditherMode]);
                AudioPlaybackController.setRepeatMode(ditherMode);
            } else if (preference.getKey().equals(cutoffPref.getKey())) {

            }
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();

            return true;
        }
    }

    /**
     * UI page. It covers night mode, font, custom background, language, skin, mini player,
     * now-playing styles and bar styles. Most changes either update this window right away or post
     * a delayed MessageEvent that other screens, or this activity, react to.
     */
    public static class UiFragment extends PreferenceFragment implements
            Preference.OnPreferenceChangeListener {

        private ThemeTintManager themeManager;

        private ContainerLayout.WindowInsets insets;
        /**
         * Labels for the three bar styles, read once in onCreate. The status- and navigation-bar
         * handlers map "0" to transparent, "1" to translucent and any other value to opaque.
         */
        private String transparentLabel, translucentLabel, opaqueLabel;

        public static UiFragment newInstance(ContainerLayout.WindowInsets insets) {
            UiFragment fragment = new UiFragment();
            fragment.setInsets(insets);
            return fragment;
        }

        private SwitchPreference nightModePref;
        private SwitchPreference fontPref;
        private ThemeSwitchPreference customBgPref;
        private StyleableListPreference popupStylePref;
        private StyleableListPreference languagePref;
        private StyleableListPreference appUiStylePref;

        private StyleableListPreference statusBarStylePref;
        private StyleableListPreference navBarStylePref;
        private SummaryListPreference skinPref;
        private StyleableListPreference miniPlayerStylePref;
        private StyleableListPreference floatingPosPref;
        private StyleableListPreference nowPlayingBgPref;
        private StyleableListPreference nowPlayingUiPref;
        /**
         * Parallel arrays filled by loadSkins: slot 0 is the no-skin entry with an empty package,
         * and slot i+1 is the i-th package found. skinPref stays disabled until they are filled,
         * so the change handler cannot run before the arrays exist.
         */
        private CharSequence[] skinLabels, skinPackages;
        private Preference coverStylePref;

        /**
         * Disables the list while skin packages are gathered in the background. The UI-thread
         * update then installs labels, package values and per-entry summaries, selects the saved
         * skin, and sets the summary.
         */
        private void loadSkins() {
            skinPref.setEnabled(false);
            skinPref.setSummary(R.string.loading_skins);

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    String currentSkin = AppSettings.getSkinPackageName(getActivity().getApplicationContext());

                    PackageManager pm = getActivity().getPackageManager();
                    List<PackageInfo> skinContextInfoList = SkinPackages.findSkinPackages(getActivity());
                    skinLabels = new CharSequence[skinContextInfoList.size() + 1];
                    skinPackages = new CharSequence[skinContextInfoList.size() + 1];
                    CharSequence[] summaries = new CharSequence[skinContextInfoList.size() + 1];
                    // The fragment can detach while packages are queried, so getActivity is
                    // checked again before each stretch that uses it.
                    if (getActivity() == null) {
                        return;
                    }
                    // entry 0 stands for "no skin"
                    skinLabels[0] = getActivity().getResources().getString(R.string.none);
                    skinPackages[0] = "";
                    summaries[0] = null;
                    int skinIndex = 0;
                    PackageInfo packageInfo;
                    for (int i = 0; i < skinContextInfoList.size(); i++) {
                        packageInfo = skinContextInfoList.get(i);
                        // A package with an empty application label is listed by its package name.
                        // Its description is cut to the first 500 characters, so an 800-character
                        // description keeps characters 0 to 499, and a missing description becomes
                        // an empty summary.
                        CharSequence label = pm.getApplicationLabel(skinContextInfoList.get(i).applicationInfo);
                        if (TextUtils.isEmpty(label)) {
                            label = packageInfo.packageName;
                        }
                        skinLabels[i + 1] = label;
                        skinPackages[i + 1] = packageInfo.packageName;
                        CharSequence description = SkinPackages.getSkinDescription(getActivity(), packageInfo);
                        summaries[i + 1] = !TextUtils.isEmpty(description) ?
                                description.subSequence(0, description.length() >= 500 ?
                                        500 : description.length()) : "";
                        // Only the first package equal to the saved name is selected. If none
                        // matches, selection stays at index 0, the no-skin entry.
                        if (skinIndex == 0 && packageInfo.packageName.equals(currentSkin)) {
                            skinIndex = i + 1;
                        }
                    }
                    if (getActivity() == null) {
                        return;
                    }
                    final int selectedIndex = skinIndex;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            skinPref.setEnabled(true);
                            skinPref.setEntries(skinLabels);
                            skinPref.setEntryValues(skinPackages);
                            skinPref.setSummaries(summaries);
                            skinPref.setValueIndex(selectedIndex);

                            // At index 0 the summary is the "none" text when no skin package is
                            // installed at all, and the "disabled" text when some are installed
                            // but none is chosen.
                            skinPref.setSummary(selectedIndex == 0 ?
                                    getActivity().getResources().getString(skinContextInfoList.size() == 0 ?
                                            R.string.none : R.string.disabled) : skinLabels[selectedIndex]);
                        }
                    });
                }
            });
        }

        /**
         * Only stores the insets for onCreateView. Unlike SettingsFragment.setInsets, it does not
         * update a view that already exists.
         */
        public void setInsets(ContainerLayout.WindowInsets insets) {
            this.insets = insets;
        }

        /**
         * Applies one theme id and dark flag to every list dialog on this page. onCreate calls it
         * with the current dark state, and the popup-style handler calls it again to preview its
         * choice.
         */
        private void applyTheme(boolean nightEnabled) {
            final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
            languagePref.setDialogTheme(resId);
            popupStylePref.setDialogTheme(resId);
            appUiStylePref.setDialogTheme(resId);
            skinPref.setDialogTheme(resId);
            miniPlayerStylePref.setDialogTheme(resId);
            floatingPosPref.setDialogTheme(resId);
            nowPlayingUiPref.setDialogTheme(resId);
            statusBarStylePref.setDialogTheme(resId);
            navBarStylePref.setDialogTheme(resId);
            nowPlayingBgPref.setDialogTheme(resId);

            languagePref.setDialogDark(nightEnabled);
            popupStylePref.setDialogDark(nightEnabled);
            appUiStylePref.setDialogDark(nightEnabled);
            skinPref.setDialogDark(nightEnabled);
            miniPlayerStylePref.setDialogDark(nightEnabled);
            floatingPosPref.setDialogDark(nightEnabled);
            nowPlayingUiPref.setDialogDark(nightEnabled);
            statusBarStylePref.setDialogDark(nightEnabled);
            navBarStylePref.setDialogDark(nightEnabled);
            nowPlayingBgPref.setDialogDark(nightEnabled);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            themeManager = ThemeTintManager.getInstance(getActivity().getApplicationContext());

            addPreferencesFromResource(R.xml.preferences_ui);

            final Resources resources = getResources();

            transparentLabel = resources.getString(R.string.transparent);
            translucentLabel = resources.getString(R.string.translucent);
            opaqueLabel = resources.getString(R.string.opaque);

            this.nightModePref = (SwitchPreference)
                    findPreference(getResources().getString(R.string.key_night_mode_enabled));
            this.fontPref = (SwitchPreference)
                    findPreference(getActivity().getResources().getString(R.string.key_built_in_font_enabled));
            this.customBgPref = (ThemeSwitchPreference)
                    findPreference(getResources().getString(R.string.key_custom_bg));
            this.popupStylePref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_popup_window_style));
            this.languagePref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_language));

            this.appUiStylePref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_app_ui_style));

            this.skinPref = (SummaryListPreference)
                    findPreference(getResources().getString(R.string.key_skin_package_name));

            this.miniPlayerStylePref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_mini_player_style));
            this.floatingPosPref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_floating_mini_player_position));
            this.nowPlayingUiPref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_nowplaying_ui_style));
            this.coverStylePref = findPreference(getResources().getString(R.string.key_nowplaying_ui_cover_style));
            this.nowPlayingBgPref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_nowplaying_ui_bg_style));

            this.statusBarStylePref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_status_bar_style));
            navBarStylePref = (StyleableListPreference)
                    findPreference(getResources().getString(R.string.key_navigation_bar_style));

            // With night mode on, the custom-background switch cannot be flipped.
            if (nightModePref.isChecked()) {
                customBgPref.setSwitchEnabled(false);
            }

            // Each list without a stored value is given a default before its entry becomes the
            // summary: index 0 everywhere, except the floating position, which starts at index 2.
            // The floating position is disabled while the mini player is docked.
            if (languagePref.getValue() == null) {
                languagePref.setValueIndex(0);
            }
            languagePref.setSummary(languagePref.getEntry().toString());

            if (popupStylePref.getValue() == null) {
                popupStylePref.setValueIndex(0);
            }
            popupStylePref.setSummary(popupStylePref.getEntry().toString());

            if (appUiStylePref.getValue() == null) {
                appUiStylePref.setValueIndex(0);
            }
            appUiStylePref.setSummary(appUiStylePref.getEntry().toString());

            if (miniPlayerStylePref.getValue() == null) {
                miniPlayerStylePref.setValueIndex(0);
            }
            miniPlayerStylePref.setSummary(miniPlayerStylePref.getEntry().toString());

            if (floatingPosPref.getValue() == null) {
                floatingPosPref.setValueIndex(2);
            }
            floatingPosPref.setSummary(floatingPosPref.getEntry().toString());
            if (getResources().getString(R.string.mini_player_style_docked_index).
                    equals(miniPlayerStylePref.getValue())) {
                floatingPosPref.setEnabled(false);
            }

            if (nowPlayingUiPref.getValue() == null) {
                nowPlayingUiPref.setValueIndex(0);
            }
            nowPlayingUiPref.setSummary(nowPlayingUiPref.getEntry().toString());

            if (nowPlayingBgPref.getValue() == null) {
                nowPlayingBgPref.setValueIndex(0);
            }
            nowPlayingBgPref.setSummary(nowPlayingBgPref.getEntry().toString());


            // Default bar styles depend on the API level: index 0 from Oreo on, index 1 on
            // Lollipop up to before Oreo. Below Lollipop both preferences are removed from the
            // screen, because the activity applies no bar styling there.
            if (DisplayUtils.isOreo()) {
                if (statusBarStylePref.getValue() == null) {
                    statusBarStylePref.setValueIndex(0);
                }
                if (navBarStylePref.getValue() == null) {
                    navBarStylePref.setValueIndex(0);
                }
            } else if (DisplayUtils.isLollipop()) {
                if (statusBarStylePref.getValue() == null) {
                    statusBarStylePref.setValueIndex(1);
                }
                if (navBarStylePref.getValue() == null) {
                    navBarStylePref.setValueIndex(1);
                }
            } else {
                statusBarStylePref.setEnabled(false);
                statusBarStylePref.setSummary("5.0+");
                getPreferenceScreen().removePreference(statusBarStylePref);

                navBarStylePref.setEnabled(false);
                navBarStylePref.setSummary("5.0+");
                getPreferenceScreen().removePreference(navBarStylePref);
            }


            // The navigation-bar style has no effect when content does not draw behind the
            // navigation bar, so the row is disabled.
            if (!getResources().getBoolean(R.bool.isTranslucentNavBar)) {
                navBarStylePref.setEnabled(false);
            }

            boolean nightMode = AppSettings.isDarkModeActive(getActivity());
            applyTheme(nightMode);
            nightModePref.setOnPreferenceChangeListener(this);
            fontPref.setOnPreferenceChangeListener(this);
            customBgPref.setOnPreferenceChangeListener(this);
            languagePref.setOnPreferenceChangeListener(this);
            popupStylePref.setOnPreferenceChangeListener(this);
            appUiStylePref.setOnPreferenceChangeListener(this);
            skinPref.setOnPreferenceChangeListener(this);
            miniPlayerStylePref.setOnPreferenceChangeListener(this);
            floatingPosPref.setOnPreferenceChangeListener(this);
            nowPlayingUiPref.setOnPreferenceChangeListener(this);
            coverStylePref.setOnPreferenceChangeListener(this);
            nowPlayingBgPref.setOnPreferenceChangeListener(this);
            // Summaries and listeners for the bar styles are only set up on Lollipop and later,
            // the same versions on which the preferences stay on screen.
            if (DisplayUtils.isLollipop()) {
                statusBarStylePref.setSummary(statusBarStylePref.getEntry().toString());
                navBarStylePref.setSummary(navBarStylePref.getEntry().toString());
                statusBarStylePref.setOnPreferenceChangeListener(this);
                navBarStylePref.setOnPreferenceChangeListener(this);
            }

            // The app UI style row is always removed. The skin row stays only while skin support
            // is on, which AboutFragment's hidden gesture toggles. The popup style row stays only
            // for a tinted theme in day mode, the one case where its dark choice changes anything.
            PreferenceCategory globalCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.global));
            globalCategory.removePreference(appUiStylePref);
            if (!AppSettings.isSkinEnabled(getActivity())) {
                globalCategory.removePreference(skinPref);
            }
            if (themeManager.isNightMode() || !themeManager.isTinted()) {
                globalCategory.removePreference(popupStylePref);
            }

            PreferenceCategory nowPlayingUiCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.nowplaying_ui));
            nowPlayingUiCategory.removePreference(findPreference(getResources().getString(R.string.key_hide_navbar_at_nowplaying_ui)));
            // A blank summary holds the row's height until loadSkins replaces it.
            skinPref.setSummary(" ");
            loadSkins();

            int coverStyle = AppSettings.getNowPlayingUiCoverStyle(getActivity());
            // The cover style is stored 0-based and shown 1-based, so a stored 2 appears as the
            // style text followed by 3.
            coverStylePref.setSummary(getActivity().getResources().getString(R.string.style) + " " + (coverStyle + 1));
            // The dialog previews three cover styles in a ViewPager over a sample album art. OK
            // stores the current page and, 300 ms later, posts event 5. Returning false leaves the
            // click to the preference's default handling.
            coverStylePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    final boolean nightEnabled = AppSettings.isDarkModeActive(getActivity());
                    final int resId = nightEnabled ? R.style.AppTheme_Night : R.style.AppTheme;
                    ContextThemeWrapper context = new ContextThemeWrapper(getActivity(), resId);
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View contentView = inflater.inflate(R.layout.dialog_cover_style, null, false);
                    final UnderLineIndicator indicator = (UnderLineIndicator) contentView.findViewById(R.id.indicator);
                    final AlbumArtView fakeAlbumArt = (AlbumArtView) contentView.findViewById(R.id.fake_album_art_view);
                    final ViewPager viewPager = (ViewPager) contentView.findViewById(R.id.cover_style_pager);

                    fakeAlbumArt.setShadowEnabled(false);
                    viewPager.setAdapter(new ThreePageAdapter(getActivity()));
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                        // Holds the last state passed to onPageScrollStateChanged; onPageSelected changes
                        // the preview style only when that state is 0.
                        private int scrollState;

                        @Override
                        public void onPageScrolled(int position, float v, int i1) {
                            // position is the left page of the current scroll and v its offset.
                            // Halfway between pages 0 and 1 the preview shows style 0 at scale
                            // 1.5; at rest the offset is 0 and the scale is left unchanged.
                            fakeAlbumArt.setStyle(position);
                            if (v != 0) {
                                fakeAlbumArt.setScaleFactor(1 + v);
                            }
                        }

                        @Override
                        public void onPageSelected(int position) {
                            if (scrollState == 0) {
                                fakeAlbumArt.setStyle(position);
                            }
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                            scrollState = state;
                        }
                    });
                    // The pager opens on the stored style without animation. The indicator then
                    // labels the three pages 1, 2 and 3 in white on dark and black on light.
                    viewPager.setCurrentItem(AppSettings.getNowPlayingUiCoverStyle(getActivity()), false);
                    indicator.setTextColor(nightEnabled ? Color.WHITE : Color.BLACK);
                    indicator.setViewPager(viewPager, new String[]{"1", "2", "3"});

                    AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.cover_style)
                            .setView(contentView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    int pos = viewPager.getCurrentItem();
                                    coverStylePref.setSummary(getActivity().getResources().getString(R.string.style) + " " + (pos + 1));
                                    AppSettings.setNowPlayingUiCoverStyle(getActivity(), pos);
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            final EventBus eventBus = EventBus.getDefault();
                                            eventBus.post(new MessageEvent(5));
                                        }
                                    }, 300);
                                }
                            }).setNegativeButton(android.R.string.cancel, null)
                            .create();
                    DialogUtils.applyDialogBackground(dialog, nightEnabled);
                    dialog.show();
                    return false;
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // With insets known, the list is padded at the bottom by the inset and clipToPadding
            // is turned off. The last rows can then scroll clear of the area under a translucent
            // navigation bar while content still draws there.
            if (view != null && insets != null) {
                ListView listView = (ListView) view.findViewById(android.R.id.list);
                if (listView != null) {
                    listView.setClipToPadding(false);
                    listView.setPadding(listView.getPaddingLeft()
                            , listView.getPaddingTop()
                            , listView.getPaddingRight()
                            , insets.bottom);
                }
            }
            return view;
        }

        @Override
        public void onDestroy() {

            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Clears listeners on part of the preferences and drops the theme manager reference.
            // Any later onPreferenceChange on this instance would find themeManager null.
            nightModePref.setOnPreferenceChangeListener(null);
            appUiStylePref.setOnPreferenceChangeListener(null);
            nowPlayingUiPref.setOnPreferenceChangeListener(null);
            nowPlayingBgPref.setOnPreferenceChangeListener(null);
            coverStylePref.setOnPreferenceChangeListener(null);
            if (DisplayUtils.isLollipop()) {
                statusBarStylePref.setOnPreferenceChangeListener(null);
                navBarStylePref.setOnPreferenceChangeListener(null);
            }
            themeManager = null;
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // Night mode only goes to ThemeTintManager; no event is posted here. The activity's
            // own nightMode field keeps its creation-time value.
            if (key.equals(nightModePref.getKey())) {
                themeManager.setNightMode((boolean) newValue);
                Log.d(getTag(), "night enabled :" + newValue);
            } else if (key.equals(fontPref.getKey())) {
                // The MONOSPACE slot gets the bundled condensed font or the default typeface.
                // Event 9 then makes SettingsActivity recreate itself so the new font appears.
                if ((boolean) newValue) {
                    FontUtil.setFont(getActivity(), "MONOSPACE", "fonts/RobotoCondensed-Regular.ttf");
                } else {
                    FontUtil.setFont("MONOSPACE", Typeface.DEFAULT);
                }
                EventBus.getDefault().post(new MessageEvent(9));
            } else if (key.equals(customBgPref.getKey())) {
                // Without a background bitmap the switch is turned back off with a warning. With
                // one, the tint flag is flipped in ThemeTintManager.
                if (themeManager.getBitmap() == null) {
                    customBgPref.setChecked(false);
                    Toast.makeText(getActivity(), R.string.no_custom_bg_waining, Toast.LENGTH_SHORT).show();
                    return true;
                }
                themeManager.setTinted(!themeManager.isTinted());
            } else if (key.equals(languagePref.getKey())) {
                final Context context = getActivity().getApplicationContext();
                String re = newValue.toString();
                // Four language values are recognised; any other leaves the locale unchanged.
                // Event 3 is posted 300 ms later, and SettingsActivity answers it with recreate(),
                // which wraps the new base context through LocaleHelper.
                if (getActivity().getResources().getString(R.string.lan_auto).equals(re)) {
                    LocaleHelper.setLocale(context, LocaleHelper.getSystemLocale());
                } else if (getActivity().getResources().getString(R.string.lan_en).equals(re)) {
                    LocaleHelper.setLocale(context, Locale.US);
                } else if (getActivity().getResources().getString(R.string.lan_zh_rCN).equals(re)) {
                    LocaleHelper.setLocale(context, Locale.CHINA);
                } else if (getActivity().getResources().getString(R.string.lan_zh_rTW).equals(re)) {
                    LocaleHelper.setLocale(context, Locale.TAIWAN);
                }
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EventBus eventBus = EventBus.getDefault();
                        eventBus.post(new MessageEvent(3));
                    }
                }, 300);
            } else if (key.equals(popupStylePref.getKey())) {
                boolean dark = newValue.equals
                        (getActivity().getResources().getString(R.string.popupwin_style_dark_index));
                String style;
                // The dark popup style only takes effect for a tinted day theme. In every other
                // case the dialogs are re-themed light and the summary says light.
                if (themeManager.isTinted() && !themeManager.isNightMode() && dark) {
                    applyTheme(true);
                    style = getActivity().getResources().getString(R.string.dark);
                } else {
                    applyTheme(false);
                    style = getActivity().getResources().getString(R.string.light);
                }
                popupStylePref.setSummary(style);
            } else if (key.equals(appUiStylePref.getKey())) {
                String label = newValue.toString();
                String style = "";
                if (getActivity().getResources().getString(R.string.app_ui_style_slidinguppanel_index).equals(label)) {
                    style = getActivity().getResources().getString(R.string.sliding_up_panel);
                } else if (getActivity().getResources().getString(R.string.app_ui_style_drawer_index).equals(label)) {
                    style = getActivity().getResources().getString(R.string.drawer);
                }
                appUiStylePref.setSummary(style);
                themeManager.setCompact(false);
            } else if (key.equals(skinPref.getKey())) {
                String skinPackageName = null;
                String skinLabel = "";
                int index = 0;

                // The chosen package is looked up in skinPackages. No match leaves index 0, which
                // unloads the skin by passing null. Event 8 then recreates SettingsActivity with
                // the new skin.
                for (int i = 0; i < skinPackages.length; i++) {
                    if ((newValue.equals(skinPackages[i]))) {
                        index = i;
                        break;
                    }
                }
                if (index == 0) {
                    skinLabel = getActivity().getResources().getString(skinLabels.length == 1 ? R.string.none : R.string.disabled);
                } else {
                    skinPackageName = skinPackages[index].toString();
                    skinLabel = skinLabels[index].toString();
                }
                skinPref.setSummary(skinLabel);

                AppResourcesLoader skinLoader = AppResourcesLoader.getInstance();
                skinLoader.setSkinPackage(getActivity().getApplicationContext(), skinPackageName);
                EventBus.getDefault().post(new MessageEvent(8));
            } else if (key.equals(miniPlayerStylePref.getKey())) {
                final String label = newValue.toString();
                // Any value other than the floating index counts as docked. The floating-position
                // row is enabled only for floating, and event 7 is posted 300 ms later.
                String styleLabel = getActivity().getResources().getString(R.string.mini_player_style_floating_index).
                        equals(label) ? getActivity().getResources().getString(R.string.floating) :
                        getActivity().getResources().getString(R.string.docked);
                miniPlayerStylePref.setSummary(styleLabel);
                floatingPosPref.setEnabled(styleLabel.equals(getActivity().getResources().getString(R.string.floating)));
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EventBus eventBus = EventBus.getDefault();
                        eventBus.post(new MessageEvent(7));
                    }
                }, 300);

            } else if (key.equals(floatingPosPref.getKey())) {
                final String label = newValue.toString();
                // Left and center are matched by their index strings, and anything else is shown
                // as right.
                String styleLabel =
                        getActivity().getResources().getString(R.string.floating_mini_player_position_left_index).
                        equals(label) ? getActivity().getResources().getString(R.string.left) :
                        getActivity().getResources().getString(R.string.floating_mini_player_position_center_index).
                                equals(label) ? getActivity().getResources().getString(R.string.center) :
                        getActivity().getResources().getString(R.string.right);
                floatingPosPref.setSummary(styleLabel);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EventBus eventBus = EventBus.getDefault();
                        eventBus.post(new MessageEvent(7));
                    }
                }, 300);
            } else if (key.equals(nowPlayingUiPref.getKey())) {
                final String label = newValue.toString();
                // Default and colourful are matched by index strings, and anything else is shown
                // as black-and-white. Event 4 follows 300 ms later.
                String styleLabel =
                        getActivity().getResources().getString(R.string.nowplaying_ui_style_default_index).
                        equals(label) ? getActivity().getResources().getString(R.string.default_style) :
                        getActivity().getResources().getString(R.string.nowplaying_ui_style_colorful_index)
                                .equals(label)
                                ? getActivity().getResources().getString(R.string.colorful_style) :
                                getActivity().getResources().getString(R.string.blackandwhite_style);
                nowPlayingUiPref.setSummary(styleLabel);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EventBus eventBus = EventBus.getDefault();
                        eventBus.post(new MessageEvent(4));
                    }
                }, 300);
            } else if (key.equals(coverStylePref.getKey())) {
                // This handles a change delivered by the preference itself. The value is an index
                // into nowplaying_ui_cover_styles, and event 5 follows 300 ms later as in the
                // dialog path.
                final int style = Integer.parseInt((String) newValue);
                coverStylePref.setSummary(getResources().getStringArray(R.array.nowplaying_ui_cover_styles)[style]);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final EventBus eventBus = EventBus.getDefault();
                        eventBus.post(new MessageEvent(5));
                    }
                }, 300);
            } else if (key.equals(statusBarStylePref.getKey())) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                String newStyle = newValue.toString();
                String label = "";
                // Same mapping as SettingsActivity.onCreate, applied at once to the activity's
                // window. Here, dark status-bar content is chosen when neither the activity's
                // night mode nor the manager's tint is active.
                if ("0".equals(newStyle)) {
                    if (!activity.nightMode && !activity.themeManager.isTinted()) {
                        activity.setStatusBarDark();
                    }
                    StatusBarUtils.setStatusBarTransparent(activity.getWindow());
                    label = transparentLabel;
                } else if ("1".equals(newStyle)) {
                    activity.setStatusBarLight();

                    StatusBarUtils.setStatusBarColor(activity.getWindow(),
                            getResources().getColor(R.color.immersive_status_bar));
                    label = translucentLabel;
                } else {
                    activity.setStatusBarLight();

                    StatusBarUtils.setStatusBarBlack(activity.getWindow());
                    label = opaqueLabel;
                }
                statusBarStylePref.setSummary(label);

            } else if (key.equals(navBarStylePref.getKey())) {
                SettingsActivity activity = (SettingsActivity) getActivity();
                String newStyle = newValue.toString();
                String label = "";
                // Mirrors the onCreate navigation-bar mapping, but calls StatusBarUtils directly.
                // Only the transparent style over a plain light window sets the light-bar flag;
                // every other case clears it.
                if ("0".equals(newStyle)) {

                    StatusBarUtils.setNavigationBarTransparent(activity.getWindow());
                    if (!activity.nightMode && !activity.themeManager.isTinted()) {
                        StatusBarUtils.setLightNavigationBar(activity.getWindow().getDecorView());
                    } else {
                        StatusBarUtils.clearLightNavigationBar(activity.getWindow().getDecorView());
                    }
                    label = transparentLabel;
                } else if ("1".equals(newStyle)) {
                    StatusBarUtils.clearLightNavigationBar(activity.getWindow().getDecorView());
                    StatusBarUtils.setNavigationBarColor(activity.getWindow(),
                            getResources().getColor(R.color.immersive_status_bar));
                    label = translucentLabel;
                } else {
                    StatusBarUtils.clearLightNavigationBar(activity.getWindow().getDecorView());
                    StatusBarUtils.setNavigationBarBlack(activity.getWindow());
                    label = opaqueLabel;
                }
                navBarStylePref.setSummary(label);
            } else if (key.equals(nowPlayingBgPref.getKey())) {
                // The value is an index into nowplaying_ui_bg_styles. The event is posted 300 ms
                // later through postRecreate.
                final int style = Integer.parseInt((String) newValue);
                nowPlayingBgPref.setSummary(getResources().getStringArray(R.array.nowplaying_ui_bg_styles)[style]);
                final Handler handler = new Handler();
                handler.postDelayed(() -> postRecreate(),
                        300);
            }
            return true;
        }

        /**
         * Posts event 6. SettingsActivity's own subscriber does not handle type 6, so this screen
         * is not recreated by it.
         */
        private static void postRecreate() {
            final EventBus eventBus = EventBus.getDefault();
            eventBus.post(new MessageEvent(6));
        }
    }

    /**
     * Root menu: one row per settings page, each opening its sub-page through SettingsActivity. It
     * also gives the audio row a long-press action and pads its list for the bottom inset.
     */
    public static class SettingsFragment extends PreferenceFragment implements
            Preference.OnPreferenceClickListener
    {

        private ColorfulIconPreference uiPref;
        private ColorfulIconPreference audioPref;
        private ColorfulIconPreference libraryPref;
        private ColorfulIconPreference filesPref;

        private ColorfulIconPreference internetPref;

        private ColorfulIconPreference launchPref;
        private ColorfulIconPreference lockscreenPref;
        private ColorfulIconPreference notificationPref;
        private ColorfulIconPreference labPref;
        private ColorfulIconPreference faqPref;
        private ColorfulIconPreference aboutPref;
        private ContainerLayout.WindowInsets insets;

        public static SettingsFragment newInstance(ContainerLayout.WindowInsets insets) {
            SettingsFragment fragment = new SettingsFragment();
            fragment.setInsets(insets);
            return fragment;
        }

        void setTintColor(int color) {
        }

        /**
         * Called by newInstance before any view exists and by the activity's inset listener on
         * every later dispatch. When the view already exists, the bottom padding is updated at
         * once; otherwise onCreateView applies it.
         */
        public void setInsets(ContainerLayout.WindowInsets insets) {
            this.insets = insets;

            View view = getView();
            if (view != null) {
                ListView listView = (ListView) view.findViewById(android.R.id.list);
                if (listView != null) {
                    listView.setClipToPadding(false);
                    listView.setPadding(listView.getPaddingLeft()
                            , listView.getPaddingTop()
                            , listView.getPaddingRight()
                            , insets.bottom);
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.p);
            this.uiPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_ui));
            this.audioPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_audio));
            this.libraryPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_library));
            this.filesPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_files));
            this.internetPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_internet));
            this.launchPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_launch));
            this.lockscreenPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_lockscreen));
            this.notificationPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_notification));

            this.labPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_lab));
            this.faqPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_faq));
            this.aboutPref = (ColorfulIconPreference) findPreference(getResources().getString(R.string.key_pref_about));

            if (Locale.getDefault().getLanguage().equals("zh")) {
                Locale.getDefault().getCountry().equals("CN");
            }
            // The FAQ row is removed from the screen, so showFaqSettings cannot be reached from
            // this menu even though a listener is attached to it.
            getPreferenceScreen().removePreference(faqPref);

            uiPref.setOnPreferenceClickListener(this);
            audioPref.setOnPreferenceClickListener(this);
            libraryPref.setOnPreferenceClickListener(this);
            filesPref.setOnPreferenceClickListener(this);
            internetPref.setOnPreferenceClickListener(this);
            launchPref.setOnPreferenceClickListener(this);
            lockscreenPref.setOnPreferenceClickListener(this);
            notificationPref.setOnPreferenceClickListener(this);
            labPref.setOnPreferenceClickListener(this);
            faqPref.setOnPreferenceClickListener(this);
            aboutPref.setOnPreferenceClickListener(this);

            final AppResourcesLoader skinLoader = AppResourcesLoader.getInstance();
            ThemeTintManager themeManager = ThemeTintManager.getInstance(getActivity().getApplicationContext());
            // Icons are black on a plain light theme and white in night mode or over a tinted
            // background. The skin loader can also turn tinting off or switch to vector icons
            // through two skin booleans.
            final int color = !themeManager.isNightMode() && !themeManager.isTinted() ? Color.BLACK : Color.WHITE;
            final boolean tint = skinLoader.getSkinBoolean(getActivity(), R.bool.tint_settings_icons);
            final boolean isVectorIcon = skinLoader.getSkinBoolean(getActivity(), R.bool.settings_is_vector_icon);
            uiPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_ui, color, isVectorIcon, tint));
            audioPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_audio, color, isVectorIcon, tint));
            libraryPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_library, color, isVectorIcon, tint));
            filesPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_files, color, isVectorIcon, tint));
            internetPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_internet, color, isVectorIcon, tint));
            launchPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_launch, color, isVectorIcon, tint));
            lockscreenPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_lockscreen, color, isVectorIcon, tint));
            notificationPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_notification, color, isVectorIcon, tint));
            labPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_lab, color, isVectorIcon, tint));
            aboutPref.setIcon(skinLoader.loadDrawable(getActivity(), R.drawable.ic_settings_about, color, isVectorIcon, tint));
            // A long press on the audio row opens LibInfoActivity. ListView only reports item long
            // clicks, so onCreateView forwards them to this listener.
            audioPref.setLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    Intent intent = new Intent(getActivity(), LibInfoActivity.class);
                    startActivity(intent);
                    return true;
                }
            });

            final boolean isThemeable = themeManager.isNightMode() || themeManager.isTinted();
            setTintColor(isThemeable ? Color.WHITE : color);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (view != null) {
                final ListView listView = (ListView) view.findViewById(android.R.id.list);
                // The transparent divider removes the lines between rows. The bottom padding is
                // applied only when the insets were known at creation.
                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                if (this.insets != null) {
                    listView.setPadding(listView.getPaddingLeft()
                            , listView.getPaddingTop()
                            , listView.getPaddingRight()
                            , insets.bottom);
                }
                // forward long clicks on list items to the preference's own long click listener
                listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // The adapter item at the pressed position is the Preference itself. Only
                        // ColorfulIconPreference rows with a listener consume the long press;
                        // every other row returns false.
                        Object o = listView.getAdapter().getItem(i);
                        if (o instanceof ColorfulIconPreference) {
                            View.OnLongClickListener longClickListener = ((ColorfulIconPreference) o).getLongClickListener();
                            if (longClickListener != null) {
                                return longClickListener.onLongClick(view);
                            }
                        }
                        return false;
                    }
                });
            }
            return view;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            uiPref.setOnPreferenceClickListener(null);
            audioPref.setOnPreferenceClickListener(null);
            libraryPref.setOnPreferenceClickListener(null);
            filesPref.setOnPreferenceClickListener(null);
            internetPref.setOnPreferenceClickListener(null);
            launchPref.setOnPreferenceClickListener(null);
            lockscreenPref.setOnPreferenceClickListener(null);
            notificationPref.setOnPreferenceClickListener(null);
            labPref.setOnPreferenceClickListener(null);
            faqPref.setOnPreferenceClickListener(null);
            aboutPref.setOnPreferenceClickListener(null);

        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // While a sub-page is shown, or has just been added, every menu click is swallowed.
            // This keeps two pages from stacking when rows are tapped quickly.
            if (((SettingsActivity) getActivity()).isSubFragmentShown()) {
                return true;
            }
            String key = preference.getKey();
            SettingsActivity activity = ((SettingsActivity) getActivity());

            // Each key maps to exactly one show*Settings method. An unknown key is still marked
            // handled.
            if (key.equals(uiPref.getKey())) {
                activity.showUiSettings();
            } else if (key.equals(audioPref.getKey())) {
                activity.showAudioSettings();
            } else if (key.equals(libraryPref.getKey())) {
                activity.showLibrarySettings();
            } else if (key.equals(filesPref.getKey())) {
                activity.showFilesSettings();
            } else if (key.equals(internetPref.getKey())) {
                activity.showInternetSettings();
            } else if (key.equals(launchPref.getKey())) {
                activity.showLaunchSettings();
            } else if (key.equals(lockscreenPref.getKey())) {
                activity.showLockscreenSettings();
            } else if (key.equals(notificationPref.getKey())) {
                activity.showNotificationSettings();
            } else if (key.equals(labPref.getKey())) {
                activity.showLabSettings();
            } else if (key.equals(faqPref.getKey())) {
                activity.showFaqSettings();
            } else if (key.equals(aboutPref.getKey())) {
                activity.showAboutSettings();
            }
            return true;
        }
    }
}
