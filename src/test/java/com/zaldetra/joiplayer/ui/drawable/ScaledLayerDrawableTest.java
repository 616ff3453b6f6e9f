package com.zaldetra.joiplayer.ui.drawable;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The custom background covers the window: centred, kept in proportion, the overflow cut off. */
@RunWith(RobolectricTestRunner.class)
public class ScaledLayerDrawableTest {

    private static Rect innerBounds(int width, int height, Rect bounds) {
        BitmapDrawable picture = new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
        picture.setTargetDensity(picture.getBitmap().getDensity());
        new ScaledLayerDrawable(picture).setBounds(bounds);
        return picture.getBounds();
    }

    @Test
    public void aPictureCoversTheWindowCentredAndCutAtTheLongerSide() {
        // wider than the window: full height, cut at the sides
        assertEquals(new Rect(-100, 0, 300, 200), innerBounds(100, 50, new Rect(0, 0, 200, 200)));
        // taller: full width, cut at top and bottom
        assertEquals(new Rect(0, -150, 100, 250), innerBounds(100, 400, new Rect(0, 0, 100, 100)));
    }
}
