/*
 * Opens the playlist picker with two track paths in the "extra_choosed_paths" extra, taps playlist
 * rows and checks what was stored. Stored playlists are read back through a new LibraryManager
 * each time, since the static instance is cleared through reflection before the class, after each
 * test and before each read. Library calls report through callbacks that fill an AtomicReference,
 * which await polls while settling the main looper.
 */
package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Playlist;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** The playlist picker adds the chosen tracks to a playlist, an existing or a new one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The paths are only strings handed to the picker; no files are created for them.
     */
    private final String[] paths = {"/music/a.wav", "/music/b.wav"};
    private PlaylistsActivity activity;

    /** App makes the library over this test's database, not an earlier test's. */
    @After
    public void tearDown() throws Exception {
        dropLibrary();
    }

    @BeforeClass
    public static void dropLibrary() throws Exception {
        // Clearing the static field makes the next getInstance build a new manager over the
        // current database.
        Field instance = LibraryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static <T> T await(AtomicReference<T> result) throws Exception {
        // Up to 50 settle rounds until the callback stores a value; a null after that fails the
        // test.
        for (int i = 0; i < 50 && result.get() == null; i++) {
            Start.settle(1);
        }
        assertNotNull(result.get());
        return result.get();
    }

    /** The stored playlists by name, read by a new LibraryManager, as after a restart. */
    private Map<String, List<String>> stored() throws Exception {
        // Dropping the instance first means the read comes from storage, not from the manager that
        // did the writes.
        dropLibrary();
        AtomicReference<List<Playlist>> result = new AtomicReference<>();
        LibraryManager.getInstance(app).getPlaylists(result::set);
        Map<String, List<String>> playlists = new HashMap<>();
        for (Playlist playlist : await(result)) {
            // Keyed by name, so a later playlist with the same name would replace an earlier one
            // in the map.
            playlists.put(playlist.name, playlist.tracks);
        }
        return playlists;
    }

    private RecyclerView open() throws Exception {
        Intent intent = new Intent(app, PlaylistsActivity.class).putExtra("extra_choosed_paths", paths);
        // setup() runs the picker through to resume, so its list is filled before the rows are
        // searched.
        activity = Robolectric.buildActivity(PlaylistsActivity.class, intent).setup().get();
        Start.settle(1);
        return activity.findViewById(R.id.rv_playlists);
    }

    /** Taps the row that shows the playlist of this name, and lets the picker finish. */
    private static void choose(RecyclerView list, String name) throws Exception {
        // Only rows currently laid out are searched; a playlist scrolled off screen is reported as
        // missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_playlist_name)).getText().toString())) {
                row.performClick();
                // Tapping a row adds the tracks and finishes the picker, and the extra round gives
                // both time to run.
                Start.settle(2);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theChosenTracksGoOnceToAnExistingOrANewPlaylist() throws Exception {
        AtomicReference<List<Playlist>> added = new AtomicReference<>();
        // Mix starts with only the first path, so adding both paths shows whether a track is
        // stored twice.
        LibraryManager.getInstance(app).addPlaylist(
                new Playlist("Mix", 1, 1, new ArrayList<>(Arrays.asList(paths[0]))), added::set);
        await(added);

        choose(open(), "Mix");
        assertTrue(activity.isFinishing());
        // Mix now holds both paths, with the first one still only once.
        assertEquals(Arrays.asList(paths), stored().get("Mix"));

        RecyclerView list = open();
        // Row 0 is the entry for a new playlist; tapping it shows the name field and the create
        // button.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) list.getChildAt(0).findViewById(R.id.et_new_playlist)).setText("New");
        list.getChildAt(0).findViewById(R.id.btn_new_playlist).performClick();
        Start.settle(1);
        // The new playlist appears as a row and is then chosen like an existing one.
        choose(list, "New");
        assertTrue(activity.isFinishing());
        Map<String, List<String>> playlists = stored();
        assertEquals(Arrays.asList(paths), playlists.get("New"));
        // The second pass leaves Mix as the first pass stored it.
        assertEquals(Arrays.asList(paths), playlists.get("Mix"));
    }

    @Test
    public void aRecreatedPickerShowsOneList() throws Exception {
        Intent intent = new Intent(app, PlaylistsActivity.class).putExtra("extra_choosed_paths", paths);
        // The picker is recreated after setup, and its container must still hold exactly one
        // child.
        activity = Robolectric.buildActivity(PlaylistsActivity.class, intent).setup().recreate().get();
        Start.settle(1);
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.playlists_container)).getChildCount());
    }
}
