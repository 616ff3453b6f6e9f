/*
 * A platform ScrollView that, after the base handling of each scroll change, passes the new and
 * old positions to one optional listener through a renamed callback.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public final class ScrollView extends android.widget.ScrollView {

    public interface OnScrollChangedListener {

        void onScrollChanged2(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollListener;

    public ScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {

            scrollListener.onScrollChanged2(l, t, oldl, oldt);
        }
    }

    /**
     * Only one listener is kept: a new call replaces the old one, and null stops the callbacks.
     */
    public final void setOnScrollChangeListener2(OnScrollChangedListener listener) {

        scrollListener = listener;
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
