/*
 * A FrameLayout that reports system window insets to an optional listener, passing on only
 * changes. fitSystemWindows compares each incoming rect with a stored copy of the last one. When
 * any edge differs, it notifies the listener with a plain WindowInsets value, then defers to the
 * default handling.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ContainerLayout extends FrameLayout {
    public ContainerLayout(Context context) {
        super(context);
        init();
    }

    public ContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    private Rect lastInsets;
    private void init(){
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Example: two calls with insets (0, 72, 0, 0) notify once, and a later (0, 72, 0, 96)
        // notifies again.
        if (lastInsets==null||lastInsets.left!=insets.left||
                lastInsets.top!=insets.top||
                lastInsets.right!=insets.right||
                lastInsets.bottom!=insets.bottom) {
            // A copy is stored so later comparisons do not depend on the caller's Rect.
            lastInsets = new Rect(insets);
            // The insets are recorded even with no listener set, so a listener added later hears
            // only the next change.
            if (insetsListener != null)
                insetsListener.onApplyWindowInsets(new WindowInsets(insets.left, insets.top, insets.right, insets.bottom));
        }

        return super.fitSystemWindows(insets);
    }

    private WindowInsetsListener insetsListener;
    public void setOnApplyWindowInsetsListener(WindowInsetsListener listener){
        insetsListener=listener;
    }
    public interface WindowInsetsListener {
        void onApplyWindowInsets(WindowInsets insets);
    }
    public static class WindowInsets {
        public int left;
        public int top;
        public int right;
        public int bottom;

        public WindowInsets(int left, int top, int right, int bottom) {
            this.left=left;
            this.top=top;
            this.right=right;
            this.bottom=bottom;
        }
    }
}
