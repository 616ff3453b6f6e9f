/*
 * Animates a solid color change by scaling a circular child view out from, or in to, a touch
 * point. The child is measured as a square one quarter of the view's diagonal, laid out at the
 * top-left and moved by translation so its center sits on the point. A scale of 8 × a 0.5–1
 * distance factor makes its diameter 1 to 2 diagonals, which covers the view from any point.
 * reveal grows a circle in the new color and, when it ends, paints the background that color and
 * hides the circle; collapse sets the background first and shrinks the circle.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.util.AnimationInterpolators;

public class RevealColorView extends ViewGroup {

    /**
     * 圆形View
     * */
    private View revealView;

    /**
     * 圆形Drawable
     * */
    private ShapeDrawable circleDrawable;

    /**
     * 被动画的圆的颜色
     * */
    private int revealColor;

    /**
     * 当前执行的动画
     * */
    private ViewPropertyAnimator revealAnimator;

    public RevealColorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (isInEditMode()) return;

        revealView = new View(context);
        addView(revealView);

        circleDrawable = new ShapeDrawable(new OvalShape());
        setBackgroundCompat(revealView, circleDrawable);
        // Hidden until an animation starts, and hidden again when one ends.
        revealView.setVisibility(View.INVISIBLE);
    }

    public RevealColorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RevealColorView(Context context) {
        this(context, null);
    }

    /**
     * Returns 0.5 at the center and 1.0 at a corner: for a 1080 × 1920 view the center is (540,
     * 960) and desiredRadius ≈ 1101, so a touch at the center gives 0.5 and a touch at (0, 0)
     * gives 1.0.
     */
    private float computeRadiusScale(int actionDX, int actionDY) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float desiredRadius = (float) Math.sqrt((centerX * centerX) + (centerY * centerY));
        float deltaX = centerX - actionDX;
        float deltaY = centerY - actionDY;
        final float actionRadius = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY));
        //按触点到中心的距离映射到0.5~1之间：位于中心时为0.5，位于角落时为1
        final float scaleFactor = actionRadius / desiredRadius;
        return 0.5f + 0.5f * scaleFactor;
    }

    /**
     * The child is laid out at (0, 0), so translating by the point minus half its size puts its
     * center on (x, y).
     */
    private void positionView(View v, int x, int y, float scale) {
        final int halfWidth = v.getWidth() / 2;
        final int halfHeight = v.getHeight() / 2;
        v.setTranslationX(x - halfWidth);
        v.setTranslationY(y - halfHeight);
        //以圆形View的中心为缩放中心
        v.setPivotX(halfWidth);
        v.setPivotY(halfHeight);
        v.setScaleX(scale);
        v.setScaleY(scale);
    }

    /**
     * setBackground exists from API 16; older levels use the older setBackgroundDrawable.
     */
    private static void setBackgroundCompat(View v, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(drawable);
        } else {
            v.setBackgroundDrawable(drawable);
        }
    }

    /**
     * From API 16, withLayer runs the animation on a hardware layer; the interpolator comes from
     * AnimationInterpolators.
     */
    public ViewPropertyAnimator applyInterpolator(ViewPropertyAnimator animator, int animType) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            animator.withLayer();
        }

        animator.setInterpolator(AnimationInterpolators.getInterpolator());

        return animator;
    }

    /**
     * 小圆放大到大圆
     * @param x focus的X坐标
     * @param y focus的Y坐标
     * @param color 最终大圆的颜色
     * @param initRadius 小圆的初始半径
     * @param duration 动画执行时间
     * @param listener 动画执行事件的监听器
     */
    public void reveal(int x, int y, final int color, int initRadius, long duration, final Animator.AnimatorListener listener) {
        // Asking again for the color already revealed leaves any running animation untouched.
        if (color == revealColor) return;
        revealColor = color;

        //取消之前执行的动画
        if (revealAnimator != null) revealAnimator.cancel();

        //修改“小球”的颜色
        circleDrawable.getPaint().setColor(color);

        //显示“小球”
        revealView.setVisibility(View.VISIBLE);

        // Scale that makes the child's diameter 2 × initRadius, e.g. 48 / 550 ≈ 0.087 for a 550 px
        // child and a radius of 24.
        final float initScale = (initRadius * 2f) / revealView.getHeight();
        // Multiplying by 8 cancels the 2/8 sizing in onMeasure, so the final diameter is 2 ×
        // diagonal × the distance factor.
        final float finalScale = computeRadiusScale(x, y) * 8.0F;
        positionView(revealView, x, y, initScale);

        ViewPropertyAnimator animator = revealView.animate()
                .scaleX(finalScale).scaleY(finalScale)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (listener != null) listener.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        //动画结束后将背景设为目标颜色并隐藏revealView
                        setBackgroundColor(color);
                        revealView.setVisibility(View.INVISIBLE);
                        if (listener != null) listener.onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (listener != null) listener.onAnimationCancel(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        if (listener != null) listener.onAnimationRepeat(animation);
                    }
                });

        applyInterpolator(animator, 0);
        revealAnimator = animator;
        animator.start();
    }

    /**
     * Shrinks the circle to radius 0, with a duration from resources.
     */
    public void hide(int x, int y, int color, Animator.AnimatorListener listener) {
        int duration = getResources().getInteger(R.integer.rcv_animationDurationHide);
        collapse(x, y, color, 0, duration, listener);
    }

    /**
     * 大圆缩小至小圆，露出backgroundColor背景
     * @param x focus的X坐标
     * @param y focus的Y坐标
     * @param backgroundColor 背景色
     * @param finalRadius 小圆的最终大小
     * @param duration 动画执行时间
     * @param listener 动画事件的监听器
     */
    public void collapse(int x, int y, int backgroundColor, final int finalRadius,
                          long duration, final Animator.AnimatorListener listener) {
        // Cleared so that a later reveal of any nonzero color runs; a reveal of color 0 right
        // after would be skipped.
        revealColor = 0;

        //取消之前执行的动画
        if (revealAnimator != null) revealAnimator.cancel();

        //显示“小球”，并设置背景色
        revealView.setVisibility(View.VISIBLE);
        // The new background is set first, so the shrinking circle, still in its old color,
        // uncovers it.
        setBackgroundColor(backgroundColor);

        final float initScale = computeRadiusScale(x, y) * 8.0F;
        // The child is square, so dividing by its width equals dividing by its height.
        final float endScale = finalRadius * 2.0f / revealView.getWidth();
        positionView(revealView, x, y, initScale);

        ViewPropertyAnimator animator = revealView.animate()
                .scaleX(endScale).scaleY(endScale)
                .setDuration(duration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (listener != null) listener.onAnimationStart(animation);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        revealView.setVisibility(View.INVISIBLE);
                        if (listener != null) listener.onAnimationEnd(animation);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        if (listener != null) listener.onAnimationCancel(animation);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        if (listener != null) listener.onAnimationRepeat(animation);
                    }
                });

        applyInterpolator(animator, 2);
        revealAnimator = animator;
        animator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Only the child's size is set here; its place comes from the translation set in
        // positionView.
        if (revealView == null) return;
        //set the frame for the RevealView
        revealView.layout(0, 0, revealView.getMeasuredWidth(), revealView.getMeasuredHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sides are taken from the spec sizes whatever their mode.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        //superclass must know view dimensions
        setMeasuredDimension(width, height);
        if (revealView == null) return;

        final float RS_SCALE = 8.0f;

        //revealView的直径为对角线长度的2/8，动画时再放大
        float magnitude = (float) Math.sqrt(width * width + height * height);
        // Example: 1080 × 1920 gives a diagonal ≈ 2203 and a child of 2203 × 2 / 8 ≈ 550 px,
        // measured EXACTLY on both axes.
        magnitude = (magnitude * 2.0f) / RS_SCALE;
        int revealViewSpec = MeasureSpec.makeMeasureSpec((int) magnitude, MeasureSpec.EXACTLY);
        //ask RevealView to measure itself
        revealView.measure(revealViewSpec, revealViewSpec);
    }

    /**
     * Changes the circle's color without animating, and a later reveal of the same color is then
     * skipped by the guard in reveal.
     */
    public void setRevealColor(int color) {
        if (revealColor != color) {
            revealColor = color;
            circleDrawable.getPaint().setColor(color);
        }
    }
}
