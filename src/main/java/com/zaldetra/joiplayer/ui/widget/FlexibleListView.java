/*
 * A ListView that lets a touch drag pull the list past its top by up to maxOverScrollDistance
 * pixels, then springs back on release. overScrollBy builds up a negative overScrollOffset with
 * resistance that grows with distance. applyOverScroll moves the view with scrollTo and reports
 * distance and progress, and dispatchTouchEvent starts springBack on ACTION_UP or ACTION_CANCEL.
 * overScrolling and overScrollOffset are shared by these paths, and the listener hears the start,
 * each change and the end.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.ListView;

public class FlexibleListView extends ListView {
    private boolean flexibleEnabled = true;
    private boolean overScrolling;
    private int overScrollOffset=0;
    private int maxOverScrollDistance;
    private Context context;
    private boolean scrollable = true;
    private OverScrollListener overScrollListener;
    public FlexibleListView(Context context) {
        super(context);
        this.context=context;
        initMetrics();
    }

    public FlexibleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        initMetrics();
    }

    public FlexibleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context=context;
        initMetrics();
    }

    private void initMetrics(){
        // 96 dp in pixels; at density 2.0 this is 192.
        maxOverScrollDistance=(int)(context.getResources().getDisplayMetrics().density*96);
    }

    /**
     * Animates the offset from its current value back to 0 over 400 ms and pushes each frame
     * through applyOverScroll. overScrolling stays true until the animation ends, and then the
     * listener is told.
     */
    private void springBack() {
        ValueAnimator animator = ValueAnimator.ofInt(overScrollOffset,0);
        animator.setDuration(400);
        animator.setInterpolator(new DecelerateInterpolator(2));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                overScrollOffset=(int)animation.getAnimatedValue();
                applyOverScroll();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                overScrolling=false;
                if(overScrollListener!=null)
                    overScrollListener.onOverScrollEnd();
            }
        });
        animator.start();
    }

    private void applyOverScroll(){
        scrollTo(0,overScrollOffset);
        if(overScrollListener!=null){
                // Progress is the share of the maximum, rounded to two places: an offset of -48
                // with a 192-pixel maximum reports 48 and 0.25.
                float progress=Math.abs(overScrollOffset)/(float)maxOverScrollDistance;
                overScrollListener.onOverScrollChanged(Math.abs(overScrollOffset),(float)Math.round(progress*100f)/100f);
        }
    }

    public boolean isOverScrolling(){
        return overScrolling;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if(ev.getAction()==MotionEvent.ACTION_MOVE){
            // While scrolling is disabled, move events are consumed before they reach the list or
            // its children; down and up events still pass.
            if(!scrollable){
                return true;
            }
        }

        if(ev.getAction()==MotionEvent.ACTION_UP||ev.getAction()==MotionEvent.ACTION_CANCEL){
            if(!flexibleEnabled)
                return super.dispatchTouchEvent(ev);
            // Releasing with a nonzero offset starts the spring, and the event still goes on to
            // the list.
            if(overScrolling){
                if(overScrollOffset!=0){
                    springBack();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, final int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Only touch-driven overscroll is reshaped; flings, and all overscroll while flexible mode
        // is off, use the default.
        if(flexibleEnabled&&isTouchEvent) {
            if ((scrollY < 0 && deltaX < 0) || (scrollY > getHeight() && deltaX > 0)) {
                deltaY = 0;
            }
            // A positive delta with no stretch in progress is left to the list, so only a pull
            // with negative deltaY starts a stretch; once stretched, positive deltas shrink it.
            if (!overScrolling&&deltaY>=0) {
                // over scroll of list view when move up
            } else if (Math.abs(overScrollOffset) > maxOverScrollDistance) {
                // reach the max over scroll y-distance
            } else {
                if(overScrollOffset==0){
                    if(overScrollListener!=null&&!overScrolling)
                        overScrollListener.onOverScrollStart();
                }
                // Resistance adds 10 for each full 96 pixels of offset, by integer division, and
                // is halved to |deltaY|/2 when it reaches the delta. Example: offset -200 and
                // deltaY -30 give speed 20, below 30, so delta = (-30+20)/2 = -5. The stretch
                // grows by 5 pixels instead of 30.
                int speed = Math.abs(overScrollOffset) / 96 * 10;
                if (speed >= Math.abs(deltaY)) {
                    speed = Math.abs(deltaY)/2;
                }
                int delta;
                if (deltaY < 0) {
                    // pull from top to bottom
                    delta = Math.min((deltaY + speed) / 2, 0);
                } else {
                    // pull from bottom to top
                    delta = Math.max((deltaY + speed) / 2, 0);
                }
                int offset = overScrollOffset + delta;
                // The offset stays within [-maxOverScrollDistance, 0], so this path never
                // stretches past the bottom.
                offset = Math.min(offset, 0);
                offset = Math.max(offset, -maxOverScrollDistance);
                if(offset!=overScrollOffset){
                    overScrollOffset=offset;
                    applyOverScroll();
                }
                if(!overScrolling)
                    overScrolling = true;
                // Returning true skips the default overscroll handling for this delta.
                return true;
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    public void setFlexibleEnabled(boolean flexibleEnabled){
        this.flexibleEnabled=flexibleEnabled;
        // The tracked offset is reset to 0; the view's current scroll position is not changed
        // here.
        overScrollOffset=0;
        if(!flexibleEnabled)
            overScrolling=false;


    }

    /**
     * Takes pixels, unlike the dp-based default.
     */
    public void setMaxYOverScrollDistance(int maxOverScrollDistance){
        this.maxOverScrollDistance=maxOverScrollDistance;
    }

    public void setOverScrollListener(OverScrollListener overScrollListener) {
        this.overScrollListener = overScrollListener;
    }

    public void setScrollable(boolean scrollable){
        this.scrollable=scrollable;
    }

    public interface OverScrollListener{
        void onOverScrollStart();
        void onOverScrollChanged(int distance,float progress);
        void onOverScrollEnd();
    }
}
