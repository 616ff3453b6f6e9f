/*
 * Checks that a track's lyrics are fetched online only while the online-lyrics preference is on,
 * and that a fetched result is cached. With the preference off and nothing local, loading gives
 * null. With it on, the lyrics come back with source 3. With it off again, the same lines come
 * back with source 1. Each load first sets the preference, then runs LyricsTest.load.
 */
package com.zaldetra.joiplayer.lyrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaldetra.joiplayer.OnlineStub;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.TestAudio;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.util.NativeUtils;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineLyricsTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    @Rule
    public OnlineStub online = new OnlineStub();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void lyricsComeFromTheServerOnlyWhenOnlineLyricsAreOnAndAreCached() throws Exception {
        // The file carries title and artist tags but no lyrics, and no .lrc lies beside it.
        File file = TestAudio.wav(dir.newFile("Morning Light.wav"), 500, "INAM", "Morning Light", "IART", "The Band");
        Track track = NativeUtils.getTrack(file.getPath());

        assertNull(load(track, false));

        Lyrics lyrics = load(track, true);
        assertEquals(3, lyrics.source);
        assertEquals("Carry the day down to the harbour", lyrics.lines.get(8000L));
        assertEquals(4, lyrics.lines.size());

        // the next time, with online lyrics off, they come from the cache
        Lyrics cached = load(track, false);
        assertEquals(1, cached.source);
        assertEquals(lyrics.lines, cached.lines);
    }

    private Lyrics load(Track track, boolean online) throws Exception {
        // commit writes at once, so the loader reads the new value; 20 s allows for the online
        // round trip.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_online_lyrics_enabled), online).commit();
        return LyricsTest.load(context, track, 20000);
    }
}
