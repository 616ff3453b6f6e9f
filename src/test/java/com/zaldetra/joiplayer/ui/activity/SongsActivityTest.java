/*
 * Builds SongsActivity from an intent carrying a title and the sortable flag. It checks that the
 * title bar shows that title and that the list holds a single row, with no tracks supplied.
 */
package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The track-list screen opens with its title; nothing in the code fills its list. */
@RunWith(RobolectricTestRunner.class)
public class SongsActivityTest {

    @Test
    public void opensWithItsTitleOverTheHeaderRow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SongsActivity.class)
                .putExtra("extra_title", "Favourites").putExtra("extra_sortable", true);
        SongsActivity activity = Robolectric.buildActivity(SongsActivity.class, intent).setup().get();

        assertEquals("Favourites", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // A count of 1 means the list holds only its header row.
        assertEquals(1, ((ListView) activity.findViewById(R.id.dragsort_list)).getCount());
    }
}
