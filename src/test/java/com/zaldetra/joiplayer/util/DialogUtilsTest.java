/*
 * Checks that the tag editor dialog, filled from a generated WAV file's tag, writes its edited
 * fields back to that file once the positive button is pressed. It does this by draining the main
 * looper, waiting for the background save, then reading the tag again.
 */
package com.zaldetra.joiplayer.util;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.Tag;

import java.util.concurrent.CountDownLatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogUtilsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void tagEditorSavesTheEditedTagsToTheFile() throws Exception {
        // A 1000 ms WAV with a title, artist and comment in its RIFF INFO chunk.
        String path = TestAudio.wav(dir.newFile("song.wav"), 1000,
                "INAM", "Old", "IART", "The Band", "ICMT", "remove me").getPath();

        DialogUtils.showTagEditor(RuntimeEnvironment.getApplication(), false, NativeUtils.getTag(path));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_title)).setText("New");
        ((EditText) dialog.findViewById(R.id.et_year)).setText("2020");
        ((EditText) dialog.findViewById(R.id.et_comment)).setText("");
        ((EditText) dialog.findViewById(R.id.et_lyrics)).setText("[00:01.00]la la");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the click handler queued on the main looper, which starts the save.
        shadowOf(Looper.getMainLooper()).idle();
        // the save runs on AsyncTask's serial executor: this one runs after it
        CountDownLatch saved = new CountDownLatch(1);
        AsyncTask.execute(saved::countDown);
        // Fails the test if the save hasn't finished within 10 seconds.
        assertTrue(saved.await(10, SECONDS));

        Tag tag = NativeUtils.getTag(path);
        assertEquals("New", tag.title);
        // The artist field was left as it was, so its value must survive the save.
        assertEquals("The Band", tag.artist);
        assertEquals(2020, tag.year);
        // A cleared field is saved as an empty comment, not left as the old one.
        assertEquals("", tag.comment);
        assertEquals("[00:01.00]la la", tag.lyrics);
        assertEquals("New", NativeUtils.getTrack(path).title);
    }
}
