/*
 * Runs the settings screen end to end under Robolectric. Each test launches the player through
 * Start, opens Settings from the library menu, and then taps preferences by key through page and
 * tap, answering dialogs with pick or pickAndConfirm. Message events posted on the default
 * EventBus are recorded by type in events, so await can idle the main looper until background work
 * reports back. setUp and tearDown release the theme tint manager on both sides, and tearDown
 * drops the singletons. The controller and player fields tell tearDown what to shut down.
 */
package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.MediaUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** H: the settings screen, its pages and what each setting reaches. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The Robolectric application, used in every test for preferences, permissions, files and
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because EventBus delivers onEvent on the posting thread, which may be a
     * background thread, while await reads the list from the test thread.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * Set only by start. tearDown pauses, stops and destroys through it, and tests read
     * controller.get() to reach the activity after a recreate.
     */
    private ActivityController<SettingsActivity> controller;
    /**
     * Non-null once start has launched the app, which tells tearDown to call Start.finish.
     */
    private PlayerActivity player;

    /**
     * Registered in setUp for the whole test. It keeps only the event type, which await then
     * checks with contains.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.getType());
    }

    /** As in a fresh process, the App of each test makes its own library: drop the last one's. */
    @BeforeClass
    public static void dropSingletons() throws Exception {
        Start.dropSingletons();
    }

    @Before
    public void setUp() {
        // Released first so state the singleton kept from an earlier test does not carry into this
        // one.
        ThemeTintManager.getInstance(app).release();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // Walks the settings activity through the rest of its lifecycle before the singletons
            // it used are dropped.
            controller.pause().stop().destroy();
        }
        if (player != null) {
            Start.finish();
        }
        // The default EventBus outlives the test instance, so without this an old instance would
        // keep receiving events.
        EventBus.getDefault().unregister(this);
        ThemeTintManager.getInstance(app).release();
        // Runs again after every test, not only once for the class, so the next test builds its
        // own library.
        dropSingletons();
    }

    /**
     * Starts the app with storage granted and its library loaded, goes back from the launch page to
     * the library menu, then takes its Settings entry and starts the activity it asks for.
     */
    private SettingsActivity start() throws Exception {
        // Granted before launch so the player starts with storage access.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        player = (PlayerActivity) Start.launch();
        Start.settle(1);
        // Going back from the launch page shows the library menu that holds the Settings entry.
        player.onBackPressed();
        LibraryManager.getInstance(app).loadAllTracks(true);
        // Waits until an event of type 60 has been recorded before touching the menu.
        await(() -> events.contains(60));
        ListView menu = player.findViewById(R.id.list_media_library);
        // The Settings entry is the ninth item after any header views; with two headers, for
        // example, its position is 10.
        int position = menu.getHeaderViewsCount() + 8;
        // scrolled into view, as the user would
        menu.setSelection(position);
        Start.settle(1);
        // getChildAt takes an index among the rows on screen, so the first visible position is
        // subtracted: position 10 with row 4 first on screen gives child 6.
        View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        Start.settle(1);
        // The click only records the intent on the player's shadow. The test starts the activity
        // itself from that intent, so the controller owns its lifecycle.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible in that order.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Idles once more so work posted during setup has run before the activity is returned.
        idle();
        return controller.get();
    }

    private static void idle() {
        // Runs the tasks on the main looper that are due now; tasks scheduled for a later time
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advances the looper clock by ms and runs each delayed task that becomes due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper until the condition holds, while background threads work. */
    private static void await(BooleanSupplier condition) {
        // Thirty seconds of wall-clock time, not looper time, since the work being awaited runs on
        // real threads.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each pass lets main-thread callbacks posted by background threads run, then sleeps
            // 10 ms to give those threads time.
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The page on top: the nested one, else the top-level list. */
    /** The settings page showing: the nested page, else the top-level list. */
    public static PreferenceFragment page(SettingsActivity activity) {
        // A nested page is added under the tag TAG_NESTED; when none is present, the container
        // holds the top-level list.
        Fragment nested = activity.getFragmentManager().findFragmentByTag("TAG_NESTED");
        return (PreferenceFragment) (nested != null ? nested
                : activity.getFragmentManager().findFragmentById(R.id.settings_container));
    }

    /** Taps the row of the preference with that key in the page's list. */
    public static void tap(PreferenceFragment page, int key) {
        // The row is matched by identity with the Preference object the adapter returns, so the
        // key must belong to this page.
        Preference preference = page.findPreference(page.getString(key));
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idles after the click so what the preference posts, such as a dialog or a page
                // switch, has run before returning.
                idle();
                return;
            }
        }
        // Fails instead of returning quietly when the key has no row on this page, for example a
        // preference taken off the list.
        fail("no row for " + page.getString(key));
    }

    /** Picks the entry at index in the list dialog that is showing. */
    private static void pick(int index) {
        // Relies on the list dialog being the most recent one shown; the index serves as both
        // position and id.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    private static String title(SettingsActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_settings_title)).getText().toString();
    }

    @Test
    public void theListOpensEachPage() throws Exception {
        SettingsActivity activity = start();
        PreferenceFragment list = page(activity);
        assertEquals(activity.getString(R.string.settings), title(activity));
        // FAQ is taken off the list
        assertNull(list.findPreference(activity.getString(R.string.key_pref_faq)));
        // a long press on Audio (the second row) opens the library info screen
        ListView rows = list.getView().findViewById(android.R.id.list);
        assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1));
        assertEquals(LibInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each row holds the key of the list entry, the title the bar must then show, and the key
        // of a preference expected on the opened page.
        int[][] pages = {
                {R.string.key_pref_ui, R.string.ui, R.string.key_night_mode_enabled},
                {R.string.key_pref_audio, R.string.audio, R.string.key_decoding_mode},
                {R.string.key_pref_library, R.string.library, R.string.key_scan_audios},
                {R.string.key_pref_files, R.string.files, R.string.key_image_cache},
                {R.string.key_pref_internet, R.string.internet, R.string.key_download_cover},
                {R.string.key_pref_launch, R.string.launch, R.string.key_launch_page},
                {R.string.key_pref_lockscreen, R.string.lockscreen, R.string.key_lockscreen_album_art},
                {R.string.key_pref_notification, R.string.notification, R.string.key_notification_style},
                {R.string.key_pref_lab, R.string.lab, R.string.key_visualization_enabled},
                {R.string.key_pref_about, R.string.about, R.string.key_version},
        };
        // Back must reveal the list again with the Settings title, so every page is opened from
        // the same list in turn.
        for (int[] p : pages) {
            tap(list, p[0]);
            assertEquals(activity.getString(p[1]), title(activity));
            PreferenceFragment opened = page(activity);
            assertNotNull(opened.findPreference(activity.getString(p[2])));
            assertTrue(list.isHidden());
            activity.onBackPressed();
            idle();
            assertFalse(list.isHidden());
            assertEquals(activity.getString(R.string.settings), title(activity));
        }
    }

    /** Picks the entry at index in a SummaryListPreference's dialog and confirms it. */
    private static void pickAndConfirm(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the entry, then the positive button to confirm it, then idles so the change
        // reaches the preference.
        dialog.getListView().performItemClick(null, index, index);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void theDecodingModeDecidesWhichOutputOptionsApply() throws Exception {
        // Switched on before start so the audio page is built with the advanced options. commit
        // writes synchronously, before the activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_advanced_audio_options_enabled), true).commit();
        SettingsActivity activity = start();
        tap(page(activity), R.string.key_pref_audio);
        PreferenceFragment audio = page(activity);
        Preference bitDepth = audio.findPreference(app.getString(R.string.key_output_bit_depth));
        // follows its category
        Preference resampler = audio.findPreference(app.getString(R.string.key_resampler));
        // Both start out enabled under the default decoding mode.
        assertTrue(bitDepth.isEnabled() && resampler.isEnabled());

        tap(audio, R.string.key_decoding_mode);
        pickAndConfirm(0); // the system player: no bit depth, no resampler
        // Entry 0 is stored as the string "0".
        assertEquals("0", AppSettings.getDecodingMode(app));
        assertFalse(bitDepth.isEnabled() || resampler.isEnabled());
        // With the bit depth disabled, its summary shows the 16-bit value.
        assertEquals(app.getString(R.string.bit_depth_16), bitDepth.getSummary());

        tap(audio, R.string.key_decoding_mode);
        pickAndConfirm(2); // FFmpeg + AudioTrack: the resampler, 16 bits only
        assertTrue(resampler.isEnabled());
        assertFalse(bitDepth.isEnabled());

        tap(audio, R.string.key_decoding_mode);
        // Entry 1 turns the bit depth back on.
        pickAndConfirm(1);
        assertTrue(bitDepth.isEnabled());
    }

    /** The colour the activity's theme gives the settings icons: it tells the night theme. */
    private static int iconTint(SettingsActivity activity) {
        TypedValue value = new TypedValue();
        // true follows attribute references to the final colour, which differs between the day and
        // night themes.
        activity.getTheme().resolveAttribute(R.attr.colorPrefIconTint, value, true);
        return value.data;
    }

    @Test
    public void nightModeIsKeptAndTheScreensComeBackNight() throws Exception {
        SettingsActivity activity = start();
        // Before the switch, the day tint is in use.
        assertEquals(activity.getColor(R.color.pref_icon_tint), iconTint(activity));
        tap(page(activity), R.string.key_pref_ui);
        // Turning the switch on recreates the screens. No extra idle is needed because tap already
        // idles.
        tap(page(activity), R.string.key_night_mode_enabled);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(app.getString(R.string.key_night_mode_enabled), false));
        // controller.get() now returns the recreated activity, and the player behind it has been
        // destroyed.
        SettingsActivity recreated = controller.get();
        assertTrue(recreated != activity && player.isDestroyed());
        assertEquals(app.getColor(R.color.pref_icon_tint_night), iconTint(recreated));
        // the open page comes back with the switch on
        assertTrue(((android.preference.SwitchPreference) page(recreated)
                .findPreference(app.getString(R.string.key_night_mode_enabled))).isChecked());
    }

    @Test
    public void theAppsStringsFollowTheChosenLanguage() throws Exception {
        // Saved and restored in finally so a locale set by the language choice does not stay for
        // later tests.
        Locale before = Locale.getDefault();
        try {
            SettingsActivity activity = start();
            tap(page(activity), R.string.key_pref_ui);
            tap(page(activity), R.string.key_language);
            pick(2); // simplified Chinese
            // Moves the clock 300 ms so delayed work from the choice, including the recreate, has
            // run.
            idleFor(300);

            SettingsActivity recreated = controller.get();
            assertTrue(recreated != activity);
            // Both the recreated activity and the application's own resources now resolve strings
            // in the chosen language.
            assertEquals("界面", title(recreated));
            assertEquals("设置", app.getString(R.string.settings));
        } finally {
            Locale.setDefault(before);
        }
    }

    /** The text of the view with that id in the page's list rows. */
    private static String shown(PreferenceFragment page, int id) {
        TextView view = page.getView().findViewById(id);
        // Null when the view is not on the page yet, so await can poll before the counts are
        // drawn.
        return view == null ? null : view.getText().toString();
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    /** The check box of the folder row labelled name in the folder dialog. */
    private static CheckBox folderBox(AlertDialog dialog, String name) {
        ArrayList<View> rows = new ArrayList<>();
        // findViewsWithText matches contained text without regard to case, so each label is
        // checked for the folder-path id and an exact match before its row is used.
        dialog.getWindow().getDecorView().findViewsWithText(rows, name, View.FIND_VIEWS_WITH_TEXT);
        for (View label : rows) {
            if (label.getId() == R.id.tv_folder_path && ((TextView) label).getText().toString().equals(name)) {
                // The check box sits in the same row as the label.
                return ((View) label.getParent()).findViewById(R.id.checkbox_music_folder);
            }
        }
        throw new AssertionError("no folder row " + name);
    }

    @Test
    public void chosenMusicFoldersAreScannedAndTheCountsFollow() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        File keep = new File(storage, "keep");
        File skip = new File(storage, "skip");
        assertTrue(keep.mkdirs() && skip.mkdirs());
        // Two tagged files go under keep and one under skip. Only keep stays chosen, so only its
        // two tracks should be scanned.
        TestAudio.wav(new File(keep, "a.wav"), 1500, "INAM", "Kept A", "IART", "X", "IPRD", "K");
        TestAudio.wav(new File(keep, "b.wav"), 1500, "INAM", "Kept B", "IART", "Y", "IPRD", "K");
        TestAudio.wav(new File(skip, "c.wav"), 1500, "INAM", "Left out");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SettingsActivity activity = start();
        tap(page(activity), R.string.key_pref_library);
        PreferenceFragment library = page(activity);
        tap(library, R.string.key_music_folders);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button shows once the folder list has been loaded in the background.
        await(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE);
        // with nothing chosen before, every folder starts checked
        CheckBox all = folderBox(dialog, storage.getAbsolutePath());
        assertTrue(all.isChecked() && folderBox(dialog, "keep").isChecked());
        // Unchecking one child must clear the storage root's box, since not every folder is chosen
        // any more, while keep stays checked.
        folderBox(dialog, "skip").performClick();
        await(() -> !all.isChecked());
        assertTrue(folderBox(dialog, "keep").isChecked());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming closes the dialog; the test waits for an event of type 52 before reading the
        // library.
        await(() -> events.contains(52));
        assertFalse(dialog.isShowing());
        // Only the two tracks under keep are in the library, in this order.
        assertEquals(Arrays.asList("Kept A", "Kept B"), titles(LibraryManager.getInstance(null).getTracks()));
        // The page's counts follow: two tracks in one folder.
        await(() -> "2".equals(shown(library, R.id.tv_total_tracks))
                && "1".equals(shown(library, R.id.tv_total_folders)));
        assertEquals(app.getString(R.string.scan_finished),
                library.findPreference(app.getString(R.string.key_scan_audios)).getSummary());
    }

    @Test
    public void aScanLeavesOutTracksShorterThanTheThreshold() throws Exception {
        File music = new File(Environment.getExternalStorageDirectory(), "music");
        assertTrue(music.mkdirs());
        // Lengths of 6000 and 3000 ms fall on either side of the 5-second threshold chosen below.
        TestAudio.wav(new File(music, "long.wav"), 6000, "INAM", "Long");
        TestAudio.wav(new File(music, "short.wav"), 3000, "INAM", "Short");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        SettingsActivity activity = start();
        tap(page(activity), R.string.key_pref_library);
        PreferenceFragment library = page(activity);
        Preference ignore = library.findPreference(app.getString(R.string.key_ignore_short_tracks));
        assertEquals(app.getString(R.string.dont_ignore), ignore.getSummary());
        tap(library, R.string.key_ignore_short_tracks);
        pick(1); // 5 seconds
        assertEquals(String.format(app.getString(R.string._less_than_seconds), "5"), ignore.getSummary());
        // Advances the clock 200 ms so delayed work from the choice can run, then waits for an
        // event of type 52.
        idleFor(200);
        await(() -> events.contains(52));
        // Only the 6-second track is left, since 3000 ms is under 5000.
        assertEquals(Arrays.asList("Long"), titles(LibraryManager.getInstance(null).getTracks()));
    }

    private static void write(File file, int bytes) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes zeros; only the file's size matters to the cache totals.
            out.write(new byte[bytes]);
        }
    }

    /** Taps the preference and confirms the clear dialog. */
    private static void clear(PreferenceFragment page, int key) {
        tap(page, key);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void clearingTheImageAndLyricCachesEmptiesThem() throws Exception {
        // 4096 bytes is 4 × 1024 and shows as 4KB; the 3072-byte file shows as 3KB.
        write(new File(app.getCacheDir(), "image_manager_disk_cache/cover.0"), 4096);
        write(new File(app.getCacheDir(), "song.lrc"), 3072);

        SettingsActivity activity = start();
        tap(page(activity), R.string.key_pref_files);
        PreferenceFragment files = page(activity);
        Preference images = files.findPreference(app.getString(R.string.key_image_cache));
        Preference lyrics = files.findPreference(app.getString(R.string.key_lyric_cache));
        // The summaries are filled in after the page opens, so they are polled.
        await(() -> "4KB".equals(String.valueOf(images.getSummary()))
                && "3KB".equals(String.valueOf(lyrics.getSummary())));

        clear(files, R.string.key_image_cache);
        await(() -> "0KB".equals(String.valueOf(images.getSummary())));
        // Both the summary and the measured cache size must reach zero.
        assertEquals(0, MediaUtils.getImageCacheSize(app));
        clear(files, R.string.key_lyric_cache);
        await(() -> "0KB".equals(String.valueOf(lyrics.getSummary())));
        assertEquals(0, MediaUtils.getLyricsCacheSize(app));
    }

    @Test
    public void aboutShowsTheVersionAndFiveQuickTapsSwitchSkinSupport() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        SettingsActivity activity = start();
        tap(page(activity), R.string.key_pref_about);
        PreferenceFragment about = page(activity);
        Preference version = about.findPreference(app.getString(R.string.key_version));
        assertEquals(app.getString(R.string.app_name) + " " + info.versionName, version.getTitle());
        assertEquals("release build " + info.versionCode, version.getSummary());

        // the clock of a device that has been up a while (the tap history starts at 0)
        idleFor(1_000);
        // five taps spread over more than a second do nothing
        for (int i = 0; i < 5; i++) {
            tap(about, R.string.key_version);
            // Four gaps of 300 ms make the five taps span 1200 ms.
            idleFor(300);
        }
        assertNull(ShadowToast.getLatestToast());
        // Five taps with no clock advance all fall at the same instant, which switches skin
        // support and shows a check-mark toast.
        for (int i = 0; i < 5; i++) {
            tap(about, R.string.key_version);
        }
        assertEquals("\u2714", ShadowToast.getTextOfLatestToast());
        await(() -> AppSettings.isSkinEnabled(app));

        // the skin choice now shows on the UI page
        activity.onBackPressed();
        idle();
        tap(page(activity), R.string.key_pref_ui);
        assertNotNull(page(activity).findPreference(app.getString(R.string.key_skin_package_name)));
    }

    /** Keeps the metadata that the service gives its media session. */
    @Implements(MediaSession.class)
    public static class RecordingMediaSession extends ShadowMediaSession {
        /**
         * Volatile because the service may set it on another thread while the test polls it.
         */
        static volatile MediaMetadata metadata;

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Replaces the shadow's own handling, so only the latest metadata is kept.
            RecordingMediaSession.metadata = metadata;
        }

        static Bitmap art() {
            MediaMetadata m = metadata;
            // Null when no metadata has been set yet or when it carries no album art.
            return m == null ? null : m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
        }
    }

    @Test
    @Config(shadows = RecordingMediaSession.class)
    public void notificationStyleAndLockScreenArtReachTheService() throws Exception {
        // Static, so cleared first to drop metadata left by an earlier test.
        RecordingMediaSession.metadata = null;
        // A 60-second track with a 200x200 PNG cover, so the service has art to put in the session
        // metadata.
        File song = TestAudio.wav(new File(app.getCacheDir(), "song.wav"), 60_000, "INAM", "Song");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        TestAudio.addCover(song, png.toByteArray());
        SettingsActivity activity = start();
        Track track = new Track(song.getPath(), song.getParent() + "/", "Song", "X", "A", 1, 60_000, 0);
        AudioPlaybackController.playQueue(new Queue(5, ""), Collections.singletonList(track), 0);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Waits for notification 443 to be posted and for album art to reach the session.
        await(() -> notifications.getNotification(443) != null && RecordingMediaSession.art() != null);
        // the media style of the platform
        assertNotNull(notifications.getNotification(443).extras.getParcelable(
                Notification.EXTRA_MEDIA_SESSION, MediaSession.Token.class));

        tap(page(activity), R.string.key_pref_lockscreen);
        tap(page(activity), R.string.key_lockscreen_album_art);
        // Turning lock screen art off must reach the session as metadata without art, while the
        // title stays.
        await(() -> RecordingMediaSession.art() == null);
        assertEquals("Song", RecordingMediaSession.metadata.getString(MediaMetadata.METADATA_KEY_TITLE));

        activity.onBackPressed();
        idle();
        tap(page(activity), R.string.key_pref_notification);
        tap(page(activity), R.string.key_notification_style);
        pick(2); // classic
        // The classic style sets a custom content view built from the notification layout.
        await(() -> notifications.getNotification(443).contentView != null
                && notifications.getNotification(443).contentView.getLayoutId() == R.layout.notification);
    }

    @Test
    public void theCoverStyleDialogShowsItsRowOfTabs() throws Exception {
        SettingsActivity activity = start();
        tap(page(activity), R.string.key_pref_ui);
        tap(page(activity), R.string.key_nowplaying_ui_cover_style);
        // Moves the clock 500 ms so the dialog has laid out its tabs.
        idleFor(500);
        ViewGroup indicator = ShadowDialog.getLatestDialog().findViewById(R.id.indicator);
        // the strip holds the whole row of tabs 1, 2 and 3
        int row = indicator.getChildAt(0).getWidth();
        assertTrue(row > 0 && indicator.getWidth() >= row);
    }
}
