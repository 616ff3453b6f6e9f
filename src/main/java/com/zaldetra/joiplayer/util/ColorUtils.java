/*
 * Static helpers on packed ARGB colour ints. They cover contrast adjustment that repeatedly
 * averages a colour toward black or white, and a weighted per-channel distance. There are also
 * blending, lightening and inversion helpers, light or dark tests built on different measures, and
 * a dominant-swatch lookup over a Palette.
 */
package com.zaldetra.joiplayer.util;

import android.graphics.Color;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.Swatch;

public class ColorUtils {

    /**
     * minRatio is compared with colorDistance, a weighted channel difference from 0 to 255, not a
     * luminance ratio. Each pass halves the gap to black on a light background, or to white on a
     * dark one. The 100-pass cap ends the loop when the target cannot be reached. Example on
     * white: 0xFFC0C0C0 has distance 63. One average with black gives 0xFF606060, with distance
     * 159, so the loop stops.
     */
    public static int ensureContrast(int color, int bg, int minRatio) {
        boolean bgIsLight = isLight(bg);
        int i = 0;
        while (colorDistance(color, bg)<minRatio && i<100) {
            color = average(color, bgIsLight ? 0XFF000000 : 0XFFFFFFFF);
            i++;
        }
        return color;
    }

    /**
     * 调整色彩，直到与背景色的距离不小于100，顺着黑色或白色渐变
     * @param color 色彩值
     * @param bg 背景色
     * @return 最终的颜色
     */
    public static int ensureDefaultContrast(int color, int bg) {
        return ensureContrast(color, bg, 100);
    }

    /**
     * The weights sum to 1, so the result lies between 0 and 255. Alpha is ignored.
     */
    public static double colorDistance(int a, int b) {
        return Math.abs(Color.red(a)-Color.red(b))*0.299
                +Math.abs(Color.green(a)-Color.green(b))*0.587
                +Math.abs(Color.blue(a)-Color.blue(b))*0.114;
    }

    public static float lerp(float start, float end, float t) {
        return start+t*(end-start);
    }

    public static int withAlpha(int color, float ratio) {
        return Color.argb(Math.round(Color.alpha(color)*ratio),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Integer division truncates each channel. The result is always opaque, so a translucent input
     * loses its alpha.
     */
    public static int average(int c1, int c2) {
        return Color.rgb((Color.red(c1)+Color.red(c2))/2,
                (Color.green(c1)+Color.green(c2))/2,
                (Color.blue(c1)+Color.blue(c2))/2);
    }

    /**
     * Subtracting from 0xFFFFFF flips the low 24 bits, and the OR forces full alpha: 0xFF123456
     * becomes 0xFFEDCBA9.
     */
    public static int invert(int color) {
        return 0XFF000000 | (0XFFFFFF-color);
    }

    /**
     * A ratio of 0 returns color and 1 returns base. The cast truncates each channel, and alpha is
     * dropped.
     */
    public static int blend(int color, int base, float ratio) {
        int r = (int)lerp(Color.red(color), Color.red(base), ratio);
        int g = (int)lerp(Color.green(color), Color.green(base), ratio);
        int b = (int)lerp(Color.blue(color), Color.blue(base), ratio);
        return Color.rgb(r,g,b);
    }

    /**
     * This compares weighted channel contributions, not raw channels. Pure red gives 76.2 against
     * 0, so it has spread.
     */
    public static boolean hasLuminanceSpread(int color) {
        double max = Math.max(Color.red(color)*0.299, Math.max(Color.green(color)*0.587, Color.blue(color)*0.114));
        double min = Math.min(Color.red(color)*0.299, Math.min(Color.green(color)*0.587, Color.blue(color)*0.114));

        return Math.abs(max-min)>20;
    }

    /**
     * Black returns 1, while white and fully transparent 0 return 0. Any other colour gives 1
     * minus its weighted brightness over 255.
     */
    private static double getDarkness(int color) {

        if (color == 0XFF000000) {
            return 1;
        }
        if (color == 0XFFFFFFFF || color == 0 ) {
            return 0;
        }

        return 1-(Color.red(color)*0.299+Color.green(color)*0.587+Color.blue(color)*0.114)/255;

    }

    /**
     * isDark, isLight and isDarkColor use three different measures and can disagree. Mid grey
     * 0xFF808080 has relative luminance about 0.22, so isDark is true. Its darkness is about
     * 0.498, so isLight is also true. Its HSL lightness is 0.502, so isDarkColor is false.
     */
    public static boolean isDark(int color) {
        return android.support.v4.graphics.ColorUtils.calculateLuminance(color)<0.5;
    }

    public static boolean isLight(int color) {
        return getDarkness(color)<0.5;
    }

    public static boolean isDarkColor(int color) {
        final float[] hsl = new float[3];
        android.support.v4.graphics.ColorUtils.colorToHSL(color, hsl);
        return isDarkHsl(hsl);
    }

    public static boolean isDarkHsl(float[] hsl) {
        return hsl[2] < 0.5;
    }

    /**
     * A null palette gives null, and ties keep the earlier swatch.
     */
    public static Swatch findDominantSwatch(Palette palette) {
        Swatch result = null;
        if (palette != null){
            for (Swatch swatch : palette.getSwatches()) {
                if (result == null || swatch.getPopulation() > result.getPopulation()) {
                    result = swatch;
                }
            }
        }

        return result;
    }

    /**
     * Value is scaled by 1.6 while hue and saturation are kept. The HSV round trip drops the input
     * alpha.
     */
    public static int brighten(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 1.6;
        return Color.HSVToColor(hsv);
    }

    public static int lighten(int color, float factor) {
        float r = Color.red(color);
        float g = Color.green(color);
        float b = Color.blue(color);
        float mix = 1 - factor;

        // Each channel moves toward 255 by factor, so 100 with factor 0.5 gives 177. Alpha is
        // preserved.
        r = (int) ( (r * mix / 255 + factor) * 255);
        g = (int) ( (g * mix / 255 + factor) * 255);
        b = (int) ( (b * mix / 255 + factor) * 255);

        return Color.argb(Color.alpha(color), (int)r, (int)g, (int)b);
    }
    public static final Integer[] palette = {
            0XFFFFFFFF,0XFF212121,0XFFB8BCC8,0XFF747474,0XFF7C665F,
            0XFFEAA1C2,0XFFF1FBA6,0XFFFF8800,0XFF00B0FF,0XFFE85050,
            0XFF9BFFA4,0XFF9DAE11
    };
}
