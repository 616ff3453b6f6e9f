package com.zaldetra.joiplayer.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.menu.revealmenu.PlayerMenuView;
import com.zaldetra.joiplayer.util.MediaUtils;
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

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class LyricsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lrcBesideTheTrackLoadsAndTheCurrentLineFollowsPlayPauseAndSeek() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 500, "INAM", "Song");
        write("song.lrc", "[ti:Song]\n[ar:The Band]\n[00:01.00]One\n[00:04.50][00:12.00]Two\n[00:06.00] \n[00:08.25]Three");

        Lyrics lyrics = load(song);
        assertEquals("Song", lyrics.title);
        assertEquals("The Band", lyrics.artist);
        assertTrue(lyrics.synced);
        assertEquals(Arrays.asList(1000L, 4500L, 8250L, 12000L), new ArrayList<>(lyrics.lines.keySet()));
        assertEquals(Arrays.asList("One", "Two", "Three", "Two"), new ArrayList<>(lyrics.lines.values()));

        BlockingQueue<Integer> lines = new LinkedBlockingQueue<>();
        AtomicReference<Looper> thread = new AtomicReference<>();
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
        assertEquals(1, next(lines));
        assertEquals(1, next(lines));
        shadowOf(thread.get()).idle();
        ShadowSystemClock.advanceBy(Duration.ofMillis(3250));
        assertEquals(2, next(lines));
        // seek back to 2 s while playing
        displayer.startAt(2000, true);
        assertEquals(0, next(lines));
        assertEquals(0, next(lines));
        assertEquals(0, displayer.getCurrentIndex());
        // paused: no line moves on
        shadowOf(thread.get()).idle();
        displayer.stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(10000));
        assertNull(lines.poll(200, TimeUnit.MILLISECONDS));
        displayer.release();
    }

    @Test
    public void lookupTakesTheTagThenTheBaseNameThenTheFullNameInEitherCase() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.flac.wav"), 500);
        write("song.flac.wav.LRC", "[00:01.00]full name");
        assertEquals("full name", load(song).lines.get(1000L));
        write("song.flac.lrc", "[00:01.00]base name");
        assertEquals("base name", load(song).lines.get(1000L));

        Tag tag = NativeUtils.getTag(song.getPath());
        tag.lyrics = "[00:02.00]embedded";
        assertTrue(NativeUtils.writeTag(tag));
        Lyrics lyrics = load(song);
        assertEquals("embedded", lyrics.lines.get(2000L));
        assertEquals(0, lyrics.source);
    }

    @Test
    public void embeddedUnsyncedLyricsShowAsLinesInThePlayerMenu() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 500);
        Tag tag = NativeUtils.getTag(song.getPath());
        tag.lyrics = "First line\n\nThird line";
        assertTrue(NativeUtils.writeTag(tag));

        Lyrics lyrics = load(song);
        assertFalse(lyrics.synced);
        assertEquals(Arrays.asList(0L, 1L, 2L), new ArrayList<>(lyrics.lines.keySet()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayerMenuView menu = new PlayerMenuView(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(menu);
        menu.open(0, 0, 480, 800, false, Color.BLACK, false, noActions(), null);
        menu.setLyrics(lyrics);
        menu.setMenuItems("", false, false, "", false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView menuList = menu.findViewById(R.id.list_player_menu);
        // the last item, "display lyrics"
        menuList.performItemClick(null, 4, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(menu.isExpanded());
        ListView list = menu.findViewById(R.id.list_lyrics);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<String> shown = new ArrayList<>();
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            shown.add((String) list.getItemAtPosition(i));
        }
        assertEquals(Arrays.asList("First line", "", "Third line"), shown);
    }

    @Test
    public void aTrackWithoutLyricsHasNone() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 500);
        // a .lrc without a timed line is no lyrics either
        write("song.lrc", "[ti:Song]\nno time here\n");
        assertNull(load(song));
    }

    @Test
    public void clearingTheLyricCacheRemovesTheCachedFiles() throws Exception {
        File song = TestAudio.wav(dir.newFile("song.wav"), 500);
        // the cache entry of a track is named after the hash of its file name
        File cached = new File(context.getCacheDir(), "song.wav".hashCode() + ".lrc");
        Files.write(cached.toPath(), "[00:03.00]cached".getBytes(StandardCharsets.UTF_8));
        File other = new File(context.getCacheDir(), "other.txt");
        Files.write(other.toPath(), new byte[]{1});
        Lyrics lyrics = load(song);
        assertEquals(1, lyrics.source);
        assertEquals("cached", lyrics.lines.get(3000L));

        MediaUtils.deleteLyricsCache(context);

        assertFalse(cached.exists());
        assertTrue(other.exists());
        assertEquals(0, MediaUtils.getLyricsCacheSize(context));
        assertNull(load(song));
    }

    private static PlayerMenuView.PlayerMenuActionListener noActions() {
        return (PlayerMenuView.PlayerMenuActionListener) java.lang.reflect.Proxy.newProxyInstance(
                LyricsTest.class.getClassLoader(), new Class<?>[]{PlayerMenuView.PlayerMenuActionListener.class},
                (proxy, method, args) -> null);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(dir.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static int next(BlockingQueue<Integer> lines) throws InterruptedException {
        Integer index = lines.poll(5, TimeUnit.SECONDS);
        if (index == null) {
            throw new AssertionError("no line reported");
        }
        return index;
    }

    /** Runs LyricsLoader.loadAsync with online lyrics off (the default) and waits for its answer. */
    private Lyrics load(File song) throws Exception {
        Track track = NativeUtils.getTrack(song.getPath());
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
        for (long end = System.currentTimeMillis() + 10000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (result.get() instanceof AssertionError) {
            throw (AssertionError) result.get();
        }
        return result.get() instanceof Lyrics ? (Lyrics) result.get() : null;
    }
}
