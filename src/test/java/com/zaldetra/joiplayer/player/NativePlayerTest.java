/*
 * Drives NativePlayer directly. Each test builds a player tied to the application whose listener
 * callbacks append to a blocking queue, and the test thread polls that queue with a timeout, so
 * events from any thread are seen in order. One test plays a trimmed range to its end and then
 * opens an empty file to get an error. The other enables visualization and reads spectrum frames
 * delivered through the Visualizer singleton.
 */
package com.zaldetra.joiplayer.player;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zaldetra.joiplayer.TestAudio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * poll with a timeout returns null when nothing arrives, so a missing event fails the
     * assertEquals instead of hanging the test.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private NativePlayer newPlayer() {
        NativePlayer player = new NativePlayer();
        // initPlayer runs before the listener is set and before any open.
        player.initPlayer(RuntimeEnvironment.getApplication());
        player.setPlaybackListener(new NativePlayer.PlaybackListener() {
            @Override
            public void onPrepared() {
                events.add("prepared");
            }

            @Override
            public void onTrackEnded() {
                events.add("ended");
            }

            @Override
            public void onError() {
                events.add("error");
            }
        });
        return player;
    }

    // A cue sub-track: open(path, autoPlay, offset, duration, mode), then seek to its offset.
    @Test
    public void playsTheTrimmedRangeToItsEnd() throws Exception {
        NativePlayer player = newPlayer();
        // Offset 1000 and duration 500 in a 2000 ms file; with autoPlay false the player prepares
        // but stays paused.
        player.open(TestAudio.wav(dir.newFile("a.wav"), 2000).getPath(), false, 1000, 500, 0);
        assertEquals("prepared", events.poll(5, SECONDS));
        assertFalse(player.isPlaying());

        player.seek(1000);
        player.play();
        assertTrue(player.isPlaying());
        Thread.sleep(150);
        // Positions are in file time: starting from 1000, 150 ms of play must pass 1100.
        assertTrue(player.getSeekPos() > 1100);

        assertEquals("ended", events.poll(5, SECONDS));
        assertFalse(player.isPlaying());
        // Playback stops at 1000 + 500 = 1500, the range's end, not at the file's end at 2000.
        assertEquals(1500, player.getSeekPos());

        // A zero-byte file cannot be decoded, so the listener hears onError rather than
        // onPrepared.
        player.open(dir.newFile("empty.wav").getPath(), false, 0, 0, 0);
        assertEquals("error", events.poll(5, SECONDS));
        player.release();
    }

    // AlbumArtBgView's spectrum: frames of the file's 440 Hz tone reach the listener on the main thread.
    @Test
    public void visualizationSendsSpectrumFramesOfTheFile() throws Exception {
        // One-element arrays let the anonymous listener hand results back, because captured locals
        // must be effectively final.
        final float[][] frame = new float[1][];
        final int[] rate = new int[1];
        Visualizer.DataCaptureListener listener = new Visualizer.DataCaptureListener() {
            @Override
            public void onDataCapture(float[] fft, int n, int samplingRate) {
                // The callback runs during idle() on the test thread, so a failed assertion here
                // propagates into the test.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                frame[0] = fft;
                rate[0] = samplingRate;
            }
        };
        Visualizer.getInstance().addDataCaptureListener(listener);
        NativePlayer player = newPlayer();
        // Enabled before open so frames are produced from the first buffers.
        player.setVisualizationEnabled(true);
        player.open(TestAudio.wav(dir.newFile("a.wav"), 2000).getPath(), true, 0, 0, 0);
        for (int i = 0; i < 100 && frame[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Both are released before the assertions, so the singleton is released even when an
        // assertion below fails.
        player.release();
        Visualizer.getInstance().release();

        assertEquals(8000, rate[0]);
        // 440 / 15.625 = 28.2, so the tone's energy peaks in bin 28.
        int peak = 0;
        for (int k = 0; k < frame[0].length; k++) {
            // Keeps the earliest bin on ties.
            peak = frame[0][k] > frame[0][peak] ? k : peak;
        }
        // bins are rate / 512 = 15.6 Hz wide
        assertEquals(28, peak);
    }
}
