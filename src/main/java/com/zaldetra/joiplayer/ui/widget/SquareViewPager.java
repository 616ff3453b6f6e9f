package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;

import java.lang.reflect.Field;

public class SquareViewPager extends ViewPager {

    private DurationScaleScroller scroller = null;
    public SquareViewPager(Context context) {
        super(context);
        replaceScroller();
    }

    public SquareViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller();
    }

    // Swap ViewPager's internal scroller for one whose duration can be scaled
    private void replaceScroller() {
        try {
            // The field named "mScroller" receives the new scroller. The static field
            // "sInterpolator" supplies its interpolator, hence get(null). If either lookup fails, the exception is swallowed
            // and scroller stays null.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field mSInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            mSInterpolator.setAccessible(true);

            scroller = new DurationScaleScroller(getContext(), (Interpolator) mSInterpolator.get(null));
            mScroller.set(this, scroller);
        }catch (Exception e){}
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced to the spec width, making the pager square.
        setMeasuredDimension(width,width);
    }

    public void setScrollDurationFactor(double scale) {
        // Requires that replaceScroller succeeded; otherwise scroller is null here.
        scroller.setDurationScale(scale);
    }
}
