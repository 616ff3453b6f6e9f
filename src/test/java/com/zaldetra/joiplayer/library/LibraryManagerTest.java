/*
 * Robolectric tests of LibraryManager over its Room database file, each starting from a fresh
 * manager as after an app restart. setUp() registers for EventBus events, clears the scanner
 * singleton, lets any manager already open settle and then calls restart(). restart() drops the
 * manager singleton, builds a new one and waits until it reads the queue, lists all tracks and
 * answers an album query. off() runs database calls on a worker thread, await() idles the main
 * looper while polling, and results() turns a callback query into a list. Tests clear events
 * before each step whose event they wait for.
 */
package com.zaldetra.joiplayer.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.arch.persistence.room.Room;
import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.dao.TrackDao;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.adapter.FileChooserAdapter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LibraryManagerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events may be posted from worker threads, and EventBus's default mode calls onEvent on the
     * posting thread, so this list must take concurrent adds while the test reads it.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private LibraryManager library;

    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.getType());
    }

    @Before
    public void setUp() throws Exception {
        EventBus.getDefault().register(this);
        // Clears the scanner singleton so that scans in this test use a new one.
        setStatic(LibraryScanner.class, null);
        // let the instance that App made (or one a former test left) settle before this test
        // opens its own on the same file
        LibraryManager made = LibraryManager.getInstance(context);
        // A timeout or a failed queue read surfaces as AssertionError, which is swallowed: an old
        // manager that cannot answer must not fail the setup.
        try {
            await(() -> off(made::getQueue) != null);
        } catch (AssertionError closed) {
        }
        library = restart();
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        // Clearing the singleton makes the next getInstance build a new manager instead of reusing
        // this test's.
        setStatic(LibraryManager.class, null);
    }

    /** A new LibraryManager over the same database, as after a restart of the app, with its tracks loaded. */
    private LibraryManager restart() throws Exception {
        setStatic(LibraryManager.class, null);
        LibraryManager manager = LibraryManager.getInstance(context);
        // A non-null queue read shows that the new manager's database answers.
        await(() -> off(manager::getQueue) != null);
        // Cleared before loading, so the wait below sees only the event of this load and not one
        // left over.
        events.clear();
        manager.loadAllTracks(true);
        await(() -> events.contains(65));
        // Also waits for one album query to answer before the manager is used.
        results(manager::getAlbums);
        return manager;
    }

    /**
     * Each reset here assumes a static field named instance; null makes the next getInstance
     * create one.
     */
    private static void setStatic(Class<?> type, Object value) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs a database call off the main thread, which Room requires. */
    public static <T> T off(Callable<T> call) {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        try {
            // Waits up to 30 s; a thrown error, a timeout or an interruption all become
            // AssertionError, so callers declare no checked exceptions.
            return task.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Counts one play, as the player does, and waits until it is stored and listed. */
    public static void play(LibraryManager library, Track track, List<Integer> events) {
        // Reads hits before the call, so the wait can look for exactly one more.
        int hits = track.hits;
        events.clear();
        library.incrementPlayCount(track);
        // Both conditions must hold: the in-memory count has risen, and the listing event has come
        // since the list was cleared.
        await(() -> track.hits == hits + 1 && events.contains(65));
    }

    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        // Checks first, so a condition that is already true returns at once without idling the
        // looper.
        while (!condition.getAsBoolean()) {
            // Fails after 30 s; otherwise it idles the main looper so that posted callbacks run,
            // then sleeps 10 ms.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Matches library queries that take a ResultCallback, so results() can pass result::set as
     * that callback.
     */
    private interface Call<T> {
        void run(LibraryManager.ResultCallback<T> callback);
    }

    private static <T> List<T> results(Call<T> call) {
        AtomicReference<List<T>> result = new AtomicReference<>();
        call.run(result::set);
        // A callback with null would leave this waiting until the 30 s timeout.
        await(() -> result.get() != null);
        return result.get();
    }

    private Track track(String path, String title, String artist, String album, int duration) {
        // The folder is the path up to and including its last slash: "/m/a.mp3" gives "/m/".
        return new Track(path, path.substring(0, path.lastIndexOf('/') + 1), title, artist,
                album, 1, duration, 100);
    }

    /** Adds tracks the way a scan does. */
    private void add(Track... tracks) {
        // Copies the current tracks and adds the new ones, so updateTracks gets the whole library
        // in one list; the call runs off the main thread.
        List<Track> all = new ArrayList<>(library.getTracks());
        all.addAll(Arrays.asList(tracks));
        off(() -> {
            library.updateTracks(all);
            return null;
        });
    }

    public static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void scanStoresTracksGroupedAndSplitsACueSheet() throws Exception {
        File a = dir.newFolder("music", "a");
        File b = dir.newFolder("music", "b");
        TestAudio.wav(new File(a, "one.wav"), 1500, "INAM", "Alpha", "IART", "X", "IPRD", "First");
        TestAudio.wav(new File(a, "two.wav"), 1500, "INAM", "Beta", "IART", "Y", "IPRD", "First");
        // 500 ms long, and it is missing from the titles below, so a track this short is not
        // stored.
        TestAudio.wav(new File(a, "short.wav"), 500, "INAM", "Too short");
        // 6000 ms long, and replaced below by the two tracks of live.cue.
        TestAudio.wav(new File(b, "live.wav"), 6000, "INAM", "Whole", "IART", "Z", "IPRD", "Live");
        try (FileOutputStream out = new FileOutputStream(new File(b, "live.cue"))) {
            // Cue times are minutes:seconds:frames at 75 frames a second, so 00:03:50 is 3 s +
            // 50/75 s, about 3667 ms; track two then runs to the 6000 ms end, which is 2333 ms.
            out.write(("PERFORMER \"Z\"\nTITLE \"Live\"\nFILE \"live.wav\" WAVE\n"
                    + "  TRACK 01 AUDIO\n    TITLE \"Cue One\"\n    INDEX 01 00:00:00\n"
                    + "  TRACK 02 AUDIO\n    TITLE \"Cue Two\"\n    INDEX 01 00:03:50\n").getBytes("UTF-8"));
        }

        events.clear();
        LibraryScanner scanner = LibraryScanner.getInstance();
        scanner.startScanPaths(context, new String[]{dir.getRoot() + "/music"});
        await(() -> !scanner.isScanning());
        // the scan's own task may list its tracks (65) before the start event is posted
        events.retainAll(Arrays.asList(50, 51, 52));
        assertEquals(50, (int) events.get(0));
        assertEquals(52, (int) events.get(events.size() - 1));

        // A restart shows that the tracks come from the database and not just from memory.
        library = restart();
        List<Track> tracks = library.getTracks();
        // "Too short" and the whole-file "Whole" track are absent.
        assertEquals(Arrays.asList("Alpha", "Beta", "Cue One", "Cue Two"), titles(tracks));
        Track cueTwo = tracks.get(3);
        assertEquals(b + "/live.wav", cueTwo.path);
        assertEquals(b + "/", cueTwo.folderPath);
        assertEquals("Z", cueTwo.artist);
        assertEquals("Live", cueTwo.album);
        assertTrue(cueTwo.fromCue);
        assertEquals(3667, cueTwo.offset);
        assertEquals(2333, cueTwo.duration);
        assertEquals("wav[cue]", cueTwo.format);
        assertEquals("wav", tracks.get(0).format);

        // Both albums count 2: "First" from one.wav and two.wav, and "Live" from the two cue
        // tracks.
        List<NamedItem> albums = results(library::getAlbums);
        assertEquals("First", albums.get(0).name);
        assertEquals(2, albums.get(0).count);
        assertEquals("Live", albums.get(1).name);
        assertEquals(2, albums.get(1).count);
        List<NameSortItem> artists = results(library::getArtists);
        // Artists X, Y and Z are listed, and the third entry is Z.
        assertEquals("Z", artists.get(2).name);
        assertEquals(2, artists.get(2).position);
        List<PathEntry> folders = results(library::getFolders);
        // The folder path keeps its trailing slash, and folder b is listed by its name.
        assertEquals(a + "/", folders.get(0).path);
        assertEquals(2, folders.get(0).position);
        assertEquals("b", folders.get(1).name);
    }

    @Test
    public void countsTracksGroupsSizeAndMinutesPlayed() throws Exception {
        File one = dir.newFile("one.mp3");
        // 1000 and 234 bytes make up the 1234-byte total checked below.
        Files_write(one, 1000);
        File two = dir.newFile("two.mp3");
        Files_write(two, 234);
        Track first = track(one.getPath(), "One", "X", "A", 60_000);
        Track cue = track(two.getPath(), "Two", "Y", "B", 30_000);
        cue.fromCue = true;
        Track cue2 = track(two.getPath(), "Three", "Y", "B", 30_000);
        cue2.fromCue = true;
        cue2.offset = 30_000;
        add(first, cue, cue2);

        // Sets hits only on the objects in memory, and getTotalDuration still gives 6 from them.
        for (Track track : library.getTracks()) {
            track.hits = 3;
        }
        assertEquals(3, library.getTracks().size());
        assertEquals(2, results(library::getAlbums).size());
        assertEquals(2, results(library::getArtists).size());
        // Both files are in the same temporary folder.
        assertEquals(1, results(library::getFolders).size());
        // each file once, however many tracks it holds
        assertEquals(Collections.singletonList(1234L), results(library::getTotalSize));
        // Minutes played: 3 plays × (60 000 + 30 000 + 30 000 ms) is 360 000 ms, or 6 minutes.
        assertEquals(6, library.getTotalDuration());
    }

    private static void Files_write(File file, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[bytes]);
        }
    }

    @Test
    public void playlistsAreCreatedRenamedFilledAndDeleted() throws Exception {
        Track song = track("/m/song.mp3", "Song", "X", "A", 1000);
        Track cue1 = track("/m/live.flac", "Live 1", "X", "A", 1000);
        cue1.fromCue = true;
        Track cue2 = track("/m/live.flac", "Live 2", "X", "A", 1000);
        cue2.fromCue = true;
        cue2.offset = 1000;
        add(song, cue1, cue2);

        Playlist created = new Playlist("Road", 5000, 5000, null);
        List<Playlist> lists = results(callback -> library.addPlaylist(created, callback));
        assertEquals(1, lists.size());
        // A new playlist comes back with an empty, not null, track list, which the adds below rely
        // on.
        assertEquals(0, lists.get(0).tracks.size());

        Playlist playlist = lists.get(0);
        playlist.name = "Trip";
        // Entries are paths; a cue track adds "|" and its offset, so this one names Live 2 at 1000
        // ms.
        playlist.tracks.add("/m/live.flac|1000");
        playlist.tracks.add("/m/song.mp3");
        // A path that is not in the library stays in the stored list but yields no track.
        playlist.tracks.add("/gone.mp3");
        lists = results(callback -> library.updatePlaylist(playlist, callback));
        assertEquals("Trip", lists.get(0).name);

        library = restart();
        Playlist stored = results(library::getPlaylists).get(0);
        assertEquals(Arrays.asList("/m/live.flac|1000", "/m/song.mp3", "/gone.mp3"), stored.tracks);
        // Listed in the playlist's order, with /gone.mp3 skipped.
        assertEquals(Arrays.asList("Live 2", "Song"),
                titles(results(callback -> library.getPlaylistTracks(stored, callback))));
        // a queue made from the playlist names it by createdAt
        assertEquals(Arrays.asList("Live 2", "Song"), titles(results(callback ->
                library.getQueueTracks(new Queue(4, String.valueOf(stored.createdAt)), callback))));

        // Deleting returns the remaining playlists, of which there are none here.
        assertTrue(LibraryManagerTest.<Playlist>results(callback -> library.deletePlaylist(stored, callback)).isEmpty());
    }

    @Test
    public void customQueueAndItsOrderSurviveARestart() throws Exception {
        add(track("/m/a.mp3", "A", "X", "L", 1000), track("/m/b.mp3", "B", "X", "L", 1000),
                track("/m/c.mp3", "C", "X", "L", 1000));
        // new tracks are in no custom queue
        assertTrue(LibraryManagerTest.<Track>results(
                callback -> library.getQueueTracks(new Queue(5, null), callback)).isEmpty());
        List<Track> queue = library.getTracks();
        // Reversing A, B, C gives C, B, A; removing index 1 leaves C, A, numbered 0 and 1.
        Collections.reverse(queue);
        queue.remove(1);
        for (int i = 0; i < queue.size(); i++) {
            queue.get(i).customOrder = i;
        }
        // queueAt is stored through updateQueue and the order through updateQueueOrder; the
        // restart checks both.
        Queue saved = off(library::getQueue);
        saved.queueAt = 5;
        library.updateQueue(saved);
        off(() -> {
            library.updateQueueOrder(queue);
            return null;
        });

        library = restart();
        Queue restored = off(library::getQueue);
        assertEquals(5, restored.queueAt);
        // B, left out of the order, is not in the restored queue.
        assertEquals(Arrays.asList("C", "A"),
                titles(results(callback -> library.getQueueTracks(restored, callback))));
    }

    @Test
    public void playCountsFeedMostPlayedAndNewTracksLeadRecentlyAdded() throws Exception {
        add(track("/m/a.mp3", "A", "X", "L", 1000), track("/m/b.mp3", "B", "X", "L", 1000));
        // a pass stamps its tracks from its start time on, one millisecond apart
        Thread.sleep(2);
        add(track("/m/c.mp3", "C", "X", "L", 1000));
        assertEquals(Arrays.asList("C", "B", "A"), titles(results(library::getRecentlyAdded)));
        assertTrue(results(library::getMostPlayed).isEmpty());

        List<Track> tracks = library.getTracks();
        // Plays B twice and C once, taking the getTracks order as A, B, C.
        for (Track track : Arrays.asList(tracks.get(1), tracks.get(1), tracks.get(2))) {
            play(library, track, events);
        }

        library = restart();
        // Most played is ordered by count, highest first, and unplayed A is left out.
        assertEquals(Arrays.asList("B", "C"), titles(results(library::getMostPlayed)));
        assertEquals(2, results(library::getMostPlayed).get(0).hits);
    }

    @Test
    public void deletingATrackRemovesItsFileRowAndListEntries() throws Exception {
        File keep = dir.newFile("keep.mp3");
        File gone = dir.newFile("gone.mp3");
        add(track(keep.getPath(), "Keep", "X", "Kept", 1000),
                track(gone.getPath(), "Gone", "Y", "Lost", 1000));
        AudioPlaybackController.service = null;

        events.clear();
        // Index 0 is the Gone track, as the file checks below show.
        AudioPlaybackController.deleteTrack(library.getTracks().get(0));
        await(() -> events.contains(63));

        // The file itself is deleted from disk, and only that file.
        assertFalse(gone.exists());
        assertTrue(keep.exists());
        assertEquals(Collections.singletonList("Keep"), titles(library.getTracks()));
        library = restart();
        assertEquals(Collections.singletonList("Keep"), titles(library.getTracks()));
        // After the restart, the album and artist of the deleted track are gone too.
        assertEquals(1, results(library::getAlbums).size());
        assertEquals("X", results(library::getArtists).get(0).name);
    }

    @Test
    public void removingOneCueTrackKeepsTheOtherTracksOfItsFile() throws Exception {
        Track cue1 = track("/m/live.flac", "Live 1", "X", "A", 1000);
        cue1.fromCue = true;
        Track cue2 = track("/m/live.flac", "Live 2", "X", "A", 1000);
        cue2.fromCue = true;
        cue2.offset = 1000;
        add(cue1, cue2);

        off(() -> {
            // Both tracks share one path, so removal must tell them apart by offset; the file's
            // other track stays.
            library.removeTracks(Collections.singletonList(cue1));
            return null;
        });
        assertEquals(Collections.singletonList("Live 2"), titles(library.getTracks()));
        library = restart();
        assertEquals(Collections.singletonList("Live 2"), titles(library.getTracks()));
    }

    @Test
    public void aPassThatAddsAndRetagsKeepsTheNewTags() throws Exception {
        add(track("/m/a.mp3", "A", "X", "L", 1000));
        Track retagged = track("/m/a.mp3", "A2", "X", "L", 1000);
        // Same path as the stored A, with a new title and lastModified; the same pass also brings
        // the new file B.
        retagged.lastModified = 200;
        List<Track> scanned = new ArrayList<>(Arrays.asList(retagged, track("/m/b.mp3", "B", "X", "L", 1000)));
        off(() -> {
            library.updateTracks(scanned);
            return null;
        });
        // The stored A is replaced by A2, not kept beside it.
        assertEquals(Arrays.asList("A2", "B"), titles(library.getTracks()));
    }

    @Test
    public void aQueueOfAnAlbumNoLongerInTheLibraryGivesNoTracks() throws Exception {
        add(track("/m/a.mp3", "A", "X", "L", 1000));
        // A queue that names an album with no tracks yields an empty list instead of failing.
        assertTrue(LibraryManagerTest.<Track>results(
                callback -> library.getQueueTracks(new Queue(1, "Gone"), callback)).isEmpty());
    }

    @Test
    public void insertingATrackWhoseIdIsTakenFailsAndKeepsTheStoredRow() throws Exception {
        // A separate in-memory database that allows main-thread queries, so the DAO can be called
        // directly.
        TrackDao tracks = Room.inMemoryDatabaseBuilder(context, LibraryDatabase.class)
                .allowMainThreadQueries().build().trackDao();
        tracks.insert(track("/m/a.mp3", "A", "X", "L", 1000));
        Track clash = track("/m/b.mp3", "B", "X", "L", 1000);
        // Reuses the stored row's id; the insert must throw instead of overwriting row A.
        clash._id = tracks.getAll().get(0)._id;
        try {
            tracks.insert(clash);
            fail("replaced");
        } catch (SQLiteConstraintException expected) {
        }
        assertEquals(Collections.singletonList("A"), titles(tracks.getAll()));
    }

    private static AlertDialog latestDialog(AlertDialog other) {
        // Waits until the newest alert dialog is a different one from other; passing null waits
        // for the first.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != other);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static int position(ListView list, String name) {
        FileChooserAdapter files = (FileChooserAdapter) list.getAdapter();
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getFile(i).getName().equals(name)) {
                return i;
            }
        }
        // -1 while the chooser has not listed the file yet.
        return -1;
    }

    /** Clicks the file once the chooser lists it. */
    private static void click(ListView list, String name) {
        await(() -> position(list, name) >= 0);
        int position = position(list, name);
        // No row view is passed; the position is given as both the position and the id.
        list.performItemClick(null, position, position);
    }

    @Test
    public void m3u8OfLibraryFilesIsImportedAndAPlaylistExported() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File lists = new File(root, "lists");
        lists.mkdirs();
        String song = root + "/song.mp3";
        add(track(song, "Song", "X", "A", 1000));
        Files.write(new File(lists, "road.trip.m3u8").toPath(),
                ("#EXTM3U\n" + song + "\n/elsewhere/other.mp3\n" + song + "\n").getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        new PlaylistFileChooser().showPlaylistChooser(activity, false);
        ListView list = latestDialog(null).findViewById(R.id.list_files);
        // Opens root and then its lists folder, waiting for each entry to appear.
        click(list, root.getName());
        click(list, "lists");
        // Kept so that the wait below can tell the rename dialog apart from this one.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        click(list, "road.trip.m3u8");
        AlertDialog rename = latestDialog(chooser);
        // The offered name is cut at the first dot: road.trip.m3u8 gives road.
        assertEquals("road", ((EditText) rename.findViewById(R.id.et_rename)).getText().toString());
        events.clear();
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> events.contains(100));
        Playlist imported = results(library::getPlaylists).get(0);
        assertEquals("road", imported.name);
        // The entry that is not in the library is dropped; the song's two entries are both kept,
        // in order.
        assertEquals(Arrays.asList(song, song), imported.tracks);

        imported.name = "out";
        // A cue entry with no matching library track, to show that export writes entries as they
        // are.
        imported.tracks.add("/m/live.flac|3000");
        new PlaylistFileChooser().showExportDialog(activity, false, imported);
        AlertDialog folders = latestDialog(rename);
        await(() -> ((ListView) folders.findViewById(R.id.list_files)).getAdapter().getCount() > 0);
        // Confirms the folder, which the file check below finds to be root.
        folders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the next dialog before the file is read.
        latestDialog(folders);
        // One line per entry, with no #EXTM3U header line.
        assertEquals(Arrays.asList(song, song, "/m/live.flac|3000"),
                Files.readAllLines(new File(root, "out.m3u8").toPath()));
    }

    @Test
    public void aVersion3DatabaseIsMigrated() throws Exception {
        File file = context.getDatabasePath("library.db");
        // Starts from no database, so the hand-made version 3 schema is the one opened.
        SQLiteDatabase.deleteDatabase(file);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Track (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, path TEXT,"
                + " folder TEXT, title TEXT, artist TEXT, album TEXT, playedTimes INTEGER NOT NULL,"
                + " duration INTEGER NOT NULL, createdAt INTEGER NOT NULL, lastModified INTEGER NOT NULL,"
                + " orderInQueue INTEGER NOT NULL, offset INTEGER NOT NULL, fromCue INTEGER NOT NULL)");
        old.execSQL("CREATE INDEX index_Track_path ON Track(path)");
        old.execSQL("CREATE TABLE Album (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, artist TEXT)");
        old.execSQL("CREATE TABLE Artist (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT)");
        old.execSQL("CREATE TABLE Folder (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT, path TEXT)");
        old.execSQL("CREATE TABLE Playlist (id INTEGER NOT NULL, name TEXT,"
                + " createdAt INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, lastModified INTEGER NOT NULL, tracks TEXT)");
        old.execSQL("CREATE TABLE Queue (id INTEGER NOT NULL, queueAt INTEGER NOT NULL, queueAtName TEXT, PRIMARY KEY(id))");
        // Values follow the column order: playedTimes is 4, duration is 1000 and orderInQueue is
        // -1.
        old.execSQL("INSERT INTO Track VALUES (1, '/m/a.mp3', '/m/', 'Old', 'X', 'A', 4, 1000, 1, 1, -1, 0, 0)");
        // Version 3 makes the next open run the migration to the current schema.
        old.setVersion(3);
        old.close();

        library = restart();
        Track track = library.getTracks().get(0);
        assertEquals("Old", track.title);
        // The old playedTimes column now reads as hits, and the new track number starts at 0.
        assertEquals(4, track.hits);
        assertEquals(0, track.trackNumber);
    }
}
