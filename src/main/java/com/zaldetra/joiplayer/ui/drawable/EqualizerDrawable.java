/*
 * Draws a three-bar equalizer icon that morphs between a still figure and bouncing bars. start
 * runs riseAnimator, which moves progress from 0 to 1; if it ends without being cancelled, it
 * turns on looping and starts loopAnimator. Each 300 ms loop cycle moves every bar from its base
 * toward a new random height in [0, 1). stop cancels both animators, and settleAnimator brings the
 * bars back to their rest heights of 0.5, 1 and 0.7. On its last frame looping turns off and a
 * separate animator runs progress from 1 to 0. The active flag keeps start and stop from
 * restarting a sequence that is already running.
 */
package com.zaldetra.joiplayer.ui.drawable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.util.Random;

public class EqualizerDrawable extends Drawable {

  private Paint paint;
  private Random random;
  private boolean looping;
  private boolean active;
  private float progress = 0f;
  /**
   * During the loop and settle animations each height is base plus fraction times delta, in units
   * of size; the bases start at the rest heights.
   */
  private float base1 = 0.5f, base2 = 1f, base3 = 0.7f;
  private float height1, height2, height3;
  private float delta1, delta2, delta3;

  private ValueAnimator riseAnimator;
  private ValueAnimator loopAnimator;
  private ValueAnimator settleAnimator;

  public EqualizerDrawable(Context context, int color) {
    init(context, color);
  }

  @Override
  public void setAlpha(int alpha) {
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
  }

  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }

  private void init(Context context, int color) {
    float density = context.getResources().getDisplayMetrics().density;
    paint = new Paint();
    paint.setAntiAlias(true);
    // The stroke width is 2 dp.
    paint.setStrokeWidth(2 * density);
    paint.setColor(color);
    random = new Random();

    height1 = base1;
    height2 = base2;
    height3 = base3;

    riseAnimator = ValueAnimator.ofFloat(0, 1);
    riseAnimator.setDuration(300);
    riseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidateSelf();
      }
    });
    riseAnimator.addListener(new AnimatorListenerAdapter() {
      // onAnimationEnd also fires after a cancel, so this flag keeps a cancelled rise from
      // starting the loop.
      private boolean cancelled;

      @Override public void onAnimationCancel(Animator animation) {
        cancelled = true;
      }

      @Override public void onAnimationStart(Animator animation) {
        cancelled = false;
        active = true;
      }

      @Override public void onAnimationEnd(Animator animation) {
        if (cancelled) return;
        looping = true;
        loopAnimator.start();
      }
    });

    loopAnimator = ValueAnimator.ofFloat(0, 1);
    loopAnimator.setRepeatCount(ValueAnimator.INFINITE);
    loopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        float dur = (float) animation.getAnimatedValue();
        height1 = base1 + (dur * delta1);
        height2 = base2 + (dur * delta2);
        height3 = base3 + (dur * delta3);

        invalidateSelf();
      }
    });
    loopAnimator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationStart(Animator animation) {
        active = true;
        // On the first cycle each delta is set so the bar reaches a random value between 0 and 1
        // at fraction 1.
        delta1 = random.nextFloat() - base1;
        delta2 = random.nextFloat() - base2;
        delta3 = random.nextFloat() - base3;
      }

      // Each repeat starts from the current heights and picks new targets, so bars don't jump,
      // e.g. height1 0.3 with random 0.8 gives delta 0.5, moving 0.3 to 0.8.
      @Override public void onAnimationRepeat(Animator animation) {
        base1 = height1;
        base2 = height2;
        base3 = height3;
        delta1 = random.nextFloat() - height1;
        delta2 = random.nextFloat() - height2;
        delta3 = random.nextFloat() - height3;
      }
    });
    loopAnimator.setDuration(300);

    settleAnimator = ValueAnimator.ofFloat(0, 1);
    settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        float dur = (float) animation.getAnimatedValue();
        height1 = base1 + (dur * delta1);
        height2 = base2 + (dur * delta2);
        height3 = base3 + (dur * delta3);
        invalidateSelf();

        // A fraction of exactly 1 marks the final frame; the bars are then at rest and the still
        // figure is drawn with progress running back down.
        if (dur == 1f) {
          active = false;
          base1 = height1;
          base2 = height2;
          base3 = height3;

          looping = false;
          ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
          animator.setDuration(300);
          animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
              progress = (float) animation.getAnimatedValue();
              invalidateSelf();
            }
          });
          animator.start();
        }
      }
    });
    settleAnimator.setDuration(100);
  }

  public void start() {
    if (active) return;
    riseAnimator.start();
  }

  public void stop() {
    // Ignored when nothing is running or a settle is already underway.
    if (!active || settleAnimator.isRunning()) return;
    riseAnimator.cancel();
    loopAnimator.cancel();
    // Aims each bar at its rest height from where it is now, e.g. height2 at 0.4 gives delta 0.6,
    // ending at 1.
    delta1 = 0.5f - height1;
    delta2 = 1f - height2;
    delta3 = 0.7f - height3;
    base1 = height1;
    base2 = height2;
    base3 = height3;
    settleAnimator.start();
  }

  public boolean isActive() {
    return active;
  }

  @Override public void draw(Canvas canvas) {
    int w = canvas.getWidth();
    int h = canvas.getHeight();

      // Figure size is the height divided by 3.5, e.g. h = 70 gives size 20 and halfSize 10.
      int size = (int) (h / 3.5f);

    // Bouncing bars: three vertical lines at centerX - halfSize, centerX and centerX + halfSize,
    // each rising from the baseline centerY + halfSize by height times size.
    if (looping) {
      int centerY = h / 2;
      int halfSize = size / 2;
      int centerX = w / 2;

      canvas.drawLine(centerX - halfSize, centerY + halfSize, centerX - halfSize, centerY + halfSize - (height1 * size), paint);
      canvas.drawLine(centerX, centerY + halfSize, centerX, centerY + halfSize - (height2 * size), paint);
      canvas.drawLine(centerX + halfSize, centerY + halfSize, centerX + halfSize, centerY + halfSize - (height3 * size), paint);

    } else {
      int centerY = h / 2;
      int halfSize = size / 2;
      int centerX = w / 2;

      canvas.drawLine(centerX - halfSize, centerY + halfSize, centerX - halfSize, (centerY + halfSize - size) + progress*(size/2f), paint);
      canvas.drawLine(centerX - halfSize + progress*size, centerY+halfSize, centerX+halfSize, centerY - size*0.2f*progress, paint);
      canvas.drawLine(centerX -halfSize + size/2f*progress, centerY+halfSize-size, centerX + size/2f - size/2f*progress, centerY + size/2f*progress, paint);
    }
  }
}
