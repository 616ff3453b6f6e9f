/*
 * Drives the main player activity end to end in Robolectric: launching through Start, the library
 * menu and its pages, scanning generated WAV files, the playback buttons, the sleep timer, cover
 * art, the custom background, and removing a page while a worker is held back. Every test starts
 * from dropped singletons, and tearDown finishes the launch, drops them again and releases the
 * ThemeTintManager, so no test sees another's library or player. The launch, choose and tap
 * helpers act on the shared activity field and then settle once. The await helper alternates real
 * sleeps, which let worker threads progress, with virtual idling of the main looper.
 */
package com.zaldetra.joiplayer.ui.activity;

import static com.zaldetra.joiplayer.library.LibraryManagerTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.player.AudioPlaybackServiceTest;
import com.zaldetra.joiplayer.player.Visualizer;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.adapter.MenuAdapter;
import com.zaldetra.joiplayer.ui.medialib.HomeFragment;
import com.zaldetra.joiplayer.ui.medialib.MostPlayedFragment;
import com.zaldetra.joiplayer.ui.medialib.SongsFragment;
import com.zaldetra.joiplayer.ui.menu.revealmenu.PlayerMenuView;
import com.zaldetra.joiplayer.ui.widget.AlbumArtView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.NativeUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.Reference;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Each test gets its own folder for the WAV files it writes, and the folder is deleted
     * afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by launch(); the helpers below need launch() to have run first.
     */
    private PlayerActivity activity;

    /**
     * As in a fresh process, the next App creates its library over its own database: the
     * singletons of an earlier test are dropped.
     */
    @BeforeClass
    public static void dropSingletons() throws Exception {
        Start.dropSingletons();
    }

    @After
    public void tearDown() throws Exception {
        // Finishes what Start launched before the singletons are dropped, so the next test's
        // launch builds everything anew.
        Start.finish();
        dropSingletons();
        ThemeTintManager.getInstance(app).release();
    }

    private void launch() throws Exception {
        // The cast holds only while Start.launch opens the player activity.
        activity = (PlayerActivity) Start.launch();
        Start.settle(1);
    }

    /** Taps the row of a library menu entry (0 = songs ... 8 = settings). */
    private void choose(int entry) throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list_media_library);
        // Header rows come before the entries in the adapter. With one header, entry 6 ("Most
        // played") is position 7.
        int position = menu.getHeaderViewsCount() + entry;
        // getChildAt indexes only the rows on screen, so the first visible position is subtracted;
        // an entry scrolled off screen gives a null row.
        View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
        // performItemClick calls the list's item listener as a real tap would.
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        Start.settle(1);
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        Start.settle(1);
    }

    /** Runs the main looper, leaving the worker threads real time, until the condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        // At most 200 rounds of a 50 ms real sleep and a 100 ms virtual main-looper run, which is
        // about 10 s of wall time before the assertion below fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The last check makes a timeout fail the test rather than return quietly.
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startShowsTheLibraryMenuAndTheSearchCard() throws Exception {
        launch();
        // the launch page, Songs by default, opens over the menu
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SongsFragment);
        // Back closes the Songs page that opens over the menu at launch, so the menu becomes
        // visible.
        activity.onBackPressed();
        Start.settle(1);
        ListView menu = (ListView) activity.findViewById(R.id.list_media_library);
        List<String> entries = new ArrayList<>();
        // Starts after the headers so that only the menu entries are collected.
        for (int i = menu.getHeaderViewsCount(); i < menu.getCount(); i++) {
            entries.add(((MenuAdapter.MenuItem2) menu.getItemAtPosition(i)).title);
        }
        // This order is the one the choose helper's indexes rely on.
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Folders", "Folder tree", "Playlists",
                "Most played", "Recently added", "Settings"), entries);
        assertTrue(activity.findViewById(R.id.search_bar).isShown());
    }

    @Test
    public void anEntryOpensItsPageAndBackReturnsHome() throws Exception {
        launch();
        activity.onBackPressed();
        Start.settle(1);
        // The reference is taken before navigating, so that both visibility checks look at the
        // same view.
        View menu = activity.findViewById(R.id.list_media_library);
        // Entry 6 is "Most played" in the menu order asserted above.
        choose(6);
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof MostPlayedFragment);
        assertTrue(page.getView().isShown());
        assertFalse(menu.isShown());

        activity.onBackPressed();
        Start.settle(1);
        // Back pops the page's back stack entry, leaving HomeFragment in the container.
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertTrue(menu.isShown());
    }

    @Test
    public void aTrackPlayedFromAPageShowsInTheNowPlayingBarAndTheButtonsDriveTheService() throws Exception {
        File music = dir.newFolder("music");
        // Two 5 s files with INAM (title) and IART (artist) tags, so the rows and the bars show
        // known titles.
        TestAudio.wav(new File(music, "one.wav"), 5000, "INAM", "Alpha", "IART", "Ann");
        TestAudio.wav(new File(music, "two.wav"), 5000, "INAM", "Beta", "IART", "Bob");
        // Storage permission is granted before launch, since the scan reads the temporary folder.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        // Opens the Songs page first, so its RecyclerView exists to receive the scan results.
        choose(0);
        LibraryScanner.getInstance().startScanPaths(app, new String[] {music.getPath()});
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.rv_songs);
        // Polls until the second row is bound, which means both scanned tracks are listed.
        await(() -> songs.findViewHolderForAdapterPosition(1) != null);
        // Row 0 is Alpha, and tapping it starts playback.
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView miniTitle = (TextView) activity.findViewById(R.id.tv_btmbar_title);
        await(() -> miniTitle.isShown() && AudioPlaybackController.isPlaying());
        assertEquals("Alpha", miniTitle.getText().toString());

        // The mini bar's play button pauses while a track is playing.
        tap(R.id.ibtn_btmbar_play);
        await(() -> !AudioPlaybackController.isPlaying());
        // Tapping the bar opens the full player, which has the next, previous and play buttons.
        tap(R.id.player_bottom_bar);
        assertTrue(activity.findViewById(R.id.btn_next).isShown());
        TextView title = (TextView) activity.findViewById(R.id.tv_song_title_player);
        tap(R.id.btn_next);
        // Next is checked on the full player's title and previous on the mini bar's title, so both
        // views follow the current track.
        await(() -> "Beta".equals(title.getText().toString()));
        tap(R.id.btn_prev);
        await(() -> "Alpha".equals(miniTitle.getText().toString()));
        // The full player's play button resumes playback after the pause above.
        tap(R.id.btn_play);
        await(AudioPlaybackController::isPlaying);
    }

    @Test
    public void theStartLoadsTheLibraryAndBringsItUpToDate() throws Exception {
        File music = dir.newFolder("music");
        File one = new File(music, "one.wav");
        TestAudio.wav(one, 1000, "INAM", "Alpha");
        TestAudio.wav(new File(music, "two.wav"), 1000, "INAM", "Beta");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        LibraryScanner.getInstance().startScanPaths(app, new String[] {music.getPath()});
        // The library must hold both tracks before the close; otherwise the second launch would
        // have nothing to update.
        await(() -> titles(LibraryManager.getInstance(null).getTracks()).size() == 2);
        Start.settle(1);
        // Finishing and dropping the singletons stands for closing the process, so the next launch
        // reads the library from its database.
        Start.finish();
        dropSingletons();

        // while the app is closed: a tag changes, a file goes, a file comes
        TestAudio.wav(one, 1000, "INAM", "Alpha 2");
        // Moves the modification time a minute forward so it differs from the one recorded at the
        // first scan, even though the rewrite happens moments later.
        assertTrue(one.setLastModified(System.currentTimeMillis() + 60000));
        assertTrue(new File(music, "two.wav").delete());
        TestAudio.wav(new File(music, "three.wav"), 1000, "INAM", "Gamma");
        // No scan is started this time; the launch alone has to bring the library up to date.
        launch();
        // Compared as sets because the order of the tracks is not part of the check.
        await(() -> new HashSet<>(titles(LibraryManager.getInstance(null).getTracks()))
                .equals(new HashSet<>(Arrays.asList("Alpha 2", "Gamma"))));
    }

    @Test
    public void theStartAppliesTheBuiltInFont() throws Exception {
        launch();
        // After the launch, the shadow of Typeface.MONOSPACE reports the family that was loaded
        // from the asset path.
        ShadowLegacyTypeface font = Shadow.extract(Typeface.MONOSPACE);
        assertEquals("fonts/RobotoCondensed-Regular.ttf", font.getFontDescription().getFamilyName());
    }

    @Test
    public void withVisualizationOnPlaybackSendsSpectrumFramesAndBackClosesThePlayerMenu() throws Exception {
        // Visualization is turned on before launch through the preference key the app reads;
        // commit writes it at once.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.key_visualization_enabled), true).commit();
        File music = dir.newFolder("music");
        TestAudio.wav(new File(music, "one.wav"), 5000, "INAM", "Alpha");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        LibraryScanner.getInstance().startScanPaths(app, new String[] {music.getPath()});
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.rv_songs);
        await(() -> songs.findViewHolderForAdapterPosition(0) != null);
        AtomicInteger frames = new AtomicInteger();
        // The listener only counts frames, so any captured frame satisfies the wait.
        Visualizer.DataCaptureListener listener = (fft, n, rate) -> frames.incrementAndGet();
        Visualizer.getInstance().addDataCaptureListener(listener);
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Waits until playback has produced at least one spectrum frame.
        await(() -> frames.get() > 0);
        // Removed before the menu checks, so the counter stops following playback.
        Visualizer.getInstance().removeDataCaptureListener(listener);

        tap(R.id.player_bottom_bar);
        // The player menu is added as the last child of the content view.
        tap(R.id.btn_player_menu);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof PlayerMenuView);
        // Back removes only the menu; the full player stays up, as the btn_next check shows.
        activity.onBackPressed();
        Start.settle(1);
        assertFalse(content.getChildAt(content.getChildCount() - 1) instanceof PlayerMenuView);
        assertTrue(activity.findViewById(R.id.btn_next).isShown());
    }

    /** Player menu ▸ Sleep timer, then minutes in the dialog and OK. */
    private void setSleepTimer(int minutes) throws Exception {
        // Needs the full player on screen, since the menu button belongs to it.
        tap(R.id.btn_player_menu);
        ((ListView) activity.findViewById(R.id.list_player_menu)).performItemClick(null, 0, 0);
        Start.settle(1);
        // The dialog's view holds both the radial picker and its OK button.
        View picker = ((TimePickerDialog) activity.getFragmentManager().findFragmentByTag("")).getView();
        ((RadialPickerLayout) picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_time_picker))
                .setTime(new Timepoint(0, minutes));
        // OK hands the chosen minutes to the app; the settle after it lets that reach the service.
        picker.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        Start.settle(1);
    }

    @Test
    public void theSleepTimerDialogPausesAfterItsMinutesAndZeroCancels() throws Exception {
        // A 60 s track does not end on its own while the timer is checked.
        File song = TestAudio.wav(dir.newFile("song.wav"), 60000);
        launch();
        // Plays the one track from index 0 without going through the library.
        AudioPlaybackController.playQueue(new Queue(5, null), Arrays.asList(NativeUtils.getTrack(song.getPath())), 0);
        Start.settle(1);
        // the service's minute ticks run when the test says
        Object service = ((Reference<?>) AudioPlaybackServiceTest.getField(AudioPlaybackController.service, "serviceRef")).get();
        // The service's timer is swapped through reflection, so minute ticks happen only when
        // timer.tick() is called.
        AudioPlaybackServiceTest.ManualTimer timer = new AudioPlaybackServiceTest.ManualTimer();
        AudioPlaybackServiceTest.setField(service, "timer", timer);
        // Opens the full player, where the menu button for the timer lives.
        tap(R.id.player_bottom_bar);

        // With 2 minutes, the first two ticks (at 0 and at 1 minute) leave playback running, and
        // the third pauses it.
        setSleepTimer(2);
        timer.tick(); // at 0
        timer.tick(); // after 1 minute
        assertEquals(0, AudioPlaybackController.getRepeatMode()); // minutes left
        assertTrue(AudioPlaybackController.isPlaying());
        timer.tick(); // after 2 minutes
        Start.settle(1);
        assertFalse(AudioPlaybackController.isPlaying());

        setSleepTimer(5);
        assertTrue(AudioPlaybackController.isPrepared()); // scheduled
        // Zero minutes cancels the timer scheduled with 5 just above.
        setSleepTimer(0);
        assertFalse(AudioPlaybackController.isPrepared());
    }

    /** A cover shorter than the 24 dp that its colour sampling keeps off the bottom still shows. */
    @Test
    public void aSmallCoverShowsInThePlayer() throws Exception {
        File song = TestAudio.wav(dir.newFile("small.wav"), 60000);
        // The cover path is derived from the song's path; its folder may not exist yet.
        File cover = MediaUtils.getCoverFile(app, song.getPath());
        // mkdirs returns false when the folder already exists, so either outcome passes.
        assertTrue(cover.getParentFile().mkdirs() || cover.getParentFile().isDirectory());
        // A 16 by 16 image, smaller than the strip the colour sampling skips.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "jpg", cover);
        launch();
        AudioPlaybackController.playQueue(new Queue(5, null), Arrays.asList(NativeUtils.getTrack(song.getPath())), 0);
        AlbumArtView view = (AlbumArtView) activity.findViewById(R.id.cover_view);
        // The cover loads in the background, so this polls for it.
        await(() -> view.getAlbumArt() != null);
        Start.settle(1);
        // The view keeps the loaded image at its own 16 px height.
        assertEquals(16, view.getAlbumArt().getHeight());
    }

    /** A long press on the menu zooms the custom background and lifting the finger zooms it back. */
    @Test
    public void liftingALongPressOnTheMenuRestoresTheCustomBackground() throws Exception {
        ImageIO.write(new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB), "jpg",
                MediaUtils.getCustomBgFile(app));
        // The custom background flag is set, and the tint manager is released before onCreate runs
        // again, so that the app's start reads the new image.
        AppSettings.setCustomBg(app, true);
        ThemeTintManager.getInstance(app).release();
        app.onCreate();
        launch();
        activity.onBackPressed();
        Start.settle(1);
        // Copied because getBounds can return the drawable's own Rect, which would follow any
        // later zoom.
        Rect bounds = new Rect(activity.getWindowDrawable().getBounds());
        assertFalse(bounds.isEmpty());
        ListView menu = (ListView) activity.findViewById(R.id.list_media_library);
        // 5 px into the first entry row below the headers.
        float y = menu.getChildAt(menu.getHeaderViewsCount()).getY() + 5;
        // Down at time 0, then 1 s of idling passes the long-press timeout before the up at 1000
        // ms.
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        menu.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After the finger lifts, the bounds must match the ones before the press exactly.
        assertEquals(bounds, activity.getWindowDrawable().getBounds());
    }

    /** Leaving the menu before the worker reads the played minutes of a full pull throws nothing. */
    @Test
    public void leavingBeforeAFullPullReadsThePlayedMinutesThrowsNothing() throws Exception {
        launch();
        activity.onBackPressed();
        Start.settle(1);
        // The gate blocks this task on AsyncTask's default serial executor, so tasks queued the
        // same way wait behind it.
        Semaphore gate = new Semaphore(0);
        AsyncTask.execute(gate::acquireUninterruptibly);
        ListView menu = (ListView) activity.findViewById(R.id.list_media_library);
        // Five events: a down at y 10, then moves 100 px apart down to y 410, a long pull down the
        // menu.
        for (int i = 0; i < 5; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            menu.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, action, 100, 10 + 100 * i, 0));
        }
        // The page is removed at once, while the queued worker is still held at the gate.
        activity.getFragmentManager().beginTransaction()
                .remove(activity.getFragmentManager().findFragmentById(R.id.fragment_container)).commitNow();
        AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on worker threads do not reach the test thread, so they are caught here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.set(e));
        try {
            // Opening the gate lets the held worker run against the removed page.
            gate.release();
            CountDownLatch ran = new CountDownLatch(1);
            // Queued after the worker on the same serial executor, so once it has counted down,
            // the worker has finished.
            AsyncTask.execute(ran::countDown);
            await(() -> ran.getCount() == 0);
            Start.settle(1);
        } finally {
            // The original handler is restored even when the wait fails.
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // The worker must finish without an uncaught exception.
        assertNull(thrown.get());
    }
}
