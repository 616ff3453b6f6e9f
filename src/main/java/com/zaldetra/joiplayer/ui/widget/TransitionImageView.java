package com.zaldetra.joiplayer.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zaldetra.joiplayer.util.AnimationInterpolators;

/**
 * An image that grows out of a thumbnail. Once setOriginalInfo has named the thumbnail's rect
 * (in this view's coordinates), the image is drawn centre-cropped into a rect that moves between
 * that thumbnail and the whole view: the enter animation grows it to the view, the exit animation
 * shrinks it back.
 */
public class TransitionImageView extends ImageView {
    private static final long DURATION = 400;

    private final RectF thumbRect = new RectF();
    private final RectF drawRect = new RectF();
    private final Rect savedBounds = new Rect();
    private boolean hasOrigin;
    /**
     * 0 draws into the thumbnail, 1 fills the view.
     */
    private float progress = 1f;
    private ValueAnimator animator;

    public TransitionImageView(Context context) {
        super(context);
    }

    public TransitionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransitionImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The thumbnail the transitions start from or end at: its size and its left and top within
     * this view. Until an animation runs, the image is drawn into it.
     */
    public void setOriginalInfo(int width, int height, int left, int top) {
        thumbRect.set(left, top, left + width, top + height);
        hasOrigin = true;
        setProgress(0f);
    }

    /**
     * Grows the image from the thumbnail to the whole view.
     */
    public void startEnterAnimation() {
        animateTo(1f);
    }

    /**
     * Shrinks the image from the whole view back to the thumbnail.
     */
    public void startExitAnimation() {
        setProgress(1f);
        animateTo(0f);
    }

    /**
     * Redraws after the drawable has changed, at the current point of a transition.
     */
    public void refreshImage() {
        invalidate();
    }

    private void animateTo(float target) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(DURATION);
        animator.setInterpolator(AnimationInterpolators.getStandard());
        animator.addUpdateListener(animation -> setProgress((float) animation.getAnimatedValue()));
        animator.start();
    }

    private void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        if (!hasOrigin || drawable == null) {
            super.onDraw(canvas);
            return;
        }
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        drawRect.set(thumbRect.left + (left - thumbRect.left) * progress,
                thumbRect.top + (top - thumbRect.top) * progress,
                thumbRect.right + (right - thumbRect.right) * progress,
                thumbRect.bottom + (bottom - thumbRect.bottom) * progress);
        if (drawRect.width() <= 0 || drawRect.height() <= 0) {
            return;
        }

        int dw = drawable.getIntrinsicWidth();
        int dh = drawable.getIntrinsicHeight();
        savedBounds.set(drawable.getBounds());
        int save = canvas.save();
        canvas.clipRect(drawRect);
        if (dw <= 0 || dh <= 0) {
            drawable.setBounds(Math.round(drawRect.left), Math.round(drawRect.top),
                    Math.round(drawRect.right), Math.round(drawRect.bottom));
        } else {
            // centre crop into the current rect
            float scale = Math.max(drawRect.width() / dw, drawRect.height() / dh);
            canvas.translate(drawRect.centerX() - dw * scale / 2f, drawRect.centerY() - dh * scale / 2f);
            canvas.scale(scale, scale);
            drawable.setBounds(0, 0, dw, dh);
        }
        drawable.draw(canvas);
        canvas.restoreToCount(save);
        drawable.setBounds(savedBounds);
    }
}
