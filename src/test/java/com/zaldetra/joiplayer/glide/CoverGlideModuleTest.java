/*
 * Robolectric tests that Glide, through the app's setup, turns a CoverModel into a Bitmap of the
 * picture embedded in a WAV. song() writes a tagged WAV with a blank PNG of a chosen size, and it
 * points the custom cover path at a file that is never created, so the embedded picture is what
 * loads. load() submits the request and pumps the main looper until it is done. Glide is torn down
 * after each test, so the next test builds it afresh.
 */
package com.zaldetra.joiplayer.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.FutureTarget;
import com.zaldetra.joiplayer.TestAudio;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CoverGlideModuleTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    // A list row's cover: Glide, set up by CoverGlideModule, loads a CoverModel through
    // CoverLoader and CoverFetcher, which falls back to the art embedded in the audio file.
    @Test
    public void glideLoadsTheEmbeddedCoverOfACoverModel() throws Exception {
        Bitmap bitmap = load(song("song.wav", 3, 2));
        assertEquals(3, bitmap.getWidth());
        assertEquals(2, bitmap.getHeight());
    }

    // Two files copied together keep the same times, and each keeps its own cover.
    @Test
    public void twoFilesWithTheSameTimesShowTheirOwnCovers() throws Exception {
        CoverModel first = song("first.wav", 3, 2);
        CoverModel second = song("second.wav", 5, 4);
        // Both files now share a modification time; the second load must still give its own
        // 5-pixel-wide picture, not the first's.
        assertTrue(new File(second.audioPath).setLastModified(new File(first.audioPath).lastModified()));
        assertEquals(3, load(first).getWidth());
        // A separate CoverModel instance with the same paths is what gets loaded.
        assertEquals(5, load(new CoverModel(second.customCoverPath, second.audioPath)).getWidth());
    }

    private CoverModel song(String name, int width, int height) throws Exception {
        File song = TestAudio.wav(dir.newFile(name), 500);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
        TestAudio.addCover(song, png.toByteArray());
        return new CoverModel(new File(dir.getRoot(), "none.jpg").getPath(), song.getPath());
    }

    private static Bitmap load(CoverModel model) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RequestManager requests = Glide.with(context);
        // Fails unless the app's Glide setup hands out its own CoverRequestManager.
        assertTrue(requests instanceof CoverRequestManager);
        FutureTarget<Bitmap> cover = requests.asBitmap().load(model).submit();
        // Glide hands results over on the main looper, which this test thread runs
        for (long end = System.currentTimeMillis() + 10000; !cover.isDone() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return cover.get();
    }
}
