package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.content.res.AppCompatResources;

public class BitmapUtils {

    /**
     * A blurred copy of the bitmap; the source is left as it is. The radius is that of the
     * platform's intrinsic blur, 1 to 25 px; three box passes of that radius come close to a
     * Gaussian. It runs in Java (so on any host), off the UI thread.
     */
    public static Bitmap blur(Context context, Bitmap bitmap, float radius) {
        int r = Math.round(Math.min(radius, 25f));
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (r < 1) {
            return out;
        }
        int w = out.getWidth();
        int h = out.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        out.getPixels(pixels, 0, w, 0, 0, w, h);
        // The intrinsic blur's Gaussian has sigma = 0.4 r + 0.6; three boxes of radius b spread
        // as far when b (b + 1) = sigma².
        float sigma = 0.4f * r + 0.6f;
        int box = Math.max(1, Math.round(((float) Math.sqrt(4 * sigma * sigma + 1) - 1) / 2));
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, temp, w, h, box, true);
            boxBlur(temp, pixels, w, h, box, false);
        }
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * One sliding-window box pass along rows (horizontal) or columns, edges clamped.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int window = 2 * r + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int a = 0, red = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int c = src[start + clamp(i, length) * step];
                a += c >>> 24;
                red += (c >> 16) & 0xFF;
                g += (c >> 8) & 0xFF;
                b += c & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = ((a / window) << 24) | ((red / window) << 16)
                        | ((g / window) << 8) | (b / window);
                int out = src[start + clamp(i - r, length) * step];
                int in = src[start + clamp(i + r + 1, length) * step];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xFF) - ((out >> 16) & 0xFF);
                g += ((in >> 8) & 0xFF) - ((out >> 8) & 0xFF);
                b += (in & 0xFF) - (out & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : i >= length ? length - 1 : i;
    }

    /**
     * A copy of the bitmap with black of the given alpha (0 to 255) laid over it, as the
     * transparency mask of the custom background preview shows it. The source is left as it is.
     */
    public static Bitmap applyTransparencyMask(Bitmap bitmap, int alpha) {
        Bitmap out = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(out).drawColor(Color.argb(alpha, 0, 0, 0));
        return out;
    }

    /**
     * Renders the drawable at its intrinsic size times the scale. The drawable's bounds are
     * changed.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, float scale) {
        int width = Math.max(1, Math.round(Math.max(1, drawable.getIntrinsicWidth()) * scale));
        int height = Math.max(1, Math.round(Math.max(1, drawable.getIntrinsicHeight()) * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        return drawableToBitmap(drawable, 1f);
    }

    /**
     * Loads the drawable resource (vector drawables too) and renders it at its intrinsic size.
     */
    public static Bitmap drawableToBitmap(Context context, @DrawableRes int resId) {
        return drawableToBitmap(AppCompatResources.getDrawable(context, resId));
    }

    /**
     * A copy in the colour wherever the bitmap is opaque (alpha kept); null gives null.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (bitmap == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(out).drawBitmap(bitmap, 0, 0, paint);
        return out;
    }

    /**
     * The centre square of the bitmap, scaled down to at most maxSize. A square bitmap that fits
     * comes back as the same instance.
     */
    public static Bitmap cropToSquare(Bitmap bitmap, int maxSize) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);
        if (width == height && side <= maxSize) {
            return bitmap;
        }
        Bitmap square = width == height ? bitmap
                : Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
        if (side <= maxSize) {
            return square;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(square, maxSize, maxSize, true);
        if (square != bitmap && square != scaled) {
            square.recycle();
        }
        return scaled;
    }

    /**
     * The bitmap scaled so its longer side is at most maxSize, aspect kept; a bitmap that fits
     * comes back as the same instance, and null gives null.
     */
    public static Bitmap scaleDown(Bitmap bitmap, int maxSize) {
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / Math.max(width, height);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * ratio)),
                Math.max(1, Math.round(height * ratio)), true);
    }

    /**
     * The same as scaleDown: the callers recycle the source only when a new bitmap comes back.
     */
    public static Bitmap resizeToMax(Bitmap bitmap, int maxSize) {
        return scaleDown(bitmap, maxSize);
    }
}
