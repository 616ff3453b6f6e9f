/*
 * Draws two concentric translucent circles centred in a square view and pulses their size to the
 * music. When visualization and the background are both on, captureListener receives FFT frames
 * from the Visualizer singleton. It takes the loudest of 16 log-spaced bands and animates
 * currentScale around 0.9. fadeIn and fadeOut animate the scale to 1 or 0 and set transitioning,
 * which mutes FFT updates until the animation ends; ending at 0 also disables the background.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zaldetra.joiplayer.player.Visualizer;

public class AlbumArtBgView extends View {
    private static final float MAX_CIRCLE_RADIUS = (float) (Math.sqrt(2.0) * 2048.0);
    /**
     * log10 of 16777216 (2^24). Band peaks at or below 2^24 give a height of 0.
     */
    private static final double LOG_MAX_POWER = Math.log10(1.6777216E7D);

    private ValueAnimator animator;

    private Paint innerPaint;
    private Paint outerPaint;

    /**
     * Multiplier applied to both radii: 1 draws full size and 0 draws nothing visible.
     */
    private float currentScale = 1f;

    private float density;

    /**
     * Set in onMeasure. outerRadius is half the side plus 8 dp and is drawn with innerPaint;
     * animation_r is half the side minus 32 dp and is drawn with outerPaint.
     */
    private float outerRadius;
    private float animation_r;

    /**
     * 0, 1 or 2 (see setBgStyle). It starts at 1, matching the colors set in init.
     */
    private int style = 1;

    private boolean visualizationEnabled;

    private boolean bgEnabled;

    /**
     * True from fadeIn or fadeOut until the animator's end callback. While it is set, FFT frames
     * are ignored.
     */
    private boolean transitioning;


    /**
     * Half the capture sampling rate, the highest frequency the FFT covers; 24000 corresponds to a
     * 48000 Hz capture.
     */
    private int sampleRate = 24000;

    /**
     * Band edges in FFT bins. computeBinEdges fills indices 0 to 64; the listener reads 0 to 16.
     */
    private int[] binEdges = new int[128];


    Visualizer.DataCaptureListener captureListener = new Visualizer.DataCaptureListener() {
        @Override
        public void onDataCapture(float[] fft, int n, int samplingRate) {
            if (transitioning) {
                return;
            }

            if (!visualizationEnabled || !bgEnabled) {
                return;
            }

            // A new rate recomputes the edges; for example, a capture at 44100 makes sampleRate
            // 22050.
            if ((samplingRate >> 1) != sampleRate) {
                sampleRate = (samplingRate >> 1);
                computeBinEdges();
            }


            // the loudest of the 16 bands drives the scale of the circles
            int max = 0;

            for (int i = 0; i < 16; i++) {
                float power = 0, f;
                for (int j = binEdges[i]; j < binEdges[i + 1]; j++) {
                    f = fft[j];
                    if (f > power) {
                        power = f;
                    }
                }
                int height = 0;
                if (power > 1.6777216E7f) {
                    // Adds 17 steps per decade above 2^24: a peak of 1.6777216E9 is two decades up
                    // and gives a height of 34.
                    height = (int) ((Math.log10((double) power) - LOG_MAX_POWER) * 17);
                }

                if (height > max) {
                    max = height;
                }
            }
            // A max of 0 gives a target scale of 0.65, 50 gives 0.9 and 70 gives 1.0.
            max -= 50;
            animateScale(0.9f + (max / 200f), 150);
        }
    };

    public AlbumArtBgView(Context context) {
        super(context);

        init();
    }

    public AlbumArtBgView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public AlbumArtBgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void animateTo(float to) {
        animateScale(to, 300);
    }

    /**
     * Reuses one ValueAnimator, restarting it from the current scale so consecutive targets join
     * without a jump. cancel() here fires onAnimationEnd, which clears transitioning, so fadeIn
     * and fadeOut set the flag only after calling this.
     */
    private void animateScale(float to, long duration) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }

        if (animator == null) {
            animator = ValueAnimator.ofFloat(currentScale, to);
            animator.setDuration(duration);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    currentScale = (float) valueAnimator.getAnimatedValue();
                    invalidate();
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ending at exactly 0, as a completed fadeOut does, turns the background off.
                    if (currentScale == 0) {
                        setBgEnabled(false);
                    }
                    transitioning = false;
                }
            });
        } else {
            animator.setDuration(duration);
            animator.setFloatValues(currentScale, to);
        }

        animator.start();
    }

    private void init() {
        long start = System.currentTimeMillis();

        density = getResources().getDisplayMetrics().density;
        innerPaint = new Paint();
        innerPaint.setColor(0x02000000);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setAntiAlias(true);
        outerPaint = new Paint();
        outerPaint.setColor(0x09000000);
        outerPaint.setStyle(Paint.Style.FILL);
        outerPaint.setAntiAlias(true);

        computeBinEdges();

        Log.d("AlbumArtBgView","init:" + (System.currentTimeMillis()-start) + "ms");
    }

    /**
     * Sets edge i to round(topFrequency^(i/64)), giving edges from 1 up to topFrequency. Any edge
     * not above its predecessor is bumped by one, so each band has at least one bin. Up to 20000
     * Hz, topFrequency is 256. At 24000 it is 256 - 4000/93.75, truncated to 213.
     */
    private void computeBinEdges() {
        final int BIN_LIMIT = 64;

        int topFrequency = sampleRate > 20000 ? (int) (256 - (float) (sampleRate - 20000) / (sampleRate / 256f)) : 256;

        for (int i = 0; i <= BIN_LIMIT; i++) {
            binEdges[i] = 0;
            binEdges[i] = (int) (Math.pow(topFrequency, (double) i / (double) BIN_LIMIT) + 0.5);

            if (i > 0) {
                if (binEdges[i] <= binEdges[i - 1]) {
                    binEdges[i] = binEdges[i - 1] + 1;
                }
            }
        }
    }

    public void fadeOut() {
        animateTo(0.0f);
        transitioning = true;
    }

    public void fadeIn() {
        setBgEnabled(true);
        animateTo(1.0f);
        transitioning = true;
    }

    /**
     * After this the listener, edges and animator are null, so the view can no longer react to
     * visualizer data.
     */
    public void release() {
        Visualizer.getInstance().removeDataCaptureListener(captureListener);
        captureListener = null;
        binEdges = null;
        animator = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn while the background is disabled.
        if (!bgEnabled) {
            return;
        }
        canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, outerRadius * currentScale, innerPaint);
        canvas.drawCircle(getWidth() >> 1, getHeight() >> 1, animation_r * currentScale, outerPaint);
    }

    /**
     * With an unspecified or at-most height, the view becomes a square: the width in portrait, the
     * height in landscape. With an exact height, the measured size is kept and the smaller side is
     * used. For example, a 1080 px side at density 3 gives radii 564 and 444.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = 0;
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.UNSPECIFIED || mode == MeasureSpec.AT_MOST) {
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT) {
                size = MeasureSpec.getSize(widthMeasureSpec);
            } else {
                size = MeasureSpec.getSize(heightMeasureSpec);
            }
            setMeasuredDimension(size, size);
        } else {
            size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        }


        outerRadius = (size / 2 + 8 * density);
        animation_r = (size / 2 - 32 * density);
    }

    public void setBgEnabled(boolean bgEnabled) {
        if (this.bgEnabled == bgEnabled) {
            return;
        }
        this.bgEnabled = bgEnabled;

        invalidate();
    }

    /**
     * set new background style for this view
     *
     * @param style 1 or 2; any other value is treated as 0
     */
    public void setBgStyle(int style) {
        if (this.style == style) {
            return;
        }

        if (style == 2) {
            innerPaint.setColor(0x08000000);
            outerPaint.setColor(0x22000000);
            this.style = style;
        } else if (style == 1) {
            innerPaint.setColor(0x02000000);
            outerPaint.setColor(0x09000000);
            this.style = style;
        } else {
            // Any other style draws faint white circles instead of black ones.
            innerPaint.setColor(0x03ffffff);
            outerPaint.setColor(0x10ffffff);

            this.style = 0;
        }

        invalidate();
    }

    /**
     * Turning visualization off also cancels a running animation and redraws, leaving the scale
     * where it stopped.
     */
    public void setVisualizationEnabled(boolean visualizationEnabled) {
        if (this.visualizationEnabled == visualizationEnabled) {
            return;
        }
        this.visualizationEnabled = visualizationEnabled;

        if (visualizationEnabled) {
            Visualizer.getInstance().addDataCaptureListener(captureListener);
        } else {
            Visualizer.getInstance().removeDataCaptureListener(captureListener);
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            invalidate();
        }
    }
}
