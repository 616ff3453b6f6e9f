/*
 * Plays three generated tracks from the middle one, pauses, and opens the queue screen from the
 * intent that the player's up-next card starts. Every check reads the order and the current index
 * from AudioPlaybackController, not from the list, so each gesture is checked against the player's
 * own queue. The drag helper feeds touch events while advancing the main looper at frame
 * intervals. tearDown destroys the queue activity before finishing Start's launch and dropping the
 * singletons.
 */
package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.util.NativeUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The queue screen that the player's up-next card opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class QueueActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Set by open(); tearDown uses it, so every test has to call open() first.
     */
    private ActivityController<QueueActivity> controller;
    private QueueActivity queue;
    private RecyclerView list;

    @BeforeClass
    public static void dropSingletons() throws Exception {
        Start.dropSingletons();
    }

    @After
    public void tearDown() throws Exception {
        // The queue activity is taken through its lifecycle to destroy before the player launch is
        // finished.
        controller.pause().stop().destroy();
        Start.finish();
        dropSingletons();
    }

    /** Plays Song 0..2 from Song 1, pauses and opens the queue from the player's up-next card. */
    private void open() throws Exception {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Files 0.wav to 2.wav, 20 s each and titled Song 0 to Song 2, so the titles show
            // positions in the queue.
            File file = TestAudio.wav(new File(dir.getRoot(), i + ".wav"), 20000, "INAM", "Song " + i);
            tracks.add(NativeUtils.getTrack(file.getPath()));
        }
        PlayerActivity player = (PlayerActivity) Start.launch();
        Start.settle(1);
        // Starting at index 1 marks Song 1 as current.
        AudioPlaybackController.playQueue(new Queue(5, null), tracks, 1);
        Start.settle(1);
        // paused, so that no track ends and moves the current one while the test runs
        player.findViewById(R.id.ibtn_btmbar_play).performClick();
        Start.settle(1);
        player.findViewById(R.id.up_next_view).performClick();
        // The started intent is taken from the shadow and used to build the queue activity, since
        // Robolectric does not start it by itself.
        Intent intent = shadowOf(player).getNextStartedActivity();
        controller = Robolectric.buildActivity(QueueActivity.class, intent).setup();
        queue = controller.get();
        Start.settle(1);
        list = queue.findViewById(R.id.rv_queue);
    }

    private TextView title(int row) {
        // Works only for rows that are bound; an unbound row gives a null holder.
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.tv_song_title);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Track track : AudioPlaybackController.getQueue()) {
            titles.add(track.title);
        }
        return titles;
    }

    @Test
    public void listsTheQueueWithTheCurrentTrackMarkedAndATapPlaysARow() throws Exception {
        open();
        // The current track's title is drawn in the accent colour.
        int accent = queue.getResources().getColor(R.color.accent);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Song 2", title(2).getText().toString());
        assertEquals(accent, title(1).getCurrentTextColor());

        // A tap outside selection plays that row: the index becomes 2 and the order stays the
        // same.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Start.settle(1);
        assertEquals(2, AudioPlaybackController.getQueueIndex());
        assertEquals(accent, title(2).getCurrentTextColor());
        assertEquals(Arrays.asList("Song 0", "Song 1", "Song 2"), titles());
    }

    /** Presses the drag handle of a row, moves by dx, dy in steps and lets go. */
    private void dragHandle(int row, int dx, int dy) throws Exception {
        // frames at vsync times, not at once: the drag manager's scroll check posts itself each frame
        ShadowChoreographer.setPaused(true);
        View item = list.findViewHolderForAdapterPosition(row).itemView;
        View handle = item.findViewById(R.id.drag_handle);
        // The handle's centre in list coordinates is the row's offset plus the handle's offset
        // plus half its size.
        float x = item.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = item.getTop() + handle.getTop() + handle.getHeight() / 2f;
        long start = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        // 40 moves, each after 16 ms of looper time. For a drag of two 100 px rows (dy 200), each
        // step moves 5 px.
        for (int i = 1; i <= 40; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * i / 40f, y + dy * i / 40f, 0));
        }
        // Lets go at the exact target point, dx and dy from the start.
        list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx, y + dy, 0));
        Start.settle(1);
    }

    @Test
    public void dragReordersTheQueueInTheServiceAndASwipeRemovesATrackWithUndo() throws Exception {
        open();
        // Dragging row 0 down two rows moves Song 0 to the end, and the current Song 1 becomes
        // index 0.
        dragHandle(0, 0, 2 * list.getChildAt(0).getHeight());
        assertEquals(Arrays.asList("Song 1", "Song 2", "Song 0"), titles());
        assertEquals(0, AudioPlaybackController.getQueueIndex());

        // After the first drag, row 1 is Song 2; dragging it left by the full width swipes it out
        // of the queue.
        dragHandle(1, -list.getWidth(), 0);
        assertEquals(Arrays.asList("Song 1", "Song 0"), titles());
        // The snackbar is attached to the window, so its undo action is looked up from the decor
        // view.
        View undo = queue.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        undo.performClick();
        Start.settle(1);
        // Undo puts Song 2 back at its old position, both in the player's queue and in row 1.
        assertEquals(Arrays.asList("Song 1", "Song 2", "Song 0"), titles());
        assertEquals("Song 2", title(1).getText().toString());
    }

    @Test
    public void aRecreatedTemporaryQueueKeepsItsCloseCard() throws Exception {
        open();
        File temp = TestAudio.wav(new File(dir.getRoot(), "temp.wav"), 20000, "INAM", "Temp");
        // Playing a single track on its own replaces the queue while the queue screen is open.
        AudioPlaybackController.playTrack(NativeUtils.getTrack(temp.getPath()));
        Start.settle(1);
        // Recreating the activity must keep the close card for that queue visible.
        controller.recreate();
        Start.settle(1);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.cardview_close_temp_queue).getVisibility());
    }

    @Test
    public void selectedTracksGoToThePlaylistPicker() throws Exception {
        open();
        // The long click starts selection with row 0, and the tap then adds row 2.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Start.settle(1);
        assertEquals("2 selected", ((TextView) queue.findViewById(R.id.tv_choose_menu_title)).getText().toString());
        // in selection a tap selects, it doesn't play
        assertEquals(1, AudioPlaybackController.getQueueIndex());

        // The picker intent carries the selected paths in row order: 0.wav, then 2.wav.
        queue.findViewById(R.id.btn_menu_add_to).performClick();
        Intent picker = shadowOf(queue).getNextStartedActivity();
        assertEquals(PlaylistsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(Arrays.asList(dir.getRoot() + "/0.wav", dir.getRoot() + "/2.wav"),
                Arrays.asList(picker.getStringArrayExtra("extra_choosed_paths")));
    }
}
