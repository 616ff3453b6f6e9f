package com.zaldetra.joiplayer.util;

import android.graphics.Bitmap;
import android.support.v7.a.b_2;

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
    public static int getSwatchColor(b_2.d mLightSwatch) {
        int background = mLightSwatch.a();
        int primaryText = ColorUtils.invert(background);
        // The inverse of a() is used only when it is more than 120 apart by colorDistance and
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
    public static b_2.d getDominantSwatch(Bitmap bitmap) {
        // A null bitmap and an empty pick both return the same fallback, so this method never
        // returns null.
        if (bitmap == null) {
            return new b_2.d(0xFFFFFFFF,1);
        }
        b_2 palette = b_2.a(bitmap).a();
        b_2.d swatch = pickSwatch(palette);
        if (swatch == null) {
            return new b_2.d(0xFFFFFFFF,1);
        }
        return swatch;
    }

    /**
     * 在某种策略下自动选择色块
     *
     * @param palette Palette对象实例
     * @return 色块
     */
    private static b_2.d pickSwatch(b_2 palette) {
        if (palette != null) {
            // The order of preference is fixed: b, e, d, g, c, f. Only when all of them are null
            // is the largest entry of a() by c() taken. Null comes back for a null palette or when
            // everything is empty.
            if (palette.b() != null) {
                return palette.b();
            } else if (palette.e() != null) {
                return palette.e();
            } else if (palette.d() != null) {
                return palette.d();
            } else if (palette.g() != null) {
                return palette.g();
            } else if (palette.c() != null) {
                return palette.c();
            } else if (palette.f() != null) {
                return palette.f();
            } else if (!palette.a().isEmpty()) {
                return findMaxPopulationSwatch(palette.a());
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
    private static b_2.d findMaxPopulationSwatch(List<b_2.d> list) {
        if (list == null) {
            return null;
        }
        // Collections.max throws on an empty list, so the caller checks that a() is non-empty
        // first. Null entries count as 0.
        return Collections.max(list, new Comparator<b_2.d>() {
            private int compareSwatches(b_2.d d1, b_2.d d2) {
                int count1 = d1 == null ? 0 : d1.c();
                int count2 = d2 == null ? 0 : d2.c();
                return count1 - count2;
            }

            @Override
            public int compare(b_2.d d1, b_2.d d2) {
                return compareSwatches(d1, d2);
            }
        });
    }

    public static List<Integer> getPaletteColors(Bitmap bitmap) {
        List<Integer> ret = new ArrayList<>();
        if (bitmap == null) {
            return ret;
        }
        b_2 p = b_2.a(bitmap).a();
        b_2.d s;
        // At most two values are returned, from f() then c() in that order; each is skipped when
        // null.
        s = p.f();
        if (s != null) {
            ret.add(s.a());
        }
        s = p.c();
        if (s != null) {
            ret.add(s.a());
        }


        return ret;
    }

}
