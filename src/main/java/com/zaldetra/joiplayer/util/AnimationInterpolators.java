package com.zaldetra.joiplayer.util;

import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.animation.Interpolator;

/**
 * Shared animation curves. Both curves are the Material standard curve, cubic bezier
 * (0.4, 0, 0.2, 1), which the support library bakes into a lookup table so it also runs below
 * API 21.
 */
public class AnimationInterpolators {
    private static final Interpolator STANDARD = new FastOutSlowInInterpolator();

    public static Interpolator getStandard() {
        return STANDARD;
    }

    /**
     * Curve of the colour reveal, the same standard curve.
     */
    public static Interpolator getInterpolator() {
        return STANDARD;
    }
}
