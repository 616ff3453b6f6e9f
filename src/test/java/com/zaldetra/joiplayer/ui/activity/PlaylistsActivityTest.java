package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Playlist;

import org.junit.Before;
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

/** F5: the playlist picker adds the chosen tracks to a playlist, an existing or a new one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] paths = {"/music/a.wav", "/music/b.wav"};

    /** A library over this test's database, not one an earlier test left. */
    @Before
    public void dropLibrary() throws Exception {
        Field instance = LibraryManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** The stored playlists by name, read by a new LibraryManager, as after a restart. */
    private Map<String, List<String>> stored() throws Exception {
        dropLibrary();
        AtomicReference<List<Playlist>> result = new AtomicReference<>();
        LibraryManager.getInstance(app).getPlaylists(result::set);
        while (result.get() == null) {
            Start.settle(1);
        }
        Map<String, List<String>> playlists = new HashMap<>();
        for (Playlist playlist : result.get()) {
            playlists.put(playlist.name, playlist.tracks);
        }
        return playlists;
    }

    private RecyclerView open(PlaylistsActivity[] activity) throws Exception {
        Intent intent = new Intent(app, PlaylistsActivity.class).putExtra("extra_choosed_paths", paths);
        activity[0] = Robolectric.buildActivity(PlaylistsActivity.class, intent).setup().get();
        Start.settle(1);
        return activity[0].findViewById(R.id.rv_playlists);
    }

    /** Taps the row that shows the playlist of this name, and lets the picker finish. */
    private static void choose(RecyclerView list, String name) throws Exception {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_playlist_name)).getText().toString())) {
                row.performClick();
                Start.settle(2);
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theChosenTracksGoOnceToAnExistingOrANewPlaylist() throws Exception {
        AtomicReference<List<Playlist>> added = new AtomicReference<>();
        LibraryManager.getInstance(app).addPlaylist(
                new Playlist("Mix", 1, 1, new ArrayList<>(Arrays.asList(paths[0]))), added::set);
        while (added.get() == null) {
            Start.settle(1);
        }

        PlaylistsActivity[] activity = new PlaylistsActivity[1];
        choose(open(activity), "Mix");
        assertTrue(activity[0].isFinishing());
        assertEquals(Arrays.asList(paths), stored().get("Mix"));

        RecyclerView list = open(activity);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) list.getChildAt(0).findViewById(R.id.et_new_playlist)).setText("New");
        list.getChildAt(0).findViewById(R.id.btn_new_playlist).performClick();
        Start.settle(1);
        choose(list, "New");
        assertTrue(activity[0].isFinishing());
        Map<String, List<String>> playlists = stored();
        assertEquals(Arrays.asList(paths), playlists.get("New"));
        assertEquals(Arrays.asList(paths), playlists.get("Mix"));
    }
}
