/*
 * Checks both paths of X2C.setContentView in one activity. menu_item has a creator, so its first
 * content child must carry that creator's tag. menu_item_category must still produce its
 * menu_item_text view.
 */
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

/** A layout with an X2C127_&lt;name&gt; creator is built in code; one without is inflated. */
@RunWith(RobolectricTestRunner.class)
public class X2CTest {
    @Test
    public void usesTheCreatorOrInflates() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        X2C.setContentView(activity, R.layout.menu_item);
        // X2C127_menu_item.createView sets this tag, so a match shows that the creator built the
        // view.
        assertEquals(X2C127_menu_item.TAG, content.getChildAt(0).getTag());

        X2C.setContentView(activity, R.layout.menu_item_category);
        assertNotNull(content.findViewById(R.id.menu_item_text));
    }
}
