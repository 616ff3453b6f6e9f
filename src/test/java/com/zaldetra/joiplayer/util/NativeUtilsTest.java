package com.zaldetra.joiplayer.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.Track;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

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
        File file = TestAudio.wav(dir.newFile("song.wav"), 1500,
                "INAM", "Morning", "IART", "The Band", "IPRD", "First Light", "ITRK", "7");

        Track track = NativeUtils.getTrack(file.getPath());

        assertEquals("Morning", track.title);
        assertEquals("The Band", track.artist);
        assertEquals("First Light", track.album);
        assertEquals(7, track.trackNumber);
        assertEquals(1500, track.duration);
        assertEquals(file.getParent() + "/", track.folderPath);
        assertEquals(file.lastModified() / 1000, track.lastModified);

        // a file that isn't audio is dropped by the scan
        File broken = dir.newFile("broken.wav");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        assertNull(NativeUtils.getTrack(broken.getPath()));
    }

    @Test
    public void loadCoverDecodesTheEmbeddedPicture() throws Exception {
        File file = TestAudio.wav(dir.newFile("song.wav"), 500);
        assertNull(CoverLoader.loadCover(file.getPath()));

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        TestAudio.addCover(file, png.toByteArray());
        Bitmap cover = CoverLoader.loadCover(file.getPath());
        assertEquals(3, cover.getWidth());
        assertEquals(2, cover.getHeight());
    }
}
