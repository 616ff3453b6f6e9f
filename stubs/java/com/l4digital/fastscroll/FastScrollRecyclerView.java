package com.l4digital.fastscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Stand-in for L4Digital's FastScrollRecyclerView (com.l4digital.fastscroll, not served, and the
 * served recyclerview-fastscroll view has none of these setters): a RecyclerView with a fast
 * scroll bar on its right edge. The bar's track (shown if set visible) runs from the top margin to
 * the bottom padding, the handle sits where the list is scrolled to, and dragging the handle
 * scrolls the list there while a bubble shows beside it.
 */
public class FastScrollRecyclerView extends RecyclerView {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float barWidth;
    private final float handleHeight;
    private final float touchWidth;
    private final float bubbleRadius;
    private boolean trackVisible;
    private int topMargin;
    private boolean dragging;

    public FastScrollRecyclerView(Context context) {
        this(context, null);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        barWidth = 6 * density;
        handleHeight = 48 * density;
        touchWidth = 24 * density;
        bubbleRadius = 22 * density;
        trackPaint.setColor(0x28000000);
        handlePaint.setColor(0x79000000);
        bubblePaint.setColor(0xff808080);
    }

    public void setTrackVisible(boolean visible) {
        trackVisible = visible;
        invalidate();
    }

    public void setBubbleColor(int color) {
        bubblePaint.setColor(color);
        invalidate();
    }

    public void setHandleColor(int color) {
        handlePaint.setColor(color);
        invalidate();
    }

    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    public void setTopMargin(int margin) {
        topMargin = margin;
        invalidate();
    }

    private float trackBottom() {
        return getHeight() - getPaddingBottom();
    }

    /** Whether the list is longer than the view, so that there is anything to fast scroll */
    private boolean scrollable() {
        return computeVerticalScrollRange() > computeVerticalScrollExtent()
                && trackBottom() - topMargin > handleHeight;
    }

    private float handleTop() {
        int scrollable = computeVerticalScrollRange() - computeVerticalScrollExtent();
        float fraction = Math.min(1f, (float) computeVerticalScrollOffset() / scrollable);
        return topMargin + fraction * (trackBottom() - topMargin - handleHeight);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!scrollable()) {
            return;
        }
        float right = getWidth() - getPaddingRight();
        if (trackVisible) {
            canvas.drawRect(right - barWidth, topMargin, right, trackBottom(), trackPaint);
        }
        float top = handleTop();
        canvas.drawRect(right - barWidth, top, right, top + handleHeight, handlePaint);
        if (dragging) {
            canvas.drawCircle(right - touchWidth - bubbleRadius, top + handleHeight / 2,
                    bubbleRadius, bubblePaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && scrollable()
                && e.getX() >= getWidth() - getPaddingRight() - touchWidth
                && e.getY() >= topMargin && e.getY() <= trackBottom()) {
            dragging = true;
            stopScroll();
            scrollToTouch(e.getY());
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                scrollToTouch(e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                invalidate();
                break;
        }
        return true;
    }

    /** Scrolls so that the handle's middle comes under the finger */
    private void scrollToTouch(float y) {
        float travel = trackBottom() - topMargin - handleHeight;
        float fraction = Math.max(0f, Math.min(1f, (y - topMargin - handleHeight / 2) / travel));
        int target = Math.round(fraction * (computeVerticalScrollRange() - computeVerticalScrollExtent()));
        scrollBy(0, target - computeVerticalScrollOffset());
        invalidate();
    }
}
