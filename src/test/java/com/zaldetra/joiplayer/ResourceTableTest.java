package com.zaldetra.joiplayer;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;
import android.content.res.TypedArray;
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
        // attr (0x03 in R, 0x01 for aapt) inside a style's bag, and anim (the other way round)
        TypedArray night = res.newTheme().obtainStyledAttributes(R.style.AppTheme_Night, new int[]{R.attr.colorPrefIconTint});
        assertEquals(res.getColor(R.color.pref_icon_tint_night), night.getColor(0, 0));
        assertEquals("com.zaldetra.joiplayer:anim/menu_enter", res.getResourceName(R.anim.menu_enter));
    }
}
