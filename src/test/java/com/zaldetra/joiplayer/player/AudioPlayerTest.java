/*
 * Runs AudioPlayer inside a Robolectric-built playback service over generated WAV files. It checks
 * that playback reports its end through the Handler given to the constructor, and that a trimmed
 * track's position survives output and decoder changes. The player posts its messages to the main
 * looper. So the test thread sleeps and idles that looper by hand to get them delivered.
 */
package com.zaldetra.joiplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zaldetra.joiplayer.TestAudio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    // The default decoding mode (1, FFmpeg + OpenSL ES) plays through NativePlayer.
    @Test
    public void playsAFileToTheEndInTheDefaultDecodingMode() throws Exception {
        // Only the what codes are kept, so the whole sequence can be checked with one list
        // equality; a duplicate or extra message would fail it.
        final List<Integer> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        AudioPlayer player = new AudioPlayer(Robolectric.buildService(AudioPlaybackService.class).get(), handler);

        // With 0 and 600 the range covers the whole 600 ms file, and the final true starts
        // playback at once, which the next assertion relies on.
        player.open(TestAudio.wav(dir.newFile("a.wav"), 600).getPath(), 0, 600, 0, true);
        assertTrue(player.isPlaying());
        Thread.sleep(150);
        // 150 ms of sleep must move the position by at least 100 ms, leaving 50 ms slack for
        // start-up.
        assertTrue(player.getPosition() >= 100);

        // Up to 100 rounds of 20 ms, about 2 s, idling the main looper each round so the end
        // message is dispatched; the loop stops at the first message.
        for (int i = 0; i < 100 && messages.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // 7: the track ended (the service counts the play and moves on)
        assertEquals(Collections.singletonList(7), messages);
        assertFalse(player.isPlaying());
        player.release();
    }

    // A cue track starting 2 s into its file keeps its place when the output or the decoder changes.
    @Test
    public void aTrimmedTrackKeepsItsPositionAcrossBitDepthAndDecodingModeChanges() throws Exception {
        AudioPlayer player = new AudioPlayer(Robolectric.buildService(AudioPlaybackService.class).get(),
                new Handler(Looper.getMainLooper()));
        // getPosition returns the 1000 passed to open, so positions count from the track's start
        // at 2000 ms, not from the file's start (which would give 3000).
        player.open(TestAudio.wav(dir.newFile("a.wav"), 6000).getPath(), 2000, 3000, 1000, false);
        assertEquals(1000, player.getPosition());
        // Each change rebuilds part of the playback chain, and the position must be carried over
        // rather than reset to the track's start.
        player.setOutputBitDepth(24);
        assertEquals(1000, player.getPosition());
        player.setDecodingMode("2");
        assertEquals(1000, player.getPosition());
        player.release();
    }
}
