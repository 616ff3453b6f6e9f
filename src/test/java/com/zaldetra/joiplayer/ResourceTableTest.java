package com.zaldetra.joiplayer;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged resource table agrees with the ids of the given R classes. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {
    @Test
    public void givenIdsNameThePackagedResources() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("com.zaldetra.joiplayer:string/app_name", res.getResourceName(R.string.app_name));
        assertEquals("JoiPlayer", res.getString(com.torbedor.we.x2c.R.string.app_name));
    }
}
