/*
 * Exercises the media library pages under Robolectric. setUp writes three tagged WAVs into two
 * folders under the external storage root, makes fresh LibraryManager and LibraryScanner
 * singletons, scans the root, binds AudioPlaybackService and brings PlayerActivity back to the
 * library menu. Each test opens a page through the drawer handler and acts by clicks, long
 * presses, popup choices, dialogs or raw touch events. It then polls the rows on screen, the
 * playback queue or the stored playlists. Looper time moves only through idle(); waitFor repeats
 * it with short real sleeps so that work on other threads can land.
 */
package com.zaldetra.joiplayer.ui.medialib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.arch.persistence.db.SupportSQLiteDatabase;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.library.LibraryDatabase;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryManagerTest;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.Playlist;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.player.AudioPlaybackService;
import com.zaldetra.joiplayer.player.AudioPlaybackServiceTest;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.ui.activity.PlaylistsActivity;
import com.zaldetra.joiplayer.ui.adapter.MenuAdapter;
import com.zaldetra.joiplayer.ui.adapter.PlaylistAdapter;
import com.zaldetra.joiplayer.util.AppSettings;

import androidx.test.platform.app.InstrumentationRegistry;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The library pages, opened from PlayerActivity's library menu over a scanned library of three
 * tracks in two folders, with the playback service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The bus calls onEvent on the posting thread, which may be a worker, while polls read the
     * list on the test thread; that is why it is a copy-on-write list.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    private ServiceController<AudioPlaybackService> service;
    private ActivityController<PlayerActivity> player;
    private PlayerActivity activity;

    /**
     * Records each posted MessageEvent's type. setUp waits for particular types to arrive after
     * the load and after the scan.
     */
    @Subscribe
    public void onEvent(MessageEvent event) {
        events.add(event.getType());
    }

    @Before
    public void setUp() throws Exception {
        // Frames come only as idle() moves the clock, so an endless animation can't hold it.
        ShadowChoreographer.setPaused(true);
        // A new bus: the old one's subscribers are earlier tests' pages, and its main-thread
        // poster may still wait for a message of an earlier test's looper.
        setStatic(EventBus.class, "defaultInstance");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Under the storage root, where the folder tree starts.
        File root = Environment.getExternalStorageDirectory();
        File a = new File(root, "a");
        File b = new File(root, "b");
        // mkdirs returns false for a folder that already exists, so this also checks that neither
        // folder is left from before.
        assertTrue(a.mkdirs() && b.mkdirs());
        // These are RIFF INFO tags: INAM is the title, IART the artist and IPRD the album. Alpha
        // and Gamma share the artist Xeno, and Alpha and Beta share the album First.
        TestAudio.wav(new File(a, "one.wav"), 1500, "INAM", "Alpha", "IART", "Xeno", "IPRD", "First");
        TestAudio.wav(new File(a, "two.wav"), 1500, "INAM", "Beta", "IART", "Yuma", "IPRD", "First");
        TestAudio.wav(new File(b, "three.wav"), 1500, "INAM", "Gamma", "IART", "Xeno", "IPRD", "Second");

        // App made a LibraryManager, on this test's database or an earlier test's: a new one is
        // made once that one's first use of the database is over (two at once collide).
        LibraryManager made = LibraryManager.getInstance(app);
        // Polls until the old manager's queue, read through LibraryManagerTest.off, is non-null;
        // only then are the singleton fields cleared.
        await(() -> LibraryManagerTest.off(made::getQueue) != null);
        setStatic(LibraryManager.class, "instance");
        setStatic(LibraryScanner.class, "instance");
        // Registered before loadAllTracks so that its event can't be missed.
        EventBus.getDefault().register(this);
        LibraryManager.getInstance(app).loadAllTracks(true);
        await(() -> events.contains(65));
        // The scan starts only once event type 65 has arrived, and setUp goes on once type 52 has.
        LibraryScanner.getInstance().startScanPaths(app, new String[]{root.getPath()});
        await(() -> events.contains(52));

        service = Robolectric.buildService(AudioPlaybackService.class).create();
        // Any bindService for this component gets the created service's binder, so PlayerActivity
        // binds to that very service object.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), service.get().onBind(new Intent()));
        // In touch mode, as a phone is.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // setup() takes the activity through create, start, post-create, resume and visible.
        player = Robolectric.buildActivity(PlayerActivity.class).setup();
        activity = player.get();
        settle();
        // from the launch page back to the library menu
        activity.onBackPressed();
        settle();
    }

    @After
    public void tearDown() throws Exception {
        // The activity goes first, so it unbinds before the service is destroyed.
        player.pause().stop().destroy();
        service.destroy();
        // The pool's tasks of this test end within it: a late one would cache this test's storage
        // folder for the next test.
        ThreadPoolExecutor pool = (ThreadPoolExecutor)
                AudioPlaybackServiceTest.getField(AsyncExecutor.getInstance(), "executor");
        // Polls until no task of AsyncExecutor's pool is running.
        await(() -> pool.getActiveCount() == 0);
        ShadowChoreographer.setPaused(false);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Cleared again so that no later test posts to this test's pages.
        setStatic(EventBus.class, "defaultInstance");
    }

    /**
     * Nulls a static field by reflection, so the next getInstance or getDefault builds a new
     * object. getDeclaredField finds only fields declared on that exact class.
     */
    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due on the main thread, with a frame's time for layout and animation. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Lets animations end. */
    private static void settle() {
        // A hundred frames, which is 1.6 s of looper time.
        for (int i = 0; i < 100; i++) {
            idle();
        }
    }

    /**
     * Polls up to 500 times, each round being one 16 ms frame of looper time plus 10 ms of real
     * sleep, so about 8 s of looper time in all. It returns the last check instead of failing, so
     * callers can follow with an assert that shows the actual values.
     */
    private static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return condition.getAsBoolean();
    }

    private static void await(BooleanSupplier condition) {
        assertTrue("timed out", waitFor(condition));
    }

    /** Opens a page from the library menu and returns it. */
    private BaseFragment open(int menuId) {
        // The handler takes a menu item and an ElementTransition, for which fresh views serve as
        // image and text. One frame of idle lets the fragment transaction run before top() reads
        // the container.
        activity.onDrawerItemSelected(new MenuAdapter.MenuItem2(menuId, null, ""),
                new ElementTransition(new ImageView(activity), new TextView(activity)));
        idle();
        return top();
    }

    /** The page or panel added last. */
    private BaseFragment top() {
        return (BaseFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static RecyclerView list(BaseFragment page, int id) {
        RecyclerView list = page.getView().findViewById(id);
        // Waits for at least one row, so callers reading rows see a populated list.
        await(() -> list.getChildCount() > 0);
        return list;
    }

    /** The titles the list shows, in order. */
    private static List<String> shown(RecyclerView list) {
        return shown(list, R.id.tv_title);
    }

    /**
     * Reads only the attached child views, so the titles are the rows on screen in layout order,
     * not the whole adapter.
     */
    private static List<String> shown(RecyclerView list, int textId) {
        idle();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return titles;
    }

    private static void assertShown(RecyclerView list, String... titles) {
        assertShown(list, R.id.tv_title, titles);
    }

    private static void assertShown(RecyclerView list, int textId, String... titles) {
        List<String> want = Arrays.asList(titles);
        // Polls first and then asserts, so a mismatch reports both lists.
        waitFor(() -> want.equals(shown(list, textId)));
        assertEquals(want, shown(list, textId));
    }

    private static View row(RecyclerView list, int position) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(RecyclerView list, String title) {
        // Indexes by child index, which matches the order of shown(); the title must be among the
        // rows on screen.
        return list.getChildAt(shown(list).indexOf(title));
    }

    private static List<String> titles(List<Track> tracks) {
        List<String> titles = new ArrayList<>();
        for (Track track : tracks) {
            titles.add(track.title);
        }
        return titles;
    }

    /** Waits for the playback queue to hold these titles, the one at index being current. */
    private static void assertQueue(int index, String... titles) {
        List<String> want = Arrays.asList(titles);
        // All three conditions must hold at the same poll before the asserts run.
        waitFor(() -> AudioPlaybackController.getQueue() != null
                && want.equals(titles(AudioPlaybackController.getQueue()))
                && AudioPlaybackController.getQueueIndex() == index);
        assertEquals(want, titles(AudioPlaybackController.getQueue()));
        assertEquals(index, AudioPlaybackController.getQueueIndex());
    }

    /** Chooses the item of that title in the popup menu that is showing. */
    private void choose(int title) {
        // The latest popup's content must be a ListView of menu rows. Each row is built afresh
        // with getView and compared by its text against the string resource, and the first match
        // is clicked with its position and id. The call fails when nothing matches.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View item = items.getAdapter().getView(i, null, items);
            if (((TextView) item.findViewById(R.id.menu_item_text)).getText().equals(activity.getString(title))) {
                items.performItemClick(item, i, items.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        fail("no item " + activity.getString(title));
    }

    /**
     * Tapping row 1 queues the whole list in order, with Beta current at index 1.
     */
    @Test
    public void songsPageListsTheLibraryAndPlaysFromTheTappedTrack() {
        RecyclerView list = list(open(R.id.menu_item_songs), R.id.rv_songs);
        assertShown(list, "Alpha", "Beta", "Gamma");
        row(list, 1).performClick();
        assertQueue(1, "Alpha", "Beta", "Gamma");
    }

    /**
     * With no queue yet, add to queue makes Gamma the only track, and the bottom bar shows its
     * title.
     */
    @Test
    public void addingToAnEmptyQueueShowsTheTrackInTheMiniPlayer() {
        RecyclerView list = list(open(R.id.menu_item_songs), R.id.rv_songs);
        row(list, 2).performLongClick();
        choose(R.string.add_to_queue);
        TextView title = activity.findViewById(R.id.tv_btmbar_title);
        await(title::isShown);
        assertEquals("Gamma", title.getText().toString());
    }

    /**
     * Row 0 opens the album First as a sub page whose first row is its header. Long press on
     * Second and Play replaces the queue with Gamma alone. Adding the artist Yuma then appends
     * Beta after it.
     */
    @Test
    public void albumAndArtistPagesOpenTracksAndPlayOrQueueFromThePopup() {
        RecyclerView albums = list(open(R.id.menu_item_albums), R.id.rv_albums);
        assertShown(albums, "First", "Second");
        row(albums, 0).performClick();
        settle();
        assertShown(list(top(), R.id.rv_sub_songs), "First", "Alpha", "Beta");
        row(albums, 1).performLongClick();
        choose(R.string.play);
        assertQueue(0, "Gamma");

        RecyclerView artists = list(open(R.id.menu_item_artists), R.id.rv_artists);
        assertShown(artists, "Xeno", "Yuma");
        row(artists, 1).performLongClick();
        choose(R.string.add_to_queue);
        assertQueue(0, "Gamma", "Beta");
    }

    /**
     * Folder titles are names under the storage root. The flat page opens b as a header plus its
     * track and returns to FolderFragment on back. The tree page starts at the root and lists ..
     * and the subfolders, and playing Beta inside a queues only that folder's two tracks.
     */
    @Test
    public void folderPagesOpenAFolderGoBackUpAndPlayATrack() {
        RecyclerView folders = list(open(R.id.menu_item_folders), R.id.rv_folders);
        assertShown(folders, "a", "b");
        row(folders, 1).performClick();
        settle();
        assertShown(list(top(), R.id.rv_sub_songs), "b", "Gamma");
        activity.onBackPressed();
        settle();
        assertTrue(top() instanceof FolderFragment);

        RecyclerView tree = list(open(R.id.menu_item_hierarchical_folders), R.id.rv_hierarchical_folders);
        assertShown(tree, Environment.getExternalStorageDirectory().getName());
        row(tree, 0).performClick();
        // Subfolders come in no set order.
        await(() -> shown(tree).containsAll(Arrays.asList("..", "a", "b")));
        row(tree, "a").performClick();
        assertShown(tree, "..", "Alpha", "Beta");
        row(tree, 2).performClick();
        assertQueue(1, "Alpha", "Beta");
        // Back goes to the list, which keeps the focus it asks for in touch mode.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        await(() -> shown(tree).containsAll(Arrays.asList("..", "a", "b")));
    }

    /** Presses OK on the dialog showing, after typing the text in its name field if given. */
    private void confirm(String text) {
        // text is null for dialogs with nothing to type; otherwise the name goes into the
        // et_rename field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.et_rename)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Row 0 of the playlists page is the new-playlist row with an empty name, and each new
     * playlist appears above older ones, so Mix comes before Old. Deleting row 2 removes Old, and
     * renaming row 1 turns Mix into Best.
     */
    @Test
    public void playlistsPageCreatesRenamesDeletesAndOpensAPlaylist() {
        RecyclerView list = list(open(R.id.menu_item_playlists), R.id.rv_playlists);
        for (String name : new String[]{"Old", "Mix"}) {
            row(list, 0).performClick();
            ((EditText) row(list, 0).findViewById(R.id.et_new_playlist)).setText(name);
            row(list, 0).findViewById(R.id.btn_new_playlist).performClick();
        }
        assertShown(list, R.id.tv_playlist_name, "", "Mix", "Old");
        row(list, 2).performLongClick();
        choose(R.string.delete);
        confirm(null);
        row(list, 1).performLongClick();
        choose(R.string.rename);
        confirm("Best");
        assertShown(list, R.id.tv_playlist_name, "", "Best");

        // Tracks come in through the playlist picker, which "add to playlist" opens.
        File root = Environment.getExternalStorageDirectory();
        // The picker's extra carries all three paths; tapping its row 1, Best, stores them there
        // and finishes the picker.
        PlaylistsActivity picker = Robolectric.buildActivity(PlaylistsActivity.class, new Intent()
                .putExtra("extra_choosed_paths", new String[]{root + "/a/one.wav", root + "/a/two.wav", root + "/b/three.wav"}))
                .setup().get();
        RecyclerView pickerList = list((BaseFragment) picker.getFragmentManager().findFragmentById(R.id.playlists_container), R.id.rv_playlists);
        row(pickerList, 1).performClick();
        await(picker::isFinishing);

        row(list, 1).performClick();
        settle();
        RecyclerView tracks = list(top(), R.id.rv_sub_songs);
        assertShown(tracks, "Best", "Alpha", "Beta", "Gamma");
        row(tracks, 2).performClick();
        assertQueue(1, "Alpha", "Beta", "Gamma");

        // Drag Beta by its handle above Alpha (pulling down at the top stretches the header).
        View handle = row(tracks, 2).findViewById(R.id.drag_handle);
        // The touch starts at the handle's centre in window coordinates. Forty moves of -2 px lift
        // Beta by 80 px to above Alpha, and the saved order must follow.
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        drag(tracks, at[0] + handle.getWidth() / 2, at[1] + handle.getHeight() / 2, 0, -2, 40);
        assertShown(tracks, "Best", "Beta", "Alpha", "Gamma");
        String two = root + "/a/two.wav", one = root + "/a/one.wav", three = root + "/b/three.wav";
        assertSaved(two, one, three);

        // Swipe Gamma away to the left, then undo.
        View gamma = row(tracks, 3);
        // Twenty moves of -10 px carry the touch 200 px left of the row's centre and swipe Gamma
        // out. The snackbar's action must restore it both on the page and in the saved list.
        drag(tracks, gamma.getWidth() / 2, gamma.getTop() + gamma.getHeight() / 2, -10, 0, 20);
        assertShown(tracks, "Best", "Beta", "Alpha");
        assertSaved(two, one);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertShown(tracks, "Best", "Beta", "Alpha", "Gamma");
        assertSaved(two, one, three);
    }

    /**
     * Beta is played twice and Gamma once through the manager. Alpha, never played, must be left
     * off the most played page, which lists Beta before Gamma. The recently added page must show
     * all three, in any order.
     */
    @Test
    public void mostPlayedAndRecentlyAddedPagesShowTheirLists() {
        List<Track> library = LibraryManager.getInstance(null).getTracks();
        for (Track track : Arrays.asList(library.get(1), library.get(1), library.get(2))) {
            LibraryManagerTest.play(LibraryManager.getInstance(null), track, events);
        }
        RecyclerView mostPlayed = list(open(R.id.menu_item_mostplayed), R.id.rv_most_played);
        assertShown(mostPlayed, "Beta", "Gamma");
        RecyclerView recent = list(open(R.id.menu_item_recentlyadded), R.id.rv_recently_added);
        await(() -> shown(recent).size() == 3 && shown(recent).containsAll(Arrays.asList("Alpha", "Beta", "Gamma")));
    }

    /**
     * Results list matching tracks, then albums, then artists. xen matches the artist Xeno and
     * therefore also that artist's tracks, WAV matches every file's format, and letter case
     * doesn't matter.
     */
    @Test
    public void searchFindsTracksByTitleArtistOrFormatAndAlbumsAndArtists() {
        activity.findViewById(R.id.search_bar).performClick();
        settle();
        View page = top().getView();
        EditText input = page.findViewById(R.id.et_search);
        ListView results = page.findViewById(R.id.list_search_result);
        assertFound(input, results, "gam", "Gamma");
        assertFound(input, results, "xen", "Alpha", "Gamma", "artist Xeno");
        assertFound(input, results, "WAV", "Alpha", "Beta", "Gamma");
        assertFound(input, results, "sec", "album Second");
    }

    /** Types the query and waits for these results: track titles, then albums, then artists. */
    private static void assertFound(EditText input, ListView results, String query, String... found) {
        // Each setText replaces the query, and the results are polled until they equal the
        // expected labels.
        input.setText(query);
        List<String> want = Arrays.asList(found);
        waitFor(() -> want.equals(found(results)));
        assertEquals(want, found(results));
    }

    /**
     * Labels each adapter item: a Track by its title, a NamedItem as an album and a NameSortItem
     * as an artist; other items are skipped.
     */
    private static List<String> found(ListView results) {
        idle();
        List<String> found = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Object item = results.getAdapter().getItem(i);
            if (item instanceof Track) {
                found.add(((Track) item).title);
            } else if (item instanceof NamedItem) {
                found.add("album " + ((NamedItem) item).name);
            } else if (item instanceof NameSortItem) {
                found.add("artist " + ((NameSortItem) item).name);
            }
        }
        return found;
    }

    /**
     * Each action goes through the long-press popup on one row. Add to queue on an empty queue
     * gives Gamma alone, play next puts Alpha after it, and play on Beta replaces the queue with
     * the list at index 1.
     */
    @Test
    public void trackMenuActsOnTheLongPressedTrack() throws Exception {
        RecyclerView list = list(open(R.id.menu_item_songs), R.id.rv_songs);
        menu(list, 2, R.string.add_to_queue);
        assertQueue(0, "Gamma");
        menu(list, 0, R.string.play_next);
        assertQueue(0, "Gamma", "Alpha");
        menu(list, 1, R.string.play);
        assertQueue(1, "Alpha", "Beta", "Gamma");

        File two = new File(Environment.getExternalStorageDirectory(), "a/two.wav");
        menu(list, 1, R.string.add_to_playlist);
        // Add to playlist starts PlaylistsActivity with only the pressed track's path.
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaylistsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(Arrays.asList(two.getPath()), Arrays.asList(picker.getStringArrayExtra("extra_choosed_paths")));
        menu(list, 1, R.string.share);
        // Share starts an intent carrying the ACTION_SEND in EXTRA_INTENT, as a chooser intent
        // does.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        menu(list, 1, R.string.edit_tags);
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Beta", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_title)).getText().toString());
        menu(list, 1, R.string.select_cover);
        assertEquals(activity.getString(R.string.select_cover), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // The user can grant "modify system settings" only to an app that asks for it.
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.WRITE_SETTINGS));
        // With write-settings allowed through AppOps, set as ringtone must leave the default
        // ringtone URI reading back exactly the file's bytes.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        menu(list, 1, R.string.set_as_ringtone);
        try (InputStream ringtone = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            assertArrayEquals(Files.readAllBytes(two.toPath()), ringtone.readAllBytes());
        }
        // Delete asks first: the file is still there until the dialog's OK, and after that it is
        // gone and its row leaves the list.
        menu(list, 1, R.string.delete);
        assertTrue(two.exists());
        confirm(null);
        assertShown(list, "Alpha", "Gamma");
        assertFalse(two.exists());
    }

    /**
     * The overflow button gets a raw down and up touch rather than performClick. Grid is stored as
     * album layout 2, and a reopened albums page must use a GridLayoutManager whose span count is
     * the grid_columns resource.
     */
    @Test
    public void layoutChosenInTheOverflowIsKeptInTheSettings() {
        BaseFragment albums = open(R.id.menu_item_albums);
        list(albums, R.id.rv_albums);
        settle();
        View overflow = albums.getView().findViewById(R.id.btn_menu_two);
        touch(overflow, MotionEvent.ACTION_DOWN, 1, 1);
        touch(overflow, MotionEvent.ACTION_UP, 1, 1);
        choose(R.string.grid);
        await(() -> AppSettings.getAlbumsLayout(app) == 2);

        activity.onBackPressed();
        settle();
        RecyclerView list = list(open(R.id.menu_item_albums), R.id.rv_albums);
        assertEquals(activity.getResources().getInteger(R.integer.grid_columns),
                ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    private void menu(RecyclerView list, int position, int item) {
        row(list, position).performLongClick();
        choose(item);
    }

    /** Waits for the library's one playlist to hold these paths. */
    private static void assertSaved(String... paths) {
        // Compares against playlist 0 of getPlaylists, so tests that use it hold a single
        // playlist.
        List<String> want = Arrays.asList(paths);
        waitFor(() -> want.equals(savedPlaylist()));
        assertEquals(want, savedPlaylist());
    }

    private static List<String> savedPlaylist() {
        // getPlaylists answers through a callback; the atomic reference carries the list back to
        // the test thread, and await polls until it is set.
        AtomicReference<List<Playlist>> playlists = new AtomicReference<>();
        LibraryManager.getInstance(null).getPlaylists(playlists::set);
        await(() -> playlists.get() != null);
        return playlists.get().get(0).tracks;
    }

    /** A touch at (x, y) that moves steps times by (dx, dy), a frame apart, and lifts. */
    private static void drag(View view, float x, float y, float dx, float dy, int steps) {
        // Every event uses the current uptime as both down time and event time. Each event is
        // followed by one frame of idle, and settle after the lift lets the drop or swipe
        // animation finish.
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
        }
        touch(view, MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy);
        settle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    // ---- selection (the popups' Select) ----

    private View bar(int id) {
        return activity.findViewById(R.id.layout_title).findViewById(id);
    }

    private String barTitle() {
        return ((TextView) bar(R.id.tv_choose_menu_title)).getText().toString();
    }

    private static void addPlaylist(String name, long createdAt, String... paths) {
        // An empty paths array gives a null track list, and the one time is passed for both of the
        // Playlist's time values. The call waits for the callback, so the playlist is stored
        // before any page opens.
        AtomicBoolean added = new AtomicBoolean();
        LibraryManager.getInstance(null).addPlaylist(new Playlist(name, createdAt, createdAt,
                paths.length == 0 ? null : new ArrayList<>(Arrays.asList(paths))), result -> added.set(true));
        await(added::get);
    }

    /**
     * Select on row 0's popup starts the selection with that row, and tapping rows 1 and 2 brings
     * the bar's count to 3. The bar's add button starts the picker, which is built here from the
     * recorded intent; its row 1 is Mix, just below the new-playlist row. Back ends selection
     * mode.
     */
    @Test
    public void songsSelectedFromThePopupGoIntoAPlaylistThroughThePicker() {
        addPlaylist("Mix", 1);
        RecyclerView list = list(open(R.id.menu_item_songs), R.id.rv_songs);
        menu(list, 0, R.string.select);
        row(list, 1).performClick();
        row(list, 2).performClick();
        assertEquals("3 selected", barTitle());

        bar(R.id.btn_choose_menu_add).performClick();
        PlaylistsActivity picker = Robolectric.buildActivity(PlaylistsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        row(list((BaseFragment) picker.getFragmentManager().findFragmentById(R.id.playlists_container), R.id.rv_playlists), 1).performClick();
        await(picker::isFinishing);
        String root = Environment.getExternalStorageDirectory().getPath();
        assertSaved(root + "/a/one.wav", root + "/a/two.wav", root + "/b/three.wav");

        activity.onBackPressed();
        assertFalse(activity.isActionMode());
    }

    /**
     * Playlists are listed newest first by creation time, so the page shows C, B, A below the
     * new-playlist row. With C and A selected, the bar's add button deletes them once confirmed.
     * With B alone selected, btn_menu_two renames it. Cancel ends the selection without a change.
     */
    @Test
    public void playlistsSelectedFromThePopupAreDeletedOrRenamed() {
        addPlaylist("A", 1);
        addPlaylist("B", 2);
        addPlaylist("C", 3);
        RecyclerView list = list(open(R.id.menu_item_playlists), R.id.rv_playlists);
        assertShown(list, R.id.tv_playlist_name, "", "C", "B", "A");
        menu(list, 1, R.string.select);
        row(list, 3).performClick();
        assertEquals("2 selected", barTitle());
        bar(R.id.btn_choose_menu_add).performClick();
        confirm(null);
        assertShown(list, R.id.tv_playlist_name, "", "B");
        assertFalse(activity.isActionMode());

        menu(list, 1, R.string.select);
        bar(R.id.btn_menu_two).performClick();
        confirm("Best");
        assertShown(list, R.id.tv_playlist_name, "", "Best");

        menu(list, 1, R.string.select);
        bar(R.id.btn_menu_cancel).performClick();
        assertFalse(activity.isActionMode());
    }

    /**
     * Play, add to queue and add to playlist act on the new row while its save is held and its
     * track list is still null. Afterwards the queue must still be empty and no activity must have
     * been started.
     */
    @Test
    public void playQueueOrAddOfAPlaylistJustCreatedDoNothing() throws Exception {
        RecyclerView list = list(open(R.id.menu_item_playlists), R.id.rv_playlists);
        row(list, 0).performClick();
        ((EditText) row(list, 0).findViewById(R.id.et_new_playlist)).setText("Mix");
        // Before its save is back, the new playlist has no track list yet.
        whileSaveWaits(() -> {
            row(list, 0).findViewById(R.id.btn_new_playlist).performClick();
            menu(list, 1, R.string.play);
            menu(list, 1, R.string.add_to_queue);
            menu(list, 1, R.string.add_to_playlist);
        });
        await(() -> ((PlaylistAdapter) list.getAdapter()).getItem(1).tracks != null);
        assertTrue(AudioPlaybackController.getQueue() == null || AudioPlaybackController.getQueue().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- edits in an open playlist ----

    @Test
    public void draggingTheLaterCopyOfATrackMovesThatCopy() {
        // The playlist is one, two, one. Dragging row 3, the second Alpha, up by 80 px puts it
        // above Beta, so the stored order becomes one, one, two while the first copy stays in
        // place.
        String root = Environment.getExternalStorageDirectory().getPath();
        String one = root + "/a/one.wav", two = root + "/a/two.wav";
        addPlaylist("Mix", 1, one, two, one);
        row(list(open(R.id.menu_item_playlists), R.id.rv_playlists), 1).performClick();
        settle();
        RecyclerView tracks = list(top(), R.id.rv_sub_songs);
        assertShown(tracks, "Mix", "Alpha", "Beta", "Alpha");
        View handle = row(tracks, 3).findViewById(R.id.drag_handle);
        int[] at = new int[2];
        handle.getLocationInWindow(at);
        drag(tracks, at[0] + handle.getWidth() / 2, at[1] + handle.getHeight() / 2, 0, -2, 40);
        assertSaved(one, one, two);
    }

    /**
     * Runs twice, reopening the playlist each round, so the second round acts on what the first
     * one saved. Each edit is made while the database is held, and the stored list, the adapter's
     * copy and the count on the playlists page must then agree.
     */
    @Test
    public void removeUndoAndReorderLeaveDatabasePageAndReopenedPlaylistAlike() throws Exception {
        String root = Environment.getExternalStorageDirectory().getPath();
        addPlaylist("Mix", 1, root + "/a/one.wav", root + "/a/two.wav", root + "/b/three.wav");
        RecyclerView list = list(open(R.id.menu_item_playlists), R.id.rv_playlists);
        for (int round = 0; round < 2; round++) {
            row(list, 1).performClick();
            settle();
            RecyclerView tracks = list(top(), R.id.rv_sub_songs);
            View first = row(tracks, 1);
            whileSaveWaits(() -> drag(tracks, first.getWidth() / 2, first.getTop() + first.getHeight() / 2, -10, 0, 20));
            assertAlike(list, 2);
            whileSaveWaits(() -> activity.findViewById(android.support.design.R.id.snackbar_action).performClick());
            assertAlike(list, 3);
            settle();
            View handle = row(tracks, 2).findViewById(R.id.drag_handle);
            int[] at = new int[2];
            handle.getLocationInWindow(at);
            String top = stored().get(0);
            whileSaveWaits(() -> drag(tracks, at[0] + handle.getWidth() / 2, at[1] + handle.getHeight() / 2, 0, -2, 40));
            assertAlike(list, 3);
            // The stored first path must change, which shows the drag was saved and not only
            // shown.
            assertNotEquals(top, stored().get(0));
            activity.onBackPressed();
            settle();
        }
    }

    /** Makes the edit while another thread holds the database, so that its save is still pending. */
    private static void whileSaveWaits(Runnable edit) throws Exception {
        SupportSQLiteDatabase db = database().getOpenHelper().getWritableDatabase();
        CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
        // beginTransaction takes the database's write lock, and the test thread waits on held
        // until that has happened. endTransaction without setTransactionSuccessful rolls back,
        // which writes nothing because the holder changed nothing; after that the saves the edit
        // started can go through.
        Thread holder = new Thread(() -> {
            db.beginTransaction();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            } finally {
                db.endTransaction();
            }
        });
        holder.start();
        held.await();
        edit.run();
        done.countDown();
        holder.join();
    }

    /** The stored playlist, the one the page would open and the page's count hold the same n paths. */
    private static void assertAlike(RecyclerView list, int n) {
        // Item 1 is the playlist row below the new-playlist row. Its count text is the _songs
        // string formatted with n.
        PlaylistAdapter page = (PlaylistAdapter) list.getAdapter();
        String count = list.getContext().getString(R.string._songs, n);
        waitFor(() -> stored().size() == n && stored().equals(page.getItem(1).tracks) && count.equals(count(list)));
        assertEquals(n, stored().size());
        assertEquals(stored(), page.getItem(1).tracks);
        assertEquals(count, count(list));
    }

    private static String count(RecyclerView list) {
        return ((TextView) row(list, 1).findViewById(R.id.tv_playlist_songs_total)).getText().toString();
    }

    private static List<String> stored() {
        // Reads the first playlist straight from the playlist DAO, going through
        // LibraryManagerTest.off.
        return LibraryManagerTest.off(() -> database().playlistDao().getAll()).get(0).tracks;
    }

    private static LibraryDatabase database() {
        // Reads the manager's database field by reflection.
        return (LibraryDatabase) AudioPlaybackServiceTest.getField(LibraryManager.getInstance(null), "database");
    }
}
