package com.torbedor.we.x2c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.ViewGroup;

import com.zaldetra.joiplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** I8: a layout with an X2C127_&lt;name&gt; creator is built in code; one without is inflated. */
@RunWith(RobolectricTestRunner.class)
public class b_2Test {
    @Test
    public void usesTheCreatorOrInflates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        b_2.a(activity, R.layout.menu_item);
        assertEquals(X2C127_menu_item.TAG, content.getChildAt(0).getTag());

        b_2.a(activity, R.layout.menu_item_category);
        assertNotNull(content.findViewById(R.id.menu_item_text));
    }
}
