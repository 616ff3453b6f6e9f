/*
 * Records the time between animation frames while an animation runs, using a TimeAnimator whose
 * listener stores each positive frame delta in a fixed buffer. createListener ties one monitor to
 * an animator's lifecycle: the monitor starts when the animation starts and stops on end or
 * cancel. stop ends the TimeAnimator and then drops the buffer. Recording holds at most 600
 * frames; when the buffer fills, recording ends by itself and a warning is logged.
 */
package com.zaldetra.joiplayer.ui.menu.popupmenu.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeAnimator;
import android.util.Log;

public class FrameTimeMonitor {

    private final FrameTimeHistogram histogram;
    private final String label;

    public static Animator.AnimatorListener createListener(String label) {
        return new AnimatorListenerAdapter() {
            // Each listener made by createListener owns one monitor, so attaching that listener to
            // several animators makes them share the same histogram.
            private final FrameTimeMonitor monitor = new FrameTimeMonitor(label);

            @Override
            public void onAnimationStart(Animator animation) {
                monitor.start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                monitor.stop();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                monitor.stop();
            }
        };
    }

    public FrameTimeMonitor(String label) {
        this.histogram = new FrameTimeHistogram();
        this.label = label;
    }

    public void start() {
        histogram.start();
    }

    public void stop() {
        histogram.stop();
        histogram.clear();
    }

    private static class FrameTimeHistogram implements TimeAnimator.TimeListener {

        private final TimeAnimator animator;

        private long[] durations;

        private int count;

        private FrameTimeHistogram() {
            animator = new TimeAnimator();
            animator.setTimeListener(this);
        }

        private void start() {
            assert !animator.isRunning();
            // 10 * 60 gives room for 600 frame deltas.
            final int MAX_NUM_OF_FRAMES = 10 * 60;
            count = 0;
            // A new buffer is allocated on every start, so the null left by clear() in an earlier
            // stop is replaced before frames arrive.
            durations = new long[MAX_NUM_OF_FRAMES];
            animator.start();

        }

        private boolean stop() {
            // Reads the started state before end() resets it, so the result tells whether
            // recording was actually running.
            final boolean started = animator.isStarted();
            animator.end();
            return started;
        }

        private void clear() {
            durations = null;
        }

        @Override
        public void onTimeUpdate(TimeAnimator timeAnimator, long l, long deltaTime) {
            // Stop recording once the buffer is full
            if (count == durations.length) {
                animator.end();
                clear();
                Log.w("AnimFrameTimeHistogram",
                        "Animation frame duration recording reached the maximum number. It's either"
                                + "the animation took too long or recording end is not called.");
                return;
            }
            // Frames with a zero delta, such as the first TimeAnimator callback, are not stored
            // and do not advance count.
            if (deltaTime > 0) {
                durations[count++] = deltaTime;
            }
        }
    }
}
