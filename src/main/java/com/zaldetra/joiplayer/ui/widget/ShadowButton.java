/*
 * Draws a round button with its own code: an optional soft shadow circle, a filled circle and a
 * drawable centred in it, all sized from the view height and capped at 120dp. onMeasure works out
 * the shadow radius and the touch bounds that onDraw and the touch listener then use. Touches fade
 * the fill between the normal and pressed colours over 300 ms. The listener returns false, so the
 * events still reach the view's own handling, such as clicks.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zaldetra.joiplayer.util.ColorUtils;

public class ShadowButton extends View {
    private int    color  = Color.BLACK;
    private int    pressedColor  = Color.GRAY;
    private Paint  shadowPaint;
    private Paint  fillPaint;
    private Paint  borderPaint;
    private Drawable image;
    private Rect   drawBounds;
    /**
     * Stays -1 until the first measure, which sets it to one eighth of the usable height.
     */
    private int    shadowRadius = -1;
    private int    maxSize;
    private boolean shadowEnabled = true;
    /**
     * Screen rectangle of the view; it is null until the first measure, and until then touches are
     * ignored.
     */
    private RectF    screenBounds;
    private boolean pressed;

    public ShadowButton(Context context) {
        super(context);
        init();
    }

    public ShadowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShadowButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Cap on the circle's area in pixels, for example 240 at density 2.
        maxSize = (int) (120 * getContext().getResources().getDisplayMetrics().density);
        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        drawBounds = new Rect();

        // The shadow layer on the circle is a paint shadow drawn on a non-text shape, so the view
        // is drawn in software.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(screenBounds==null)
                    return false;

                final float x = event.getRawX();
                final float y = event.getRawY();
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // The bounds are taken again on each press because the view may have moved
                        // since it was measured.
                        screenBounds = getScreenBounds(v);
                        animateToPressed();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are tested against bounds captured at the last
                        // press.
                        if(!screenBounds.contains(x,y))
                            animateToNormal();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        animateToNormal();
                        return false;
                }
                return false;
            }
        });
    }

    private void animateColor(final int from, final int to){
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                int c = ColorUtils.blend(from,to,fraction);
                fillPaint.setColor(c);
                invalidate();
            }
        });
        animator.start();
    }

    private void animateToPressed(){
        pressed = true;
        animateColor(color,pressedColor);
    }

    private void animateToNormal(){
        // This guard makes repeated MOVE events outside the bounds, and the UP that follows them,
        // start the fade back only once.
        if(!pressed)
            return;
        pressed = false;
        animateColor(pressedColor,color);
    }

    public static int brighten(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Scales brightness by 1.6, for example from 0.5 to 0.8. The colour comes back fully
        // opaque because HSVToColor is called without an alpha.
        hsv[2] *= 1.6;
        return Color.HSVToColor(hsv);
    }

    public static RectF getScreenBounds(View v){
        final int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new RectF(loc[0],loc[1],
                loc[0]+v.getWidth()
                ,loc[1]+v.getHeight());
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if(image!=null && image.isStateful()){
            // The drawable is redrawn only when the new state changed how it looks.
            if(image.setState(getDrawableState())){
                invalidateDrawable(image);
            }
        }
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        // The image has this view as its callback, so its own invalidations redraw the whole view.
        if(drawable == image)
            invalidate();
        else
            super.invalidateDrawable(drawable);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();
        final int min = Math.min(height, maxSize);
        Log.d("shadow button","draw height:"+height);
        // The circle leaves room for the shadow blur plus its half-radius downward offset on each
        // side. For example, height 200 with a 240 cap gives min 200 and a shadow radius of 25, so
        // (200 - 2*37)/2 = 63, and the shadow circle is drawn at 58.
        final int fillRadius = (min - 2*(shadowRadius+shadowRadius/2))/2;

        if(shadowEnabled)
            canvas.drawCircle(width/2,height/2,fillRadius-5,shadowPaint);
        canvas.drawCircle(width/2,height/2,fillRadius,fillPaint);

        final Drawable drawable = image;
        if(drawable==null)
            return;
        // Half of the fill radius, so the image is a square about as wide as the circle's radius,
        // 62 px for a radius of 63.
        final int quarterRadius = (int)(fillRadius/2f);
        drawBounds.set(width/2-quarterRadius,height/2-quarterRadius
                ,width/2+quarterRadius,height/2+quarterRadius);
        drawable.setBounds(drawBounds);
        drawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int min = Math.min(height, maxSize);

        // The view is forced square only when the width is AT_MOST; with other modes it keeps the
        // size from super, and the circle still follows the height.
        if(widthMode==MeasureSpec.AT_MOST){
            Log.d("shadow button","height:"+min+" max:"+maxSize);
            setMeasuredDimension(min,min);
        }

        shadowRadius = min/8;
        // The shadow is a translucent black blur, offset down by half its radius.
        shadowPaint.setShadowLayer(shadowRadius,0,shadowRadius/2, 0x36000000);
        invalidate();

        // Bounds used by the touch test are set here and refreshed on each press.
        screenBounds = getScreenBounds(this);
    }

    public void setColor(int color) {
        this.color = color;
        // The pressed colour is always derived from the normal colour, so touch fades go from it
        // to a brighter shade of it.
        pressedColor = brighten(color);
        fillPaint.setColor(color);
        invalidate();
    }

    public void setImageBitmap(Bitmap bm) {
        postInvalidate();
    }

    public void setImageDrawable(Drawable drawable) {
        this.image = drawable;
        // Setting this view as the callback sends the drawable's invalidations through
        // invalidateDrawable above.
        if(this.image!=null)
            this.image.setCallback(this);
        postInvalidate();
    }

    public void setImageResource(int resId) {
        // If the resource lookup fails, the exception is swallowed and the current image stays.
        try {
            setImageDrawable(getResources().getDrawable(resId));
        }catch (Exception e){}
    }

    public void setShadowEnabled(boolean enabled) {
        this.shadowEnabled = enabled;
        invalidate();
    }
}
