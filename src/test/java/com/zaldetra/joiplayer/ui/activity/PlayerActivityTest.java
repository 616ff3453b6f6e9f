package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.adapter.MenuAdapter;
import com.zaldetra.joiplayer.ui.medialib.HomeFragment;
import com.zaldetra.joiplayer.ui.medialib.MostPlayedFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private PlayerActivity activity;

    /**
     * As in a fresh process, the next App creates its library over its own database: the
     * singletons of an earlier test are dropped.
     */
    @BeforeClass
    public static void dropSingletons() throws Exception {
        for (Class<?> type : new Class<?>[] {LibraryManager.class, LibraryScanner.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AudioPlaybackController.service = null;
    }

    @After
    public void tearDown() throws Exception {
        Start.finish();
        dropSingletons();
    }

    private void launch() throws Exception {
        activity = (PlayerActivity) Start.launch();
        Start.settle(1);
    }

    /** Taps the row of a library menu entry (0 = songs ... 8 = settings). */
    private void choose(int entry) throws Exception {
        ListView menu = (ListView) activity.findViewById(R.id.list_media_library);
        int position = menu.getHeaderViewsCount() + entry;
        View row = menu.getChildAt(position - menu.getFirstVisiblePosition());
        menu.performItemClick(row, position, menu.getItemIdAtPosition(position));
        Start.settle(1);
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        Start.settle(1);
    }

    /** Runs the main looper, leaving the worker threads real time, until the condition holds. */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startShowsTheLibraryMenuAndTheSearchCard() throws Exception {
        launch();
        ListView menu = (ListView) activity.findViewById(R.id.list_media_library);
        List<String> entries = new ArrayList<>();
        for (int i = menu.getHeaderViewsCount(); i < menu.getCount(); i++) {
            entries.add(((MenuAdapter.MenuItem2) menu.getItemAtPosition(i)).title);
        }
        assertEquals(Arrays.asList("Songs", "Albums", "Artists", "Folders", "Folder tree", "Playlists",
                "Most played", "Recently added", "Settings"), entries);
        assertTrue(activity.findViewById(R.id.search_bar).isShown());
    }

    @Test
    public void anEntryOpensItsPageAndBackReturnsHome() throws Exception {
        launch();
        View menu = activity.findViewById(R.id.list_media_library);
        choose(6);
        Fragment page = activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof MostPlayedFragment);
        assertTrue(page.getView().isShown());
        assertFalse(menu.isShown());

        activity.onBackPressed();
        Start.settle(1);
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
        assertTrue(menu.isShown());
    }

    @Test
    public void aTrackPlayedFromAPageShowsInTheNowPlayingBarAndTheButtonsDriveTheService() throws Exception {
        File music = dir.newFolder("music");
        TestAudio.wav(new File(music, "one.wav"), 5000, "INAM", "Alpha", "IART", "Ann");
        TestAudio.wav(new File(music, "two.wav"), 5000, "INAM", "Beta", "IART", "Bob");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        choose(0);
        LibraryScanner.getInstance().startScanPaths(app, new String[] {music.getPath()});
        RecyclerView songs = (RecyclerView) activity.findViewById(R.id.rv_songs);
        await(() -> songs.findViewHolderForAdapterPosition(1) != null);
        songs.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView miniTitle = (TextView) activity.findViewById(R.id.tv_btmbar_title);
        await(() -> miniTitle.isShown() && AudioPlaybackController.isPlaying());
        assertEquals("Alpha", miniTitle.getText().toString());

        tap(R.id.ibtn_btmbar_play);
        await(() -> !AudioPlaybackController.isPlaying());
        tap(R.id.player_bottom_bar);
        assertTrue(activity.findViewById(R.id.btn_next).isShown());
        TextView title = (TextView) activity.findViewById(R.id.tv_song_title_player);
        tap(R.id.btn_next);
        await(() -> "Beta".equals(title.getText().toString()));
        tap(R.id.btn_prev);
        await(() -> "Alpha".equals(miniTitle.getText().toString()));
        tap(R.id.btn_play);
        await(AudioPlaybackController::isPlaying);
    }
}
