package com.zaldetra.joiplayer.util;

import android.graphics.Bitmap;
import android.support.v7.graphics.Palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PaletteUtils {

    /**
     * 获取合适的文字颜色
     *
     * @param mLightSwatch 色块
     * @return 合适的文字颜色
     */
    public static int getSwatchColor(Palette.Swatch mLightSwatch) {
        int background = mLightSwatch.getRgb();
        int primaryText = ColorUtils.invert(background);
        // The inverse of getRgb() is used only when it is more than 120 apart by colorDistance and
        // hasLuminanceSpread holds. Otherwise the colour is derived from the background alone.
        if (ColorUtils.colorDistance(background, primaryText) <= 120 ||
                !ColorUtils.hasLuminanceSpread(background)) {
            return ColorUtils.ensureDefaultContrast(background, background);
        } else {
            return ColorUtils.ensureContrast(primaryText, background, 150);
        }
    }

    /**
     * 获取给定图片中占主导地位的颜色
     *
     * @param bitmap 输入的bitmap
     * @return 关键色，如果无法找到，返回白色色块
     */
    public static Palette.Swatch getDominantSwatch(Bitmap bitmap) {
        // A null bitmap and an empty pick both return the same fallback, so this method never
        // returns null.
        if (bitmap == null) {
            return new Palette.Swatch(0xFFFFFFFF,1);
        }
        Palette palette = Palette.from(bitmap).generate();
        Palette.Swatch swatch = pickSwatch(palette);
        if (swatch == null) {
            return new Palette.Swatch(0xFFFFFFFF,1);
        }
        return swatch;
    }

    /**
     * 在某种策略下自动选择色块
     *
     * @param palette Palette对象实例
     * @return 色块
     */
    private static Palette.Swatch pickSwatch(Palette palette) {
        if (palette != null) {
            // The order of preference is fixed: vibrant, muted, dark vibrant, dark muted, light
            // vibrant, light muted. Only when all of them are null is the largest swatch by
            // population taken. Null comes back for a null palette or when everything is empty.
            if (palette.getVibrantSwatch() != null) {
                return palette.getVibrantSwatch();
            } else if (palette.getMutedSwatch() != null) {
                return palette.getMutedSwatch();
            } else if (palette.getDarkVibrantSwatch() != null) {
                return palette.getDarkVibrantSwatch();
            } else if (palette.getDarkMutedSwatch() != null) {
                return palette.getDarkMutedSwatch();
            } else if (palette.getLightVibrantSwatch() != null) {
                return palette.getLightVibrantSwatch();
            } else if (palette.getLightMutedSwatch() != null) {
                return palette.getLightMutedSwatch();
            } else if (!palette.getSwatches().isEmpty()) {
                return findMaxPopulationSwatch(palette.getSwatches());
            }
        }
        return null;
    }

    /**
     * 找出最大体积的色块
     *
     * @param list 色块列表
     * @return 最大体积的色块
     */
    private static Palette.Swatch findMaxPopulationSwatch(List<Palette.Swatch> list) {
        if (list == null) {
            return null;
        }
        // Collections.max throws on an empty list, so the caller checks that getSwatches() is non-empty
        // first. Null entries count as 0.
        return Collections.max(list, new Comparator<Palette.Swatch>() {
            private int compareSwatches(Palette.Swatch d1, Palette.Swatch d2) {
                int count1 = d1 == null ? 0 : d1.getPopulation();
                int count2 = d2 == null ? 0 : d2.getPopulation();
                return count1 - count2;
            }

            @Override
            public int compare(Palette.Swatch d1, Palette.Swatch d2) {
                return compareSwatches(d1, d2);
            }
        });
    }

    public static List<Integer> getPaletteColors(Bitmap bitmap) {
        List<Integer> ret = new ArrayList<>();
        if (bitmap == null) {
            return ret;
        }
        Palette p = Palette.from(bitmap).generate();
        Palette.Swatch s;
        // At most two values are returned, light muted then light vibrant in that order; each is skipped when
        // null.
        s = p.getLightMutedSwatch();
        if (s != null) {
            ret.add(s.getRgb());
        }
        s = p.getLightVibrantSwatch();
        if (s != null) {
            ret.add(s.getRgb());
        }


        return ret;
    }

}
