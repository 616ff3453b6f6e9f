/*
 * Exercises tag, cover and folder reading on audio files generated in a temporary folder. It
 * covers a single WAV's tags and duration, its embedded picture before and after one is added, and
 * a folder scan that splits one WAV into tracks by a UTF-8 cue sheet.
 */
package com.zaldetra.joiplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.Track;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void getTrackReadsTheFilesTagsAndDuration() throws Exception {
        // IPRD carries the album and ITRK the track number; 1500 is the length in milliseconds,
        // read back as the duration.
        File file = TestAudio.wav(dir.newFile("song.wav"), 1500,
                "INAM", "Morning", "IART", "The Band", "IPRD", "First Light", "ITRK", "7");

        Track track = NativeUtils.getTrack(file.getPath());

        assertEquals("Morning", track.title);
        assertEquals("The Band", track.artist);
        assertEquals("First Light", track.album);
        assertEquals(7, track.trackNumber);
        assertEquals(1500, track.duration);
        // folderPath is the parent folder with a trailing slash.
        assertEquals(file.getParent() + "/", track.folderPath);
        // lastModified is kept in whole seconds, so the file's milliseconds are divided by 1000.
        assertEquals(file.lastModified() / 1000, track.lastModified);

        // a file that isn't audio is dropped by the scan
        File broken = dir.newFile("broken.wav");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        assertNull(NativeUtils.getTrack(broken.getPath()));
    }

    @Test
    public void loadCoverDecodesTheEmbeddedPicture() throws Exception {
        File file = TestAudio.wav(dir.newFile("song.wav"), 500);
        // A WAV with no picture gives no cover.
        assertNull(CoverLoader.loadCover(file.getPath()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 PNG encoded in memory, so the decoded size shows the embedded picture was read.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        TestAudio.addCover(file, png.toByteArray());
        Bitmap cover = CoverLoader.loadCover(file.getPath());
        assertEquals(3, cover.getWidth());
        assertEquals(2, cover.getHeight());
    }

    @Test
    public void scanReadsALongUtf8CueSheetAndNamesItsUntitledTracks() throws Exception {
        File music = dir.newFolder("music");
        TestAudio.wav(new File(music, "live.wav"), 1000, "INAM", "Whole");
        // the first kilobyte is plain ASCII, the 25th title is not, the 26th has none
        StringBuilder cue = new StringBuilder("FILE \"live.wav\" WAVE\n");
        for (int i = 1; i <= 26; i++) {
            String title = i < 25 ? "    TITLE \"Song " + i + "\"\n" : i == 25 ? "    TITLE \"Café\"\n" : "";
            // The last field of a cue time counts frames, so INDEX 01 puts track i at i frames
            // into the file.
            cue.append(String.format("  TRACK %02d AUDIO\n%s    INDEX 01 00:00:%02d\n", i, title, i));
        }
        Files.write(new File(music, "live.cue").toPath(), cue.toString().getBytes(StandardCharsets.UTF_8));

        List<Track> tracks = MediaUtils.scanTracks(0, new String[]{music.getPath()});
        // The cue sheet's 26 tracks take the place of the WAV itself, which gets no entry of its
        // own.
        assertEquals(26, tracks.size());
        assertEquals("Song 24", tracks.get(23).title);
        assertEquals("Café", tracks.get(24).title);
        // The untitled track takes the file's own title with its track number appended.
        assertEquals("Whole26", tracks.get(25).title);
    }
}
