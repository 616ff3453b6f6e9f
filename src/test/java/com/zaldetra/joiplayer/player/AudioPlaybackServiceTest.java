/*
 * Tests AudioPlaybackService as a Robolectric service. start creates it, binds it and hands its
 * AIDL binder to AudioPlaybackController, so tests drive it directly and also through the
 * controller, notifications, media keys, a widget and the player menu. The service's background
 * work is rerouted to one counting worker thread. idle runs the main looper and that worker until
 * neither has work left, while idleFor also moves the looper clock so tracks reach their end.
 * Tracks play through ShadowMediaPlayer unless a test switches the decoding preference to the
 * native engine and waits in real time. setUp and tearDown reset the controller's binder, the
 * library singleton and the executor, so tests don't share them.
 */
package com.zaldetra.joiplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.library.LibraryDatabase;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.menu.revealmenu.RevealMenuController;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The playback service, started and bound as PlayerActivity does, and driven from its callers. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlaybackServiceTest {

    /**
     * Holds the real wav files that the native-engine test uses.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioPlaybackService> controller;
    private AudioPlaybackService service;
    /**
     * The service's AIDL interface, as a bound client sees it.
     */
    private AudioPlaybackService2 binder;
    /**
     * The executor AsyncExecutor had before setUp; tearDown puts it back.
     */
    private Executor poolExecutor;
    /**
     * One daemon thread runs all rerouted background work in submit order, and being a daemon it
     * cannot keep the JVM alive after the tests.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "test worker");
        t.setDaemon(true);
        return t;
    });
    /**
     * Tasks handed to the worker but not yet finished; idle waits for this to reach zero, and it
     * is static because idle is.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * The start id of the last command; each new service instance counts from 1 again.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The service's background work goes to one counted worker, so the tests can wait for it.
        poolExecutor = setField(AsyncExecutor.getInstance(), "executor", (Executor) r -> {
            pending.incrementAndGet();
            worker.execute(() -> {
                try {
                    r.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        });
        // A null target sets a static field, so the next LibraryManager.getInstance builds a fresh
        // manager.
        setField(null, LibraryManager.class, "instance", null);
        AudioPlaybackController.service = null;
        // Mode 0 is the one the ShadowMediaPlayer tracks play under; the native-engine test
        // switches to 1.
        decodingMode("0");
    }

    @After
    public void tearDown() throws Exception {
        // Destroyed only when a test started the service.
        if (controller != null) {
            controller.destroy();
        }
        AudioPlaybackController.service = null;
        setField(AsyncExecutor.getInstance(), "executor", poolExecutor);
    }

    // ---- jobs ----

    @Test
    public void playsTheQueueThroughAndStopsAtItsEndWithRepeatOff() throws Exception {
        start();
        Track a = track("a", 1000);
        Track b = track("b", 2000);
        binder.setQueue(new Queue(0, null), list(a, b), 0);
        idle();
        assertPlaying(a, true);

        // 1100 ms of looper time passes a's 1000 ms end, so b follows.
        idleFor(1100);
        assertPlaying(b, true);

        // 2100 ms passes b's 2000 ms end; with nothing after it, b stays current and stops.
        idleFor(2100);
        assertPlaying(b, false);
    }

    @Test
    public void nativeModePlaysTheQueueThroughTheEngine() throws Exception {
        // Set before start, so the service reads it when created.
        decodingMode("1");
        start();
        // 300 ms and 200 ms, so the whole queue takes about half a second of real time.
        Track a = wav("a", 300);
        Track b = wav("b", 200);
        binder.setQueue(new Queue(0, null), list(a, b), 0);
        // The engine's clock runs in real time; each track played to its end is counted.
        await(() -> b.hits == 1 && !service.isPlaying2());
        // a, played to its end before b, is counted exactly once.
        assertEquals(1, a.hits);
        assertPlaying(b, false);
    }

    @Test
    public void notificationActionsAndMediaButtonsControlPlayback() throws Exception {
        start();
        Track a = track("a", 60000);
        Track b = track("b", 60000);
        binder.setQueue(new Queue(0, null), list(a, b), 0);
        idle();
        // The last notification the service put in the foreground.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(3, n.actions.length);

        send(n.actions[1].actionIntent); // toggle
        assertPlaying(a, false);
        send(n.actions[1].actionIntent);
        assertPlaying(a, true);
        send(n.actions[2].actionIntent); // next
        assertPlaying(b, true);
        send(n.actions[0].actionIntent); // previous
        assertPlaying(a, true);

        // Each media key is a broadcast that starts the service with a command, which mediaKey
        // delivers.
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertPlaying(b, true);
        // The headset hook toggles, so b pauses; previous while paused moves to a and stays
        // paused, and play resumes.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertPlaying(b, false);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertPlaying(a, false);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertPlaying(a, true);

        // The notification's seek bar goes through the media session.
        sessionCallback().onSeekTo(30000);
        idle();
        // The seek lands at 30000 ms of the 60000 ms track.
        assertEquals(30000, binder.getPosition());
    }

    @Test
    public void notificationShowsTheTrackInEachStyleAndTheSessionCarriesIt() throws Exception {
        start();
        // Recorded before the queue is set, so the first metadata and state reach the proxy.
        Map<String, Object> session = recordSession();
        Track a = track("a", 60000);
        binder.setQueue(new Queue(0, null), list(a), 0);
        idle();

        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("a", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("artist a", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);
        // The map keeps the latest argument passed to each session method.
        MediaMetadata meta = (MediaMetadata) session.get("setMetadata");
        assertEquals("a", meta.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("artist a", meta.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(PlaybackState.STATE_PLAYING, ((PlaybackState) session.get("setPlaybackState")).getState());

        // Settings > notification style reaches the service through the controller.
        AudioPlaybackController.setPlaybackMode(1);
        idle();
        n = shadowOf(service).getLastForegroundNotification();
        // The remote views are inflated to read their text; mode 1 fills the normal content view.
        View v = n.contentView.apply(app, null);
        assertEquals("a", text(v, R.id.title));
        assertEquals("artist a", text(v, R.id.subtitle));
        assertNotNull(v.findViewById(R.id.second));

        AudioPlaybackController.setPlaybackMode(2);
        idle();
        n = shadowOf(service).getLastForegroundNotification();
        // Mode 2 fills the expanded view, with artist and album joined by a newline.
        v = n.bigContentView.apply(app, null);
        assertEquals("a", text(v, R.id.trackname));
        assertEquals("artist a\nalbum", text(v, R.id.artistalbum));
        assertNotNull(v.findViewById(R.id.btn_notification_play));

        binder.pause();
        idle();
        // After the pause, the latest recorded state is paused.
        assertEquals(PlaybackState.STATE_PAUSED, ((PlaybackState) session.get("setPlaybackState")).getState());
    }

    @Test
    public void beforeMarshmallowTheShownNotificationIsFoundByItsContentIntent() throws Exception {
        start();
        binder.setQueue(new Queue(0, null), list(track("a", 60000)), 0);
        idle();
        // The real SDK level is saved so finally can restore it for later tests.
        int sdk = Build.VERSION.SDK_INT;
        // 22 is below Marshmallow, API 23, so isNotificationShowing takes its older path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(PlaybackNotification.getInstance(service).isNotificationShowing(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void playerMenuShuffleAndRepeatChooseTheNextTrackAndAreKept() throws Exception {
        start();
        Track a = track("a", 60000);
        Track b = track("b", 60000);
        Track c = track("c", 60000);
        // Starts at c, the last of three 60 s tracks.
        binder.setQueue(new Queue(0, null), list(a, b, c), 2);
        idle();
        // A bare activity to host the menu.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RevealMenuController menu = new RevealMenuController(activity, false, Color.RED);
        menu.show(0, 0, 480, 800, false);
        idle();

        menu.onRepeatModeClick(); // off -> list: the last track wraps to the first
        // Each 61000 ms step passes the 60000 ms end of the current track, showing which track the
        // mode picks next.
        idleFor(61000);
        assertPlaying(a, true);
        menu.onRepeatModeClick(); // list -> current
        idleFor(61000);
        assertPlaying(a, true);
        menu.onRepeatModeClick(); // current -> off
        menu.onShuffleChanged(true);
        idleFor(61000);
        // With repeat off and shuffle on, playback goes on, and the next track is not a.
        assertTrue(service.isPlaying2());
        assertFalse(a.path.equals(service.getCurrentTrack().path));

        // Both modes are kept for the next start of the service.
        controller.destroy();
        start();
        assertEquals(1, binder.getVolume()); // shuffle, as the menu reads it
        // Repeat mode 0 is the off state the menu left it in.
        assertEquals(0, binder.getRepeatMode());
    }

    @Test
    public void sleepTimerPausesAfterItsMinutesOrAtTheTrackEnd() throws Exception {
        start();
        ManualTimer timer = new ManualTimer();
        // The service's own timer is replaced before any sleep timer is set, so its minute task
        // runs only on tick.
        setField(service, "timer", timer);
        Track a = track("a", 60000);
        Track b = track("b", 60000);
        binder.setQueue(new Queue(0, null), list(a, b), 0);
        idle();

        // The sleep timer dialog of the player menu: 2 minutes.
        AudioPlaybackController.setQueueIndex(2, false);
        // isPrepared reports true once the timer is set.
        assertTrue(AudioPlaybackController.isPrepared());
        // With 2 minutes, the first tick shows 1 left, the second shows 0 with playback going on,
        // and the third pauses a and turns isPrepared false.
        timer.tick(); // at 0
        assertEquals(1, AudioPlaybackController.getRepeatMode()); // minutes left in the menu
        timer.tick(); // after 1 minute
        assertEquals(0, AudioPlaybackController.getRepeatMode());
        assertTrue(service.isPlaying2());
        timer.tick();
        idle();
        assertPlaying(a, false);
        assertFalse(AudioPlaybackController.isPrepared());

        // Cancelled: minutes 0 clears it.
        AudioPlaybackController.setQueueIndex(5, false);
        // After a timer is set and prepare() is called, isPrepared is false and getRepeatMode
        // reads -1.
        AudioPlaybackController.prepare();
        assertFalse(AudioPlaybackController.isPrepared());
        assertEquals(-1, AudioPlaybackController.getRepeatMode());

        // "Play last song to end": once the time is up, playback stops at the track's end.
        AudioPlaybackController.play();
        idle();
        // 0 minutes with the play-to-end flag: the next tick ends the time while a plays on.
        AudioPlaybackController.setQueueIndex(0, true);
        timer.tick();
        // Playback resumed near the start of a, so after 30000 ms it is still within a's 60000 ms.
        idleFor(30000);
        assertPlaying(a, true);
        // 31000 ms more passes a's end; playback stops on a instead of moving to b.
        idleFor(31000);
        assertPlaying(a, false);
    }

    @Test
    public void widgetShowsTheTrackAndItsButtonsActOnTheService() throws Exception {
        start();
        Track a = track("a", 60000);
        Track b = track("b", 60000);
        binder.setQueue(new Queue(0, null), list(a, b), 0);
        idle();

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A small dark widget is added; after idling, it shows the current title.
        int id = widgets.createWidget(MediaAppWidgetProviderSmallDark.class, R.layout.appwidget_small_dark);
        idle();
        assertEquals("a", text(widgets.getViewFor(id), R.id.title));

        // The next button's click starts the service with a command, which startNextCommand
        // delivers.
        widgets.getViewFor(id).findViewById(R.id.control_next).performClick();
        startNextCommand();
        assertPlaying(b, true);
        assertEquals("b", text(widgets.getViewFor(id), R.id.title));
    }

    @Test
    public void noisyPausesAndAudioFocusPausesDucksAndResumes() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the one that plays can be found and its volume
        // read.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        start();
        Track a = track("a", 600000);
        binder.setQueue(new Queue(0, null), list(a), 0);
        idle();

        // The noisy broadcast pauses playback.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertPlaying(a, false);

        AudioPlaybackController.play();
        idle();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener of the service's latest audio-focus request, called directly.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        assertPlaying(a, false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // 2000 ms of looper time is allowed after each focus change before checking.
        idleFor(2000);
        assertPlaying(a, true);

        ShadowMediaPlayer current = null;
        // The last player in STARTED state is the one playing a.
        for (MediaPlayer p : players) {
            if (shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED) {
                current = shadowOf(p);
            }
        }
        assertEquals(1f, current.getLeftVolume(), 0.01f);
        // Ducking keeps playback going at a left volume of 0.2; regaining focus brings it back to
        // 1.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        idleFor(2000);
        assertPlaying(a, true);
        assertEquals(0.2f, current.getLeftVolume(), 0.01f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idleFor(2000);
        assertEquals(1f, current.getLeftVolume(), 0.01f);
    }

    @Test
    public void queueAndPositionAreRestoredWhenTheServiceStartsAgain() throws Exception {
        Track a = track("a", 60000);
        Track b = track("b", 60000);
        Track c = track("c", 60000);
        LibraryManager library = LibraryManager.getInstance(app);
        // The tracks are inserted through the executor, so the insert runs on the counted worker
        // and idle waits for it.
        AsyncExecutor.getInstance().execute(() ->
                ((LibraryDatabase) getField(library, "database")).trackDao().insertAll(list(a, b, c)));
        start();
        binder.setQueue(new Queue(0, null), list(a, b, c), 1);
        idle();
        // 30000 ms into b, the track at index 1.
        binder.seekTo(30000);
        idle();
        controller.destroy();

        // The second start gets a new LibraryManager instance.
        setField(null, LibraryManager.class, "instance", null);
        start();
        // Restored paused on b at 30000 ms, with all three tracks in the queue.
        assertPlaying(b, false);
        assertEquals(30000, binder.getPosition());
        assertEquals(3, binder.getQueue().size());
    }

    // ---- helpers ----

    /** Stands in for the service's Timer: the sleep task's minute ticks run when the test says. */
    public static class ManualTimer extends Timer {
        /**
         * Holds only the latest scheduled task.
         */
        private TimerTask task;

        @Override
        public void schedule(TimerTask task, long delay, long period) {
            this.task = task;
        }

        /**
         * Runs one period of the stored task on the calling thread; a task must have been
         * scheduled first.
         */
        public void tick() {
            task.run();
        }
    }

    /**
     * Records what the service's media session sends to the system (by method, the first
     * argument), and returns the session's callback, the target of its transport controls.
     */
    private Map<String, Object> recordSession() throws Exception {
        // Later calls to the same method overwrite earlier ones, so each entry is the latest
        // argument.
        Map<String, Object> calls = new HashMap<>();
        // ISession is a hidden framework interface, so it is loaded by name.
        Class<?> type = Class.forName("android.media.session.ISession");
        Object binder = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (args != null && args.length > 0) {
                calls.put(method.getName(), args[0]);
            }
            Class<?> r = method.getReturnType();
            // A proxy must not return null for a primitive result, so booleans, ints and longs get
            // false or zero.
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class || r == long.class) {
                return r == int.class ? (Object) 0 : (Object) 0L;
            }
            return null;
        });
        // The session's mBinder, declared on MediaSession, is swapped so that its calls reach the
        // proxy.
        setField(getField(service, "mediaSession"), MediaSession.class, "mBinder", binder);
        return calls;
    }

    private MediaSession.Callback sessionCallback() {
        // Two hops through private fields: the session's callback holder, then the Callback the
        // service registered inside it.
        Object handler = getField(getField(service, "mediaSession"), "mCallback");
        return (MediaSession.Callback) getField(handler, "mCallback");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void start() throws Exception {
        // Threads alive before create, to tell apart the ones onCreate starts.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        startId = 0;
        controller = Robolectric.buildService(AudioPlaybackService.class).create();
        service = controller.get();
        // Binds as a client would and turns the IBinder into the AIDL interface.
        binder = AudioPlaybackService2.Stub.asInterface(service.onBind(new Intent(app, AudioPlaybackService.class)));
        // Static controller calls now reach this service.
        AudioPlaybackController.service = binder;
        // onCreate restores the saved queue on a plain thread of its own.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Thread-N is the default name of an unnamed Thread, so the test worker is skipped;
            // each match is joined for up to 10 s.
            if (!before.contains(t) && t.getName().matches("Thread-\\d+")) {
                t.join(10000);
            }
        }
        // Runs what the restore posted back.
        idle();
    }

    private void decodingMode(String mode) {
        // commit writes at once, so a service created next reads the mode.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_decoding_mode), mode).commit();
    }

    /** A track the system player (ShadowMediaPlayer) can play, of the given length. */
    private Track track(String name, int duration) {
        String path = "/music/" + name + ".mp3";
        // Registers the path with ShadowMediaPlayer, so preparing it succeeds with the given
        // duration in ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // The title is the name and the artist is 'artist ' plus the name; the notification and
        // widget tests read these back.
        return new Track(path, "/music", name, "artist " + name, "album", 1, duration, 0);
    }

    /** A real file, for the native engine. */
    private Track wav(String name, int duration) throws Exception {
        String path = TestAudio.wav(dir.newFile(name + ".wav"), duration).getPath();
        // Unlike track, the path is a real wav in the temporary folder, for the engine to decode.
        return new Track(path, dir.getRoot().getPath(), name, "artist " + name, "album", 1, duration, 0);
    }

    private static List<Track> list(Track... tracks) {
        // A resizable copy, since Arrays.asList alone is fixed-size.
        return new ArrayList<>(Arrays.asList(tracks));
    }

    private void assertPlaying(Track track, boolean playing) {
        // Tracks are compared by path.
        assertEquals(track.path, service.getCurrentTrack().path);
        assertEquals(playing, service.isPlaying2());
    }

    /** Sends a PendingIntent and hands the service command it starts to the service. */
    private void send(PendingIntent pi) throws Exception {
        // Robolectric only records the service start; startNextCommand delivers it.
        pi.send();
        startNextCommand();
    }

    private void startNextCommand() {
        // Takes the next recorded service start and fails if none was made.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // Each command gets a new start id and flags 0.
        controller.withIntent(intent).startCommand(0, ++startId);
        idle();
    }

    private void mediaKey(int keyCode) {
        // A full press: down, then up, each an ordered media-button broadcast carrying the key
        // event, with an idle after each.
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)), null);
            idle();
        }
        // One recorded service start is delivered per call.
        startNextCommand();
    }

    /** Runs the main looper and the background worker until neither has work left. */
    private static void idle() {
        // Loops because background tasks can post back to the main looper, and main-looper tasks
        // can queue more background work.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Polls every millisecond, failing after 30000 polls, at least 30 s.
            for (int i = 0; pending.get() > 0; i++) {
                assertTrue("background work timed out", i < 30000);
                sleep(1);
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle());
    }

    private static void idleFor(long ms) {
        // Idles first so work already due runs at the current time, then moves the clock by ms,
        // running tasks as they fall due, then idles what those started.
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    private static void await(BooleanSupplier condition) {
        // Polls every 10 ms with an idle between, up to 3000 rounds, for work on threads that run
        // in real time, such as the native engine.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 3000);
            sleep(10);
            idle();
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interruption becomes an AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
    }

    public static Object getField(Object target, String name) {
        try {
            // Looks only at fields the runtime class itself declares, not inherited ones.
            Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T setField(Object target, String name, T value) throws Exception {
        // Looks the field up on target's runtime class and returns the value it replaces.
        return setField(target, target.getClass(), name, value);
    }

    @SuppressWarnings("unchecked")
    private static <T> T setField(Object target, Class<?> type, String name, T value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // The old value is read before the write and returned, so callers can restore it.
        T old = (T) f.get(target);
        f.set(target, value);
        return old;
    }
}
