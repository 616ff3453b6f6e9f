package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Swaps one of Typeface's static typefaces (such as MONOSPACE) for another, so every view that
 * paints with that constant picks up the new font.
 */
public class FontUtil {
    private static final String TAG = "FontUtil";

    /**
     * Puts the font from the assets under the named Typeface field.
     */
    public static void setFont(Context context, String typefaceField, String assetPath) {
        setFont(typefaceField, Typeface.createFromAsset(context.getAssets(), assetPath));
    }

    /**
     * Puts the typeface under the named Typeface field. A field that can't be set is logged and
     * left as it was.
     */
    public static void setFont(String typefaceField, Typeface typeface) {
        try {
            Field field = Typeface.class.getDeclaredField(typefaceField);
            field.setAccessible(true);
            field.set(null, typeface);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.e(TAG, "can't set Typeface." + typefaceField, e);
        }
    }
}
