/*
 * A RelativeLayout that, until setChildrenClickable(true) is called, takes every touch for itself
 * so its children get none. Once the flag is set, it defers to RelativeLayout's normal
 * interception.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class InterceptableRelativeLayout extends RelativeLayout implements ChildrenClickable {
    private boolean childrenClickable = false;

    public InterceptableRelativeLayout(Context context) {
        super(context);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptableRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While the flag is false, the short-circuit returns true, so this layout's own
        // onTouchEvent receives the whole gesture.
        return !childrenClickable || super.onInterceptTouchEvent(event);
    }

    @Override
    public void setChildrenClickable(boolean clickable) {
        this.childrenClickable = clickable;
    }

}
