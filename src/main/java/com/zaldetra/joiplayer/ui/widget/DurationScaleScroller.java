/*
 * A Scroller that stretches or shrinks every scroll animation's duration by a settable factor. A
 * factor of 2.0 turns a 250 ms scroll into 500 ms.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class DurationScaleScroller extends Scroller {

    private double durationScale = 1.0;

    public DurationScaleScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDurationScale(double durationScale) {
        this.durationScale = durationScale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The product is truncated to int, so a 250 ms scroll at scale 0.3 lasts 75 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
    }
}
