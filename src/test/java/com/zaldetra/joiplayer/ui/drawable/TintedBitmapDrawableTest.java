/*
 * Checks that setTint on a TintedBitmapDrawable that has already been drawn asks its host view to
 * redraw. It also checks that the next draw uses a LightingColorFilter whose multiply colour is
 * the new tint.
 */
package com.zaldetra.joiplayer.ui.drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.zaldetra.joiplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An icon tinted by multiplying its pixels with a colour. */
@RunWith(RobolectricTestRunner.class)
public class TintedBitmapDrawableTest {

    @Test
    public void aNewTintShowsAfterTheIconWasDrawn() {
        TintedBitmapDrawable icon = new TintedBitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                R.drawable.ic_action_back, Color.RED);
        // A one-element array so the anonymous view can set the flag.
        boolean[] invalidated = {false};
        // the icon's view, redrawn when the icon asks for it
        ImageView view = new ImageView(RuntimeEnvironment.getApplication()) {
            @Override
            public void invalidateDrawable(Drawable drawable) {
                invalidated[0] = true;
            }
        };
        // Setting the image makes the view the drawable's callback, so the drawable's invalidation
        // calls reach invalidateDrawable.
        view.setImageDrawable(icon);
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        icon.draw(canvas);
        // Reset after the first draw so only the tint change counts.
        invalidated[0] = false;

        icon.setTint(Color.BLUE);
        assertTrue(invalidated[0]);
        icon.draw(canvas);
        assertEquals(Color.BLUE, ((LightingColorFilter) icon.getPaint().getColorFilter()).getColorMultiply());
    }
}
