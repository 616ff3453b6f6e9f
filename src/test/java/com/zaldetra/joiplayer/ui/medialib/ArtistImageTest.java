/*
 * Drives the app through Robolectric to check the artists page's cover download against the
 * network type. One tagged WAV in a temporary folder is scanned, and the page is opened first on a
 * mobile network and then again on Wi-Fi. Each time, the first row's cover bitmap is polled until
 * it settles. Preferences, permission and network are all set before Start.launch, and tearDown
 * ends the app before Glide and the singletons so that the next test builds its own.
 */
package com.zaldetra.joiplayer.ui.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zaldetra.joiplayer.OnlineStub;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.adapter.MenuAdapter;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ArtistImageTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public OnlineStub online = new OnlineStub();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerActivity activity;

    @After
    public void tearDown() throws Exception {
        Start.finish();
        Glide.tearDown();
        Start.dropSingletons();
    }

    // Artists page, cover download "Wi-Fi only": on a mobile network the row keeps its placeholder,
    // on Wi-Fi it shows the artist's picture from Last.fm (the stand-in's blue and yellow image).
    @Test
    public void theArtistsPageShowsTheLastFmImageWhenDownloadsAreAllowedOnTheNetwork() throws Exception {
        File music = dir.newFolder("music");
        TestAudio.wav(new File(music, "one.wav"), 5000, "INAM", "Morning Light", "IART", "The Band");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit() writes synchronously, so the activity launched below already reads this value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.key_download_cover), "1").commit();
        network(ConnectivityManager.TYPE_MOBILE);
        Glide.tearDown(); // a Glide of an earlier test's app
        activity = (PlayerActivity) Start.launch();
        openArtists();
        LibraryScanner.getInstance().startScanPaths(app, new String[] {music.getPath()});
        Bitmap placeholder = cover(false);
        // cover(false) waits two seconds past the row's first bitmap, so that a late download
        // would have arrived. The top-right pixel must then differ from the downloaded image's
        // colour at that spot.
        assertNotEquals(0xff1e3ca0, placeholder.getPixel(placeholder.getWidth() - 1, 0));

        // Leaving the page and reopening it after the network change makes its rows bind again,
        // this time under the Wi-Fi network.
        activity.onBackPressed();
        Start.settle(1);
        network(ConnectivityManager.TYPE_WIFI);
        openArtists();
        Bitmap image = cover(true);
        // cover(true) stops polling once the bitmap is 300 wide, so these checks fail if no
        // download came within its 20 seconds.
        assertEquals(300, image.getWidth());
        assertEquals(0xff1e3ca0, image.getPixel(299, 0));
        assertEquals(0xffffc828, image.getPixel(150, 150));
    }

    private void network(int type) {
        // Robolectric's shadow makes this connected network of the given type the active one for
        // anything that asks the ConnectivityManager.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void openArtists() throws Exception {
        activity.onDrawerItemSelected(new MenuAdapter.MenuItem2(R.id.menu_item_artists, null, null), null);
        Start.settle(1);
    }

    /**
     * The first row's cover, once the row is there and the downloaded image is (or, if none is
     * expected, two seconds after the row is there).
     */
    private Bitmap cover(boolean downloaded) throws Exception {
        // Polls for up to 20 real seconds. shown records when a bitmap first appeared and stays
        // fixed after that. Example: if the row appears at t=3 s with downloaded false, the loop
        // ends at the first poll past t=5 s.
        Bitmap cover = null;
        long shown = 0;
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            Start.settle(1);
            cover = firstRowCover();
            shown = cover == null || shown > 0 ? shown : System.currentTimeMillis();
            if (cover != null && (downloaded ? cover.getWidth() == 300 : System.currentTimeMillis() - shown > 2000)) {
                break;
            }
        }
        return cover;
    }

    private Bitmap firstRowCover() {
        RecyclerView.ViewHolder row = ((RecyclerView) activity.findViewById(R.id.rv_artists)).findViewHolderForAdapterPosition(0);
        // Returns null while row 0 has no view holder; otherwise the cover's drawable is cast to a
        // BitmapDrawable.
        return row == null ? null : ((BitmapDrawable) ((ImageView) row.itemView.findViewById(R.id.iv_cover)).getDrawable()).getBitmap();
    }
}
