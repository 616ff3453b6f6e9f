/*
 * Tests lyrics under Robolectric at three levels: the loader that finds and parses a track's
 * lyrics, the displayer that reports the current line as a position moves, and the whole app,
 * where a played track's lyrics show in the player menu. Loader tests call the static load helper,
 * which runs loadAsync and idles the main looper until the answer comes; OnlineLyricsTest reuses
 * that helper. App tests launch the app through Start, play a one-track queue and drive it with
 * Start.settle. Library singletons are dropped before and after each test, and a launched activity
 * is finished afterwards, so tests don't share state.
 */
package com.zaldetra.joiplayer.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.util.NativeUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    /**
     * Each test writes its song and its .lrc files side by side in this folder, because lookup
     * goes by the song's file name.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by play; it stays null in the loader and displayer tests.
     */
    private Activity activity;

    @After
    public void tearDown() throws Exception {
        // The app is finished only when a test launched it.
        if (activity != null) {
            Start.finish();
        }
        dropSingletons();
    }

    /** As in a fresh process, the App of each test makes its own library: drop an earlier one's. */
    @Before
    public void dropSingletons() throws Exception {
        Start.dropSingletons();
    }

    @Test
    public void anLrcIsParsedAndTheDisplayerFollowsPlayPauseAndSeek() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 500, "INAM", "Song");
        // The .lrc holds header tags, one line with two times, and a time whose text is only a
        // space.
        write("song.lrc", "[ti:Song]\n[ar:The Band]\n[00:01.00]One\n[00:04.50][00:12.00]Two\n[00:06.00] \n[00:08.25]Three");

        Lyrics lyrics = load(song);
        assertEquals("Song", lyrics.title);
        assertEquals("The Band", lyrics.artist);
        assertTrue(lyrics.synced);
        // Keys come back in ascending time, not in file order: 12000, for the second 'Two',
        // follows 8250, and the space-only line at 6000 is left out.
        assertEquals(Arrays.asList(1000L, 4500L, 8250L, 12000L), new ArrayList<>(lyrics.lines.keySet()));
        // A line with two times is kept once per time, so 'Two' appears at both 4500 and 12000.
        assertEquals(Arrays.asList("One", "Two", "Three", "Two"), new ArrayList<>(lyrics.lines.values()));

        BlockingQueue<Integer> lines = new LinkedBlockingQueue<>();
        AtomicReference<Looper> thread = new AtomicReference<>();
        // Records each reported index and the looper it was reported on, so the test can idle that
        // looper later.
        LyricsDisplayer displayer = new LyricsDisplayer() {
            @Override
            public void onLineChanged(int index) {
                thread.set(Looper.myLooper());
                lines.add(index);
            }
        };
        // loaded while paused at 5 s, as the service does: the current line only
        displayer.setLyrics(lyrics, 5000);
        assertEquals(1, next(lines));
        // play: the line is reported, and the next one comes when its time is reached
        displayer.seek(5000);
        // After seek, the test expects two reports of index 1 before the timed move.
        assertEquals(1, next(lines));
        assertEquals(1, next(lines));
        // Runs the tasks pending on the looper that made the reports, then moves the clock 3250
        // ms: 5000 + 3250 = 8250, the time of 'Three', which is index 2.
        shadowOf(thread.get()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3250));
        assertEquals(2, next(lines));
        // seek back to 2 s while playing
        displayer.startAt(2000, true);
        // 2000 lies between 1000 and 4500, so index 0, reported twice.
        assertEquals(0, next(lines));
        assertEquals(0, next(lines));
        assertEquals(0, displayer.getCurrentIndex());
        // paused: no line moves on
        shadowOf(thread.get()).idle();
        // After stop, ten more seconds on the clock, far past 12000, bring no report within 200
        // ms.
        displayer.stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        assertNull(lines.poll(200, TimeUnit.MILLISECONDS));
        displayer.release();
    }

    @Test
    public void loadedPastTheLastTimeTheLastLineIsCurrent() throws Exception {
        // Built by hand, with no file, so only the displayer is under test.
        Lyrics lyrics = new Lyrics();
        lyrics.synced = true;
        lyrics.lines.put(500L, "One");
        lyrics.lines.put(5000L, "Two");
        BlockingQueue<Integer> lines = new LinkedBlockingQueue<>();
        LyricsDisplayer displayer = new LyricsDisplayer() {
            @Override
            public void onLineChanged(int index) {
                lines.add(index);
            }
        };
        // 9000 is past the last time, 5000, so the last index, 1, is reported rather than none.
        displayer.setLyrics(lyrics, 9000);
        assertEquals(1, next(lines));
        displayer.release();
    }

    @Test
    public void lookupTakesTheTagThenTheBaseNameThenTheFullNameInEitherCase() throws Exception {
        // The name song.flac.wav has a base name, song.flac, that differs from its full name.
        File song = TestAudio.wav(dir.newFile("song.flac.wav"), 500);
        // Only the full-name file exists, and its upper-case .LRC extension still matches.
        write("song.flac.wav.LRC", "[00:01.00]full name");
        assertEquals("full name", load(song).lines.get(1000L));
        // Once song.flac.lrc exists, it wins over the full-name file.
        write("song.flac.lrc", "[00:01.00]base name");
        assertEquals("base name", load(song).lines.get(1000L));

        // Lyrics written into the file's own tag win over both .lrc files; the test expects source
        // 0 for them.
        Tag tag = NativeUtils.getTag(song.getPath());
        tag.lyrics = "[00:02.00]embedded";
        assertTrue(NativeUtils.writeTag(tag));
        Lyrics lyrics = load(song);
        assertEquals("embedded", lyrics.lines.get(2000L));
        assertEquals(0, lyrics.source);
    }

    @Test
    public void anEmptyLrcIsPassedOverForTheNextOne() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 500);
        // The base-name .lrc is empty, so lookup goes on to the full-name one.
        write("song.lrc", "");
        write("song.wav.lrc", "[00:01.00]full name");
        assertEquals("full name", load(song).lines.get(1000L));
    }

    @Test
    public void embeddedUnsyncedLyricsShowAsLinesInThePlayerMenu() throws Exception {
        // 20 s long, so it is still playing while the menu is opened.
        File song = TestAudio.wav(dir.newFile("song.wav"), 20000);
        Tag tag = NativeUtils.getTag(song.getPath());
        // Untimed text with a blank middle line.
        tag.lyrics = "First line\n\nThird line";
        assertTrue(NativeUtils.writeTag(tag));
        play(song);
        settleUntil(() -> AudioPlaybackController.getLyrics() != null);
        assertFalse(AudioPlaybackController.getLyrics().synced);

        ListView lyricsList = showLyrics();
        // Unsynced text keeps its blank line as a row, whereas a synced .lrc drops space-only
        // lines.
        assertEquals(Arrays.asList("First line", "", "Third line"), shownLines(lyricsList));
        // they follow no position: pausing and playing again leaves the highlight where it was
        String highlighted = highlightedLine(lyricsList);
        activity.findViewById(R.id.ibtn_btmbar_play).performClick();
        Start.settle(1);
        activity.findViewById(R.id.ibtn_btmbar_play).performClick();
        Start.settle(1);
        assertTrue(AudioPlaybackController.isPlaying());
        assertEquals(highlighted, highlightedLine(lyricsList));
    }

    @Test
    public void theMenuOfAPlayedTrackShowsTheLinesOfItsLrcAndTheCurrentLineFollowsSeeks() throws Exception {
        File song = TestAudio.wav(new File(dir.newFolder("music"), "song.wav"), 20000, "INAM", "Song");
        write("music/song.lrc", "[00:01.00]One\n[00:05.00]Two\n[00:09.50]Three\n[00:14.00]Four\n");
        play(song);
        settleUntil(() -> AudioPlaybackController.getLyrics() != null);
        // paused, so that only seeks move the line
        activity.findViewById(R.id.ibtn_btmbar_play).performClick();
        Start.settle(1);
        assertFalse(AudioPlaybackController.isPlaying());
        // as the seek bar does
        AudioPlaybackController.service.seekTo(6000);
        Start.settle(1);

        ListView lyricsList = showLyrics();
        assertEquals(Arrays.asList("One", "Two", "Three", "Four"), shownLines(lyricsList));
        assertEquals("Two", highlightedLine(lyricsList));

        // 10000 passes 9500, so the highlight moves to 'Three'; settleUntil waits for it to leave
        // 'Two'.
        AudioPlaybackController.service.seekTo(10000);
        settleUntil(() -> !"Two".equals(highlightedLine(lyricsList)));
        assertEquals("Three", highlightedLine(lyricsList));
    }

    @Test
    public void aTrackWithoutLyricsReportsNone() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 5000);
        // a .lrc without a timed line is no lyrics either
        write("song.lrc", "[ti:Song]\nno time here\n");
        // Collects the type of every MessageEvent posted while the song plays.
        Events events = new Events();
        EventBus.getDefault().register(events);
        // Unregistered in finally, so a failure cannot leave the subscriber on the shared default
        // bus.
        try {
            play(song);
            settleUntil(() -> events.types.contains(81));
        } finally {
            EventBus.getDefault().unregister(events);
        }
        // The test needs type 81 posted, type 80 never posted, and no lyrics held by the
        // controller.
        assertTrue(events.types.contains(81));
        assertFalse(events.types.contains(80));
        assertNull(AudioPlaybackController.getLyrics());
    }

    /** Starts the app and plays song as the only track of a queue, as the song lists do. */
    private void play(File song) throws Exception {
        activity = Start.launch();
        Start.settle(1);
        // Hands the controller a queue with this one track, starting at index 0.
        AudioPlaybackController.playQueue(new Queue(5, null), Arrays.asList(NativeUtils.getTrack(song.getPath())), 0);
        Start.settle(2);
    }

    /** Runs the app until done holds, for at most 10 seconds. */
    private static void settleUntil(BooleanSupplier done) throws InterruptedException {
        // Returns quietly when the rounds run out; the assertions that follow then fail instead.
        for (int i = 0; i < 10 && !done.getAsBoolean(); i++) {
            Start.settle(1);
        }
    }

    public static class Events {
        /**
         * Event types, in the order they arrived.
         */
        final List<Integer> types = new ArrayList<>();

        @Subscribe
        public void onMessageEvent(MessageEvent event) {
            types.add(event.getType());
        }
    }

    /** Opens the player, its menu, and there "display lyrics"; returns the shown lyrics list. */
    private ListView showLyrics() throws Exception {
        // Each click is followed by a settle, so the next view exists before it is looked up.
        activity.findViewById(R.id.player_bottom_bar).performClick();
        Start.settle(1);
        activity.findViewById(R.id.btn_player_menu).performClick();
        Start.settle(1);
        ListView menuList = (ListView) activity.findViewById(R.id.list_player_menu);
        // the last item
        menuList.performItemClick(null, 4, 0);
        Start.settle(1);
        ListView lyricsList = (ListView) activity.findViewById(R.id.list_lyrics);
        // Fails here if the menu item did not bring up the lyrics list.
        assertTrue(lyricsList.isShown());
        return lyricsList;
    }

    private static List<String> shownLines(ListView list) {
        List<String> shown = new ArrayList<>();
        // Rows between the header and footer views are the lyrics lines; adapter items are read
        // rather than views, so rows off screen count too.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            shown.add((String) list.getItemAtPosition(i));
        }
        return shown;
    }

    /** The text of the shown row that LyricsAdapter colours as the current line. */
    private static String highlightedLine(ListView list) {
        String line = null;
        // Only rows laid out on screen are checked.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Any text row not in the fixed plain colour counts as the highlighted one.
            if (row instanceof TextView && ((TextView) row).getCurrentTextColor() != 0xffe6e6e6) {
                // At most one highlighted row is allowed; if there is none, null is returned.
                assertNull(line);
                line = ((TextView) row).getText().toString();
            }
        }
        return line;
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static int next(BlockingQueue<Integer> lines) throws InterruptedException {
        // Waits up to 5 s; a timeout throws instead of unboxing null.
        Integer index = lines.poll(5, TimeUnit.SECONDS);
        if (index == null) {
            throw new AssertionError("no line reported");
        }
        return index;
    }

    /** Runs LyricsLoader.loadAsync with online lyrics off (the default) and waits for its answer. */
    private Lyrics load(File song) throws Exception {
        return load(context, NativeUtils.getTrack(song.getPath()), 10000);
    }

    /** Runs LyricsLoader.loadAsync and waits up to the given time for its answer. */
    static Lyrics load(Context context, Track track, long millis) throws Exception {
        // Holds the Lyrics, the marker 'none' for a null answer, or an AssertionError from
        // onError; null here means still waiting, which is why a null answer needs the marker.
        AtomicReference<Object> result = new AtomicReference<>();
        new LyricsLoader() {
            @Override
            public void onLyricsLoaded(Lyrics lyrics) {
                result.set(lyrics == null ? "none" : lyrics);
            }

            @Override
            public void onError(String msg) {
                result.set(new AssertionError(msg));
            }
        }.loadAsync(context, track);
        // Idles the main looper every 10 ms, so callbacks posted to it can run, until an answer
        // comes or the time is up.
        for (long end = System.currentTimeMillis() + millis; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // An error is rethrown on the test thread, where JUnit sees it.
        if (result.get() instanceof AssertionError) {
            throw (AssertionError) result.get();
        }
        // Both a 'none' answer and a timeout give null.
        return result.get() instanceof Lyrics ? (Lyrics) result.get() : null;
    }
}
