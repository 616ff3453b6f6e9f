/*
 * Extracts colours from a bitmap with the support Palette library and caches them in a static LRU
 * cache keyed by a caller-supplied int, so bitmaps that share a key share one result. The
 * constructor generates the colours at once when it runs off the main thread. Otherwise generation
 * waits for the first getter, which then runs it on the caller's thread. getVibrantColor prefers
 * the dark vibrant swatch. getContrastColor picks whichever vibrant variant has the highest WCAG
 * contrast against the dominant swatch.
 */
package com.zaldetra.joiplayer.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.Swatch;
import android.util.LruCache;

/**
 * 辅助着色Bitmap，创建色彩缓存
 */
public class BitmapPalette {
    /**
     * Holds at most 20 entries across all instances. The key alone identifies the image, so
     * reusing a key for a different bitmap returns the colours cached for the earlier one.
     */
    private static final LruCache<Integer, PaletteColors> cache = new LruCache<>(20);
    private int key;
    private PaletteColors colors;
    private Bitmap bitmap;
    public BitmapPalette(Bitmap bitmap, int key) {
        this.bitmap = bitmap;
        this.key = key;

        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            generateColors();
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * 如果没有colors：
     * 1/2 查找缓存
     * 3 colorBitmap
     * 4/5 写入缓存
     */
    private synchronized void generateColors() {
        if (colors != null) {
            return;
        }

        // The lock on the static cache is needed because the method's own lock covers only this
        // instance. It is released between lookup and insert, so two instances with one key may
        // both generate colours, and the later put replaces the earlier entry.
        synchronized (cache) {
            colors = cache.get(key);
        }

        if (colors != null) {
            return;
        }

        Palette palette = Palette.from(bitmap).generate();
        if (palette == null) {
            return;
        }

        colors = new PaletteColors(palette);

        synchronized (cache) {
            cache.put(key, colors);
        }
    }

    public int getVibrantColor() {
        generateColors();
        // A missing swatch is stored as 0, so this falls back to the plain vibrant colour, which
        // is itself 0 when that swatch is absent too.
        if (colors.vibrantDark == 0)
            return colors.vibrant;
        else
            return colors.vibrantDark;
    }

    public int getContrastColor() {
        generateColors();

        // A ratio of -1 marks a missing colour or one equal to the dominant, so that candidate
        // loses every comparison below.
        float ratioD = getContrastRatio(colors.dominant, colors.vibrantDark);
        float ratioL = getContrastRatio(colors.dominant, colors.vibrantLight);
        float ratioV = getContrastRatio(colors.dominant, colors.vibrant);

        // The strict comparisons make vibrant beat dark, and dark beat light, on a tie. Example:
        // vibrant missing (-1), dark 4.5 and light 3.0 give vibrantDark. If all three are -1, the
        // dominant colour is kept.
        int finalColor = colors.dominant;

        if (ratioV > -1) {
            finalColor = colors.vibrant;
        } else {
            ratioV = -1;
        }
        if (ratioD > ratioV) {
            finalColor = colors.vibrantDark;
        } else {
            ratioD = ratioV;
        }
        if (ratioL > ratioD) {
            finalColor = colors.vibrantLight;
        }

        return finalColor;
    }

    @Override public String toString() {
        return "BitmapWithColors[key=" + key + ", colors=" + colors + "]";
    }

    private static final class PaletteColors {

        public final int vibrant;
        public final int vibrantDark;
        public final int vibrantLight;
        public final int dominant;

        public PaletteColors(Palette palette) {
            vibrant = getSwatchColor(palette.getVibrantSwatch());
            vibrantDark = getSwatchColor(palette.getDarkVibrantSwatch());
            vibrantLight = getSwatchColor(palette.getLightVibrantSwatch());

            Swatch dominant = findDominantSwatch(palette);
            this.dominant = getSwatchColor(dominant);
        }

        private int getSwatchColor(Swatch swatch) {
            return swatch != null ? swatch.getRgb() : 0;
        }

        /**
         * The largest population wins and ties keep the earlier swatch. With no swatches this
         * returns null, which getSwatchColor turns into 0.
         */
        private static Swatch findDominantSwatch(Palette palette) {
            Swatch result = null;
            for (Swatch swatch : palette.getSwatches()) {
                if (result == null || swatch.getPopulation() > result.getPopulation()) {
                    result = swatch;
                }
            }

            return result;
        }

        @Override public String toString() {
            return "BitmapColors[vibrant=" + Integer.toHexString(vibrant) + ", vibrantDark="
                    + Integer.toHexString(vibrantDark) + ", vibrantLight=" + Integer.toHexString(
                    vibrantLight) + ", dominant=" + Integer.toHexString(dominant) + "]";
        }
    }

    // WCAG contrast ratio
    private static float getContrastRatio(int color1, int color2) {
        // Zero, which is transparent black, stands for an absent swatch here.
        if (color1 == 0 || color2 == 0 || color1 == color2) {
            return -1f;
        }

        float r1 = Color.red(color1) / 255f;
        float g1 = Color.green(color1) / 255f;
        float b1 = Color.blue(color1) / 255f;

        // Each channel is linearised from sRGB before weighting, and alpha is ignored. A channel
        // of 0.02 is below the threshold, so it becomes 0.02 / 12.92, about 0.0015.
        float lum1 = 0.2126f * (r1 < 0.03928f ? r1 / 12.92f : (float) Math.pow((r1 + 0.055f) / 1.055f, 2.4f)) +
                0.7152f * (g1 < 0.03928f ? g1 / 12.92f : (float) Math.pow((g1 + 0.055f) / 1.055f, 2.4f)) +
                0.0722f * (b1 < 0.03928f ? b1 / 12.92f : (float) Math.pow((b1 + 0.055f) / 1.055f, 2.4f));

        float r2 = Color.red(color2) / 255f;
        float g2 = Color.green(color2) / 255f;
        float b2 = Color.blue(color2) / 255f;

        float lum2 = 0.2126f * (r2 < 0.03928f ? r2 / 12.92f : (float) Math.pow((r2 + 0.055f) / 1.055f, 2.4f)) +
                0.7152f * (g2 < 0.03928f ? g2 / 12.92f : (float) Math.pow((g2 + 0.055f) / 1.055f, 2.4f)) +
                0.0722f * (b2 < 0.03928f ? b2 / 12.92f : (float) Math.pow((b2 + 0.055f) / 1.055f, 2.4f));

        // This is lighter over darker, so the order of the colors does not matter. A black
        // candidate on white and white on black both give 21.
        return (Math.max(lum1, lum2) + 0.05f) / (Math.min(lum1, lum2) + 0.05f);
    }
}
