/*
 * Draws an audio seek bar: elapsed time on the left and total length on the right, above a rounded
 * track whose left part is filled in proportion to progress. While tracking is on, playbackHandler
 * reposts itself every 500 ms, and each tick adds 500 ms to playTime (capped at length) and
 * redraws. setLength resets playTime and stops ticking, so startTracking must be called again
 * afterwards. A touch becomes a seek after a 300 ms hold or on release: beginSeek grows the bar
 * and notifies the listener, each touch x maps to a progress fraction that also rewrites playTime,
 * and endSeek shrinks the bar back.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;

public class ProgressView extends View {
    /* 更新音频播放进度 */
    private int messageWhat = 0;
    /* 是否停止更新播放进度 */
    private boolean stopped = true;
    /**
     * Each message runs one tick and schedules the next using the returned delay. stopTracking
     * only clears the flag, so a tick already queued still advances playTime once before the chain
     * ends.
     */
    private Handler playbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            long delay = advancePlayback();
            schedulePlayback(delay);
        }
    };
    /**
     * Display density, used to turn 8 dp into the padding in pixels.
     */
    private float density;
    /* 画笔 */
    private Paint trackPaint;
    private Paint fillPaint;
    private TextPaint textPaint;
    /* 进度条高度 */
    private float baseBarHeight;
    /**
     * Current animated height, moving between baseBarHeight and 1.5 × baseBarHeight during the
     * grow and shrink animations; onDraw keeps it centered on a fixed line.
     */
    private float barHeight;
    /* 进度条圆角 */
    private float baseCornerRadius;
    /**
     * Current animated radius, moving between baseCornerRadius and 1.5 × baseCornerRadius along
     * with barHeight.
     */
    private float cornerRadius;
    /* 进度条内边距：8dp */
    private int padding;
    /**
     * Fraction of the track width drawn filled; when set with notifyListener true it also sets
     * playTime to length × progress.
     */
    private float progress;
    /* 音频长度和播放时间 */
    private long length;
    private long playTime;
    /**
     * Stays null until setLength is called, and onDraw draws nothing while it is null.
     */
    private String lengthText;
    private Rect textBounds;
    /**
     * Measured once from "0:00", so it is fixed whatever times are shown; used for both the wanted
     * height and the bar's vertical offset.
     */
    private int textHeight;
    /* 进度条矩形 */
    private RectF trackRect;
    /* 处理手指滑动事件 */
    private boolean seeking;
    private OnSeekBarChangedListener listener;
    /**
     * X of the ACTION_DOWN, compared against touchSlop on each move while no seek is running.
     */
    private float downX;
    /**
     * Most recent event, handed to startSeek when the long-press message fires.
     */
    private MotionEvent lastEvent;
    private int touchSlop;
    /* 进度条内容左右内边距 */
    private int paddingLeft = 0;
    private int paddingRight = 0;
    /* 长按触发拖动的延迟 */
    private long longPressDelay = 300;
    /**
     * Fires longPressDelay after a touch comes to rest and starts a seek at the last known
     * position; pending messages are cleared once UP or CANCEL is handled.
     */
    private Handler touchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            startSeek(lastEvent);
        }
    };
    private float startOffset;

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressView(Context context) {
        super(context);
        init();
    }

    /**
     * For AT_MOST and UNSPECIFIED the view asks for textHeight + barHeight + 2 × padding, e.g. 30
     * + 6 + 2 × 24 = 84 px; for EXACTLY the parent's size is returned unchanged.
     */
    private int measureHeight(int measureSpec) {
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        switch (mode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.UNSPECIFIED:
                int desiredSize = (int) (textHeight + barHeight + 2 * padding);
                size = desiredSize;
                break;
        }
        return size;
    }

    /**
     * The density argument is the amount to convert. It is multiplied by scaledDensity, so the
     * result also follows the user's font scale, and adding 0.5 before truncating rounds to the
     * nearest pixel: 14 × 2.625 = 36.75 gives 37.
     */
    public static int dpToPx(Context context, float density) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int px = (int) (metrics.scaledDensity * density + 0.5f);
        return px;
    }

    /**
     * 定时更新播放进度
     * */
    private void schedulePlayback(long delay) {
        if (!stopped) {
            Message msg = playbackHandler.obtainMessage(messageWhat);
            playbackHandler.removeMessages(messageWhat);
            playbackHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * Runs when the long-press timer fires. It marks the view pressed, starts the seek, jumps to
     * the touch position and stops the parent from intercepting, so the following moves keep
     * reaching this view.
     */
    private void startSeek(MotionEvent event) {
        setPressed(true);
        beginSeek();
        updateProgressFromTouch(event);
        requestNoIntercept();
    }

    /**
     * Truncates to whole seconds and prints m:ss without capping minutes, e.g. 125400 ms gives 125
     * s, "2:05", and 3725000 ms gives "62:05".
     */
    private String formatTime(long ms) {
        int seconds = (int) (ms / 1000f);
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return minutes + ":" + (seconds < 10 ? "0" + seconds : seconds);
    }

    /**
     * Maps x to a fraction: left of the track gives 0, right of it gives 1, otherwise (x −
     * paddingLeft) / available, e.g. x = 300 in a 1000 px view gives 0.3. setProgress then also
     * rewrites playTime, and the listener receives the same value.
     */
    private void updateProgressFromTouch(MotionEvent event) {
        final int x = Math.round(event.getX());
        final int y = Math.round(event.getY());
        final int width = getWidth();
        final int pLeft = paddingLeft;
        final int pRight = paddingRight;
        final int available = width - pLeft - pRight;
        float scale = 0;
        float progress = 0;
        /* 限制x不能小于进度条距离左侧距离 */
        if ((x < pLeft)) {
            scale = 0.0f;
        }
        /* 限制x不能大于进度条距离右侧距离 */
        else if (x > width - pRight) {
            scale = 1.0f;
        }
        /* 转换中间点 */
        else {
            scale = (x - pLeft) / (float) available;
            progress = startOffset;
        }
        final float newProgress = progress + scale;
        setProgress(newProgress);
        if (listener != null) {
            listener.onProgressChanged(newProgress);
        }
    }

    private void init() {
        final long startMs = System.currentTimeMillis();
        density = getContext().getResources().getDisplayMetrics().density;

        AppResourcesLoader loader = AppResourcesLoader.getInstance();
        // Skin dimensions give the resting bar height and corner radius; the base copies below are
        // what the grow and shrink animations scale from and return to.
        barHeight = loader.getSkinDimension(getContext(), R.dimen.seek_bar_height);
        cornerRadius = loader.getSkinDimension(getContext(), R.dimen.seek_bar_corner_radius);
        padding = (int) (8 * density);
        baseBarHeight = barHeight;
        baseCornerRadius = cornerRadius;

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xFFCDCDCD);
        textPaint.setTextSize(dpToPx(getContext(),14));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.MONOSPACE);

        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setColor(0xFFCDCDCD);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(0xFF000000);
        // SRC_IN keeps fill pixels only where the track is already drawn inside onDraw's layer, so
        // the square fill rect takes on the track's rounded ends.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        trackRect = new RectF();
        textBounds = new Rect();
        textPaint.getTextBounds("0:00", 0, 4, textBounds);
        textHeight = textBounds.height();

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        setLayerType(LAYER_TYPE_SOFTWARE, null);
        Log.d("ProgressView", "init() " + (System.currentTimeMillis() - startMs) + "ms");
    }

    /**
     * Derives progress as playTime / length without rewriting playTime. With length 0 this float
     * division gives NaN or Infinity rather than throwing.
     */
    private void syncPlayTime() {
        setProgress(playTime / (float) length, false);
    }

    /**
     * 每次增加500毫秒
     * playTime不超过length
     * */
    private long advancePlayback() {
        playTime = Math.min(length, playTime + 500);
        syncPlayTime();
        return 500;
    }

    private void requestNoIntercept() {
        // Don't allow the scroller to intercept touch events.
        final ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    /**
     * Starts from the current barHeight, so a shrink that is still running is picked up smoothly,
     * and reaches 1.5 × base in 400 ms while the radius rises to 1.5 × base. Each frame, after
     * being applied, checks seeking and cancels the animation once the seek has ended, leaving the
     * bar to the shrink animation.
     */
    private void animateBarGrow() {
        ValueAnimator animator = ValueAnimator.ofFloat(barHeight, baseBarHeight * 1.5f);
        animator.setDuration(400);
        animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                barHeight = (Float) animation.getAnimatedValue();
                float f = animation.getAnimatedFraction();
                cornerRadius = baseCornerRadius + baseCornerRadius * 0.5f * f;
                invalidate();

                if (!seeking) {
                    animation.cancel();
                    return;
                }
            }
        });
        animator.start();
    }

    private void animateBarShrink() {
        // Captures the radius added so far, so the radius eases back from wherever the grow
        // animation left it, not from its maximum.
        final float cornerRadiusExtra = cornerRadius - baseCornerRadius;
        ValueAnimator animator = ValueAnimator.ofFloat(barHeight, baseBarHeight);
        animator.setDuration(300);
        animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        ValueAnimator.AnimatorUpdateListener listener = new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                barHeight = (Float) animation.getAnimatedValue();
                float f = animation.getAnimatedFraction();
                cornerRadius = baseCornerRadius + cornerRadiusExtra * (1 - f);
                invalidate();

                // A new seek that starts mid-shrink stops this animation, so it does not fight the
                // grow animation that beginSeek starts.
                if (seeking) {
                    animation.cancel();
                    return;
                }
            }
        };
        animator.addUpdateListener(listener);
        animator.start();
    }

    /**
     * Begin updating {@link #playTime}.
     * */
    public void startTracking() {
        stopped = false;
        // The first tick fires after 1 ms, so playTime advances almost at once and then every 500
        // ms.
        schedulePlayback(1);
    }

    public void resumeTracking() {
        stopped = false;
        // Behaves the same as startTracking.
        schedulePlayback(1);
    }

    /**
     * Stop updating {@link #playTime}.
     * */
    public void stopTracking() {
        stopped = true;
    }

    /**
     * Reset {@link #playTime} to 0 and stop updating it.
     * */
    public void resetPlayTime() {
        playTime = 0;
        stopped = true;
        playbackHandler.removeMessages(messageWhat);
    }

    /**
     * Called from startSeek after a long press, and from ACTION_UP when a tap ends without a seek.
     */
    void beginSeek() {
        seeking = true;
        animateBarGrow();
        if (listener != null) {
            listener.onSeekStarted();
        }
    }

    void endSeek() {
        seeking = false;
        animateBarShrink();
        if (listener != null) {
            listener.onSeekStopped();
        }
    }

    public float getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (lengthText == null) {
            // No length yet.
            return;
        }

        // 绘制文字
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Baseline y = −(top + bottom) from the font metrics; with top −40 and bottom 10 the
        // baseline sits at 30.
        final float y = -(fm.top + fm.bottom);
        textPaint.getTextBounds(lengthText, 0, lengthText.length(), textBounds);
        // Right-aligns the length text with a margin of 10% of its own width: x = width − 1.1 ×
        // text width.
        canvas.drawText(lengthText, getWidth() - textBounds.width() * 1.1f, y, textPaint);
        canvas.drawText(formatTime(playTime), 0, y, textPaint);

        // 绘制进度条
        final int checkpoint;
        // The offscreen layer holds only the track and fill, so SRC_IN composites the fill against
        // the track and not against the time text drawn before it. API 28 and later use the
        // overload without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            checkpoint = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        } else {
            checkpoint = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
        }

        // The bar is centered on textHeight + padding + baseBarHeight, so growing it expands it
        // equally up and down: with 30, 24, 6 and a bar of 9 the center is 60, top 55.5 and bottom
        // 64.5.
        float top = textHeight + padding + baseBarHeight - barHeight / 2f;
        float bottom = textHeight + padding + baseBarHeight + barHeight / 2f;

        // Draw the track and fill.
        trackRect.set(0, top, getWidth(), bottom);
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, trackPaint);
        // Fill width is width × progress, e.g. 0.3 of 1000 px gives 300 px.
        final float w = getWidth() * progress;
        canvas.drawRect(0, top, w, bottom, fillPaint);

        canvas.restoreToCount(checkpoint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width is taken from the spec size whatever its mode; only the height goes through
        // measureHeight.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), measureHeight(heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Arms the long press: with no large move, a seek starts after longPressDelay.
                touchHandler.sendEmptyMessageDelayed(0, longPressDelay);
                downX = event.getX();
                lastEvent = event;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (seeking) {
                    updateProgressFromTouch(event);
                } else if (Math.abs(event.getX() - downX) > touchSlop) {
                    touchHandler.removeMessages(0);
                    touchHandler.sendEmptyMessageDelayed(0, longPressDelay);
                }
                lastEvent = event;
                return true;
            case MotionEvent.ACTION_UP:
                if (seeking) {
                    updateProgressFromTouch(event);
                    endSeek();
                    setPressed(false);
                } else {
                    // A release with no seek running still jumps to the release position, with the
                    // full started, changed and stopped callbacks in that one event.
                    beginSeek();
                    updateProgressFromTouch(event);
                    endSeek();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (seeking) {
                    // Cancel ends the seek at the last position reached, without a final update
                    // from this event.
                    endSeek();
                    setPressed(false);
                }
                break;
            default:
                lastEvent = event;
                return true;
        }

        // Clears the pending long press so it cannot start a seek after the gesture is over.
        touchHandler.removeCallbacksAndMessages(null);
        invalidate();
        lastEvent = event;
        return true;
    }

    public void setBarColor(int color) {
        // Changes only the fill; the track color set in init stays the same.
        fillPaint.setColor(color);
        invalidate();
    }

    public void setLength(long length) {
        // Stores the length and its text, then resets playTime to 0 and stops tracking; progress
        // is not recomputed here.
        this.length = length;
        lengthText = formatTime(length);
        resetPlayTime();
        invalidate();
    }

    public void setOnSeekBarChangedListener(OnSeekBarChangedListener listener) {
        this.listener = listener;
    }

    public void setPlayTime(long playTime) {
        // Progress is derived from this value, and no listener callback fires.
        this.playTime = playTime;
        syncPlayTime();
    }

    public void setProgress(float progress) {
        setProgress(progress, true);
    }

    /**
     * With notifyListener true, playTime is set to length × progress, truncated, e.g. 0.25 ×
     * 200000 = 50000; with false, playTime is kept. No listener is called in either case.
     */
    public void setProgress(float progress, boolean notifyListener) {
        if (notifyListener) {
            playTime = (long) (length * progress);
        }

        this.progress = progress;
        invalidate();
    }

    /**
     * During a seek the callbacks come in order: onSeekStarted once, onProgressChanged for each
     * touch update, then onSeekStopped.
     */
    public interface OnSeekBarChangedListener {
        void onSeekStarted();
        void onProgressChanged(float progress);
        void onSeekStopped();
    }
}
