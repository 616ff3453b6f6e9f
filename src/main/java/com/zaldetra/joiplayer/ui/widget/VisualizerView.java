package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zaldetra.joiplayer.player.Visualizer;

import java.util.Arrays;

/**
 * A spectrum of bars rising from the bottom edge, fed by the player's Visualizer frames. It
 * listens only while it is both visible (setVisible) and playing (setPlaying); without frames
 * the bars sink back to nothing.
 */
public class VisualizerView extends View {
    private static final int BANDS = 32;
    /**
     * Powers at or below 2^24 draw nothing; as in AlbumArtBgView, each tenfold step above it
     * gives 17 height units, and 70 units fill the view.
     */
    private static final double LOG_MIN_POWER = Math.log10(1.6777216E7D);
    private static final float FULL_UNITS = 70f;
    /**
     * A bar falls the whole height in this time.
     */
    private static final float FALL_MS = 600f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BANDS];
    private final int[] bandEdges = new int[BANDS + 1];
    private int edgesBins = -1;
    private int edgesRate = -1;
    private long lastDrawTime;
    private boolean visible;
    private boolean playing;
    private boolean listening;

    private final Visualizer.DataCaptureListener captureListener = new Visualizer.DataCaptureListener() {
        @Override
        public void onDataCapture(float[] fft, int n, int samplingRate) {
            n = Math.min(n, fft.length);
            if (n < 2) {
                return;
            }
            if (n != edgesBins || samplingRate != edgesRate) {
                computeBandEdges(n, samplingRate);
            }
            for (int i = 0; i < BANDS; i++) {
                float power = 0;
                for (int j = bandEdges[i]; j < bandEdges[i + 1]; j++) {
                    if (fft[j] > power) {
                        power = fft[j];
                    }
                }
                float level = 0;
                if (power > 1.6777216E7f) {
                    level = (float) ((Math.log10(power) - LOG_MIN_POWER) * 17 / FULL_UNITS);
                }
                // rises at once, falls in onDraw
                levels[i] = Math.max(levels[i], Math.min(1f, level));
            }
            invalidate();
        }
    };

    public VisualizerView(Context context) {
        this(context, null);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VisualizerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int argb) {
        paint.setColor(argb);
        invalidate();
    }

    /**
     * Whether the spectrum is in use at all; off also clears the bars.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            Arrays.fill(levels, 0f);
            invalidate();
        }
        updateListening();
    }

    /**
     * Whether playback runs; frames are taken only while it does.
     */
    public void setPlaying(boolean playing) {
        this.playing = playing;
        updateListening();
    }

    private void updateListening() {
        boolean listen = visible && playing && ViewCompat.isAttachedToWindow(this);
        if (listen == listening) {
            return;
        }
        listening = listen;
        if (listen) {
            Visualizer.getInstance().addDataCaptureListener(captureListener);
        } else {
            Visualizer.getInstance().removeDataCaptureListener(captureListener);
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listening = false;
        Visualizer.getInstance().removeDataCaptureListener(captureListener);
    }

    /**
     * Band edges in bins, spaced logarithmically up to 20 kHz (or the top bin), each band at
     * least one bin wide; bin 0 (DC) is left out.
     */
    private void computeBandEdges(int bins, int samplingRate) {
        edgesBins = bins;
        edgesRate = samplingRate;
        float nyquist = samplingRate / 2f;
        int top = bins - 1;
        if (nyquist > 20000f) {
            top = Math.max(1, (int) (top * 20000f / nyquist));
        }
        for (int i = 0; i <= BANDS; i++) {
            int edge = (int) (Math.pow(top, (double) i / BANDS) + 0.5);
            if (i > 0 && edge <= bandEdges[i - 1]) {
                edge = bandEdges[i - 1] + 1;
            }
            bandEdges[i] = Math.min(edge, bins);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        float fall = lastDrawTime == 0 ? 0 : (now - lastDrawTime) / FALL_MS;
        lastDrawTime = now;

        int left = getPaddingLeft();
        int bottom = getHeight() - getPaddingBottom();
        float height = bottom - getPaddingTop();
        float slot = (getWidth() - left - getPaddingRight()) / (float) BANDS;
        float gap = slot / 4f;
        boolean moving = false;
        for (int i = 0; i < BANDS; i++) {
            if (levels[i] <= 0) {
                continue;
            }
            float x = left + i * slot;
            canvas.drawRect(x + gap / 2f, bottom - levels[i] * height, x + slot - gap / 2f, bottom, paint);
            levels[i] = Math.max(0f, levels[i] - fall);
            moving |= levels[i] > 0;
        }
        if (moving) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            lastDrawTime = 0;
        }
    }
}
