package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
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
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** E1: the queue screen that the player's up-next card opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class QueueActivityTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private QueueActivity queue;
    private RecyclerView list;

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

    /** Plays Song 0..2 from Song 1 and opens the queue from the player's up-next card. */
    private void open() throws Exception {
        List<Track> tracks = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File file = TestAudio.wav(new File(dir.getRoot(), i + ".wav"), 5000, "INAM", "Song " + i);
            tracks.add(NativeUtils.getTrack(file.getPath()));
        }
        PlayerActivity player = (PlayerActivity) Start.launch();
        Start.settle(1);
        AudioPlaybackController.playQueue(new Queue(5, null), tracks, 1);
        Start.settle(1);
        player.findViewById(R.id.up_next_view).performClick();
        Intent intent = shadowOf(player).getNextStartedActivity();
        queue = Robolectric.buildActivity(QueueActivity.class, intent).setup().get();
        Start.settle(1);
        list = queue.findViewById(R.id.rv_queue);
    }

    private TextView title(int row) {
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
        int accent = queue.getResources().getColor(R.color.accent);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Song 2", title(2).getText().toString());
        assertEquals(accent, title(1).getCurrentTextColor());

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Start.settle(1);
        assertEquals(2, AudioPlaybackController.getQueueIndex());
        assertEquals(accent, title(2).getCurrentTextColor());
        assertEquals(Arrays.asList("Song 0", "Song 1", "Song 2"), titles());
    }
}
