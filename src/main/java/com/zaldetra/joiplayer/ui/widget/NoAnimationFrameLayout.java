/*
 * A FrameLayout that drops view animations unless enabled: setAnimation and startAnimation reach
 * FrameLayout only while animationEnabled is true. The flag starts false and is changed through
 * setAnimationEnabled.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;

public final class NoAnimationFrameLayout extends FrameLayout {
    private boolean animationEnabled;

    public NoAnimationFrameLayout(Context context) {
        super(context);
    }

    public NoAnimationFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoAnimationFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setAnimation(Animation animation) {
        // While disabled, the call is ignored entirely, and any animation already attached stays
        // as it was.
        if (this.animationEnabled) {
            super.setAnimation(animation);
        }

    }

    public final boolean getAnimationEnabled() {
        return this.animationEnabled;
    }

    public final void setAnimationEnabled(boolean value) {
        this.animationEnabled = value;
    }

    @Override
    public void startAnimation(Animation animation) {
        if (this.animationEnabled) {
            super.startAnimation(animation);
        }

    }
}
