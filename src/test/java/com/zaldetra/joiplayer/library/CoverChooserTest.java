/*
 * Robolectric test of the cover chooser dialog. It opens the chooser for a WAV, clicks the Last.fm
 * tile once the grid shows it and waits for the dialog to close. It then checks both the saved
 * cover file and the bitmap that Glide loads from the path CoverPathCache gives. await() drives
 * the main looper between polls because the chooser's work finishes on it, and assertColor()
 * allows for JPEG drift.
 */
package com.zaldetra.joiplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.zaldetra.joiplayer.OnlineStub;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.util.MediaUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CoverChooserTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public OnlineStub online = new OnlineStub();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    // Cover chooser: Last.fm (track.getinfo) gives the album's cover, the stand-in's orange and white
    // picture; chosen, it becomes the track's cover file, which the track's cover model then loads.
    @Test
    public void theLastFmCoverChosenIsSavedAsTheTracksCoverAndShown() throws Exception {
        // CoverPathCache is a static singleton; clearing it by reflection, and tearing Glide down
        // as well, makes both start from this test's app.
        Field paths = CoverPathCache.class.getDeclaredField("instance");
        paths.setAccessible(true);
        paths.set(null, null); // it keeps the covers folder of the first app that asked
        Glide.tearDown();
        File song = TestAudio.wav(dir.newFile("Morning Light.wav"), 500);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AlbumArtManager.showCoverChooser(activity, false, song.getPath(), "Morning Light", "First Light", "The Band");
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = (RecyclerView) dialog.findViewById(R.id.rv_albumart);
        // tile() gives null until the grid has bound the Last.fm row, so await keeps polling.
        await(() -> tile(grid, "Last.fm")).performClick();
        // The supplier returns the dialog only once it has been dismissed, which ends the wait.
        await(() -> dialog.isShowing() ? null : dialog);

        Bitmap saved = BitmapFactory.decodeFile(MediaUtils.getCoverFile(app, song.getPath()).getPath());
        assertEquals(300, saved.getWidth());
        // Checks the top-right pixel of the 300-pixel-wide file.
        assertColor(0xffdc5a14, saved.getPixel(299, 0));
        FutureTarget<Bitmap> shown = Glide.with(app).asBitmap()
                .load(CoverPathCache.getInstance(app).getCover(song.getPath())).submit();
        assertColor(0xffdc5a14, await(() -> shown.isDone() ? shown : null).get().getPixel(299, 0));
    }

    private static View tile(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (title.equals(((TextView) tile.findViewById(R.id.tv_title)).getText().toString())) {
                return tile;
            }
        }
        // null while no row with that title is laid out yet.
        return null;
    }

    /** Runs the main looper until the supplier has a result; the chooser works on the executor. */
    private static <T> T await(Supplier<T> result) throws InterruptedException {
        // Polls for up to 20 s, idling the looper before each check and sleeping 20 ms after a
        // miss.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = result.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        // fail throws, so the null return below is never reached.
        fail("timed out");
        return null;
    }

    /** JPEG keeps a flat colour to within a few steps. */
    private static void assertColor(int expected, int actual) {
        // Compares each of the four 8-bit channels (blue, green, red, then alpha as shift goes
        // from 0 to 24) and allows a difference of up to 6: 0xdc against 0xd8 differs by 4 and
        // passes.
        for (int shift = 0; shift < 32; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 255) - (actual >> shift & 255)) <= 6);
        }
    }
}
