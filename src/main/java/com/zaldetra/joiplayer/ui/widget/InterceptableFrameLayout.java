/*
 * A FrameLayout that takes every touch for itself unless setChildrenClickable has enabled its
 * children. The flag starts false, so children receive no touches until it is set.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class InterceptableFrameLayout extends FrameLayout implements ChildrenClickable{
    public InterceptableFrameLayout(Context context) {
        super(context);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private boolean childrenClickable;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(childrenClickable)
            return super.onInterceptTouchEvent(ev);

        // Intercepting every event, ACTION_DOWN included, keeps touches from reaching the
        // children.
        return true;
    }

    @Override
    public void setChildrenClickable(boolean clickable) {
        this.childrenClickable=clickable;
    }
}
