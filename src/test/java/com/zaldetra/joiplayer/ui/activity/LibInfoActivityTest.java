/*
 * Opens the library info screen in Robolectric over fake audio outputs and checks its two text
 * views. The open helper builds the activity without running its lifecycle, sets the outputs on
 * the shadow AudioManager, and only then calls setup(), so the screen reads the outputs on its
 * first pass. The expected info text is assembled from the same NativeUtils calls the screen uses.
 * A committed decoding-mode preference decides whether the output section appears.
 */
package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetra.joiplayer.util.NativeUtils;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** The library info screen shows the player-core stand-in's information and the output device. */
@RunWith(RobolectricTestRunner.class)
public class LibInfoActivityTest {

    /** The screen's title and info text, for the outputs given (the last one it knows names it). */
    private static TextView[] open(int... outputs) {
        // buildActivity creates the activity but runs no lifecycle step yet, so the audio service
        // can be stubbed before onCreate reads it.
        ActivityController<LibInfoActivity> controller = Robolectric.buildActivity(LibInfoActivity.class);
        AudioDeviceInfo[] devices = new AudioDeviceInfo[outputs.length];
        for (int i = 0; i < outputs.length; i++) {
            // One fake device per requested type, kept in the order given.
            devices[i] = AudioDeviceInfoBuilder.newBuilder().setType(outputs[i]).build();
            // the builder leaves the port's rates and formats null; a real device lists them
            Object port = ReflectionHelpers.getField(devices[i], "mPort");
            // One rate and one format are enough for each port; the port fields are not public,
            // hence the reflection.
            ReflectionHelpers.setField(port, "mSamplingRates", new int[]{48000});
            ReflectionHelpers.setField(port, "mFormats", new int[]{AudioFormat.ENCODING_PCM_16BIT});
        }
        // The output list is set before setup(); set after it, the screen would already have read
        // an empty list.
        shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setOutputDevices(Arrays.asList(devices));
        // The first child of android.R.id.content is the activity's inflated root layout.
        ViewGroup content = controller.setup().get().findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(0);
        // These indexes follow the layout's order: the title is the second child of the first
        // group and the info text is the first child of the second. A reordered layout breaks the
        // casts or picks the wrong view.
        return new TextView[]{(TextView) ((ViewGroup) layout.getChildAt(0)).getChildAt(1),
                (TextView) ((ViewGroup) layout.getChildAt(1)).getChildAt(0)};
    }

    @Test
    public void showsTheStandInsInformationAndTheOutputDevice() {
        // ffmpegInfo must hold at least one newline: the expected text keeps only its first line,
        // and indexOf would return -1 without one.
        String ffmpeg = NativeUtils.ffmpegInfo();
        String libraries = "Libraries version:\n" + NativeUtils.libraryInfo() + "\nFFmpeg decoders:\n"
                + ffmpeg.substring(0, ffmpeg.indexOf('\n'));

        // The speaker is listed first and the headset last, and the title reads "Headset".
        TextView[] views = open(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        assertEquals("Device: Headset", views[0].getText().toString());
        // With the default decoding mode the output section comes first, followed by a newline and
        // the libraries block.
        assertEquals("Output:\n" + NativeUtils.outputInfo() + "\n" + libraries, views[1].getText().toString());

        // decoding mode 0 leaves the output part out
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("key_decoding_mode", "0").commit();
        // A fresh activity reads the preference, which was written with commit so it is on disk
        // before this call.
        views = open(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        // With only the speaker listed, the title names the speaker.
        assertEquals("Device: Speaker", views[0].getText().toString());
        assertEquals(libraries, views[1].getText().toString());
    }
}
