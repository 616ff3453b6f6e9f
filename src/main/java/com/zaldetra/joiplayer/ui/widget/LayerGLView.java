/*
 * Draws up to three stacked, view-filling bitmap layers with OpenGL ES 2.0 on a transparent
 * surface: a window layer from setWindowBackgroundBitmap, a player layer from
 * setPlayerBackgroundBitmap, and a transition layer that fades a new player bitmap in over the old
 * one. The bitmap setters pass texture work to the GL thread with queueEvent. The fade animator
 * runs on the main looper and, when it ends, queues the hand-over back to the GL thread. Slots 0,
 * 1 and 2 of textureIds belong to the window, player and transition layers. Bitmaps set before
 * onSurfaceCreated are only stored and are uploaded there. Rendering is on demand
 * (RENDERMODE_WHEN_DIRTY).
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.zaldetra.joiplayer.gl.BackgroundGlRenderer;
import com.zaldetra.joiplayer.util.GlUtils;
import com.zaldetra.joiplayer.util.MatrixUtils;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import static android.opengl.GLES20.*;

public class LayerGLView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private BackgroundGlRenderer windowLayer;
    private BackgroundGlRenderer srcLayer;
    private BackgroundGlRenderer transitionLayer;
    /**
     * Player-layer opacity, also used by onDrawFrame to pick layers: at 1 the window layer is
     * skipped, and at 0 the player layer is skipped. Its default of 0 hides the player layer until
     * setPlayerBackgroundAlpha is called.
     */
    private float backgroundAlpha;

    private Bitmap dstBitmap;
    private Bitmap srcBitmap;
    private Bitmap transitionBitmap;
    private ValueAnimator animator;
    /**
     * Fade position from 0 to 1, written by the animator; at 0 the transition layer is not drawn.
     */
    private float transitionProgress;

    private int viewWidth, viewHeight;

    /**
     * The blend state applied every frame; the defaults give ordinary alpha-over blending combined
     * with GL_FUNC_ADD.
     */
    private int blendDstFactor = GLES20.GL_ONE_MINUS_SRC_ALPHA;
    private int blendSrcFactor = GLES20.GL_SRC_ALPHA;
    private int blendEquationIndex = 0;
    /**
     * Texture names: [0] window, [1] player, [2] transition. They are filled by glGenTextures in
     * onSurfaceCreated.
     */
    private int[] textureIds = new int[3];

    /**
     * glReady guards the GL part of the setters. The ready flags let a repeat of the same bitmap
     * skip its upload, and they are cleared whenever onSurfaceCreated runs.
     */
    private boolean glReady = false, srcTextureReady = false, dstTextureReady = false;
    /**
     * Set after the first transitioned bitmap and never cleared, so the player layer is reset to
     * its background color only once.
     */
    private boolean srcCleared = false;

    /**
     * Display names, matched by index to the constants in blendFactors.
     */
    private String[] blendFactorNames = new String[]{
            "GL_ZERO",
            "GL_ONE",
            "GL_SRC_COLOR",
            "GL_ONE_MINUS_SRC_COLOR",
            "GL_DST_COLOR",
            "GL_ONE_MINUS_DST_COLOR",
            "GL_SRC_ALPHA",
            "GL_ONE_MINUS_SRC_ALPHA",
            "GL_DST_ALPHA",
            "GL_ONE_MINUS_DST_ALPHA",
            "GL_CONSTANT_COLOR",
            "GL_ONE_MINUS_CONSTANT_COLOR",
            "GL_CONSTANT_ALPHA",
            "GL_ONE_MINUS_CONSTANT_ALPHA",
            "GL_SRC_ALPHA_SATURATE",
    };

    private int[] blendFactors = new int[]{
            GLES20.GL_ZERO,
            GLES20.GL_ONE,
            GLES20.GL_SRC_COLOR,
            GLES20.GL_ONE_MINUS_SRC_COLOR,
            GLES20.GL_DST_COLOR,
            GLES20.GL_ONE_MINUS_DST_COLOR,
            GLES20.GL_SRC_ALPHA,
            GLES20.GL_ONE_MINUS_SRC_ALPHA,
            GLES20.GL_DST_ALPHA,
            GLES20.GL_ONE_MINUS_DST_ALPHA,
            GLES20.GL_CONSTANT_COLOR,
            GLES20.GL_ONE_MINUS_CONSTANT_COLOR,
            GLES20.GL_CONSTANT_ALPHA,
            GLES20.GL_ONE_MINUS_CONSTANT_ALPHA,
            GLES20.GL_SRC_ALPHA_SATURATE,
    };

    /**
     * Chosen by blendEquationIndex; index 0 is GL_FUNC_ADD.
     */
    private int[] blendEquations = new int[]{
            GLES20.GL_FUNC_ADD,
            GLES20.GL_FUNC_SUBTRACT,
            GLES20.GL_FUNC_REVERSE_SUBTRACT,
    };

    public LayerGLView(Context context) {
        super(context);
        init();
    }

    public LayerGLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Requests a GLES 2 context and an RGBA8888 config with 16-bit depth and 8-bit stencil.
        // The translucent holder format lets pixels cleared to zero alpha stay see-through.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, 8, 16, 8);
        setRenderer(this);

        getHolder().setFormat(PixelFormat.TRANSPARENT);
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        srcLayer = new BackgroundGlRenderer();
        windowLayer = new BackgroundGlRenderer();
        transitionLayer = new BackgroundGlRenderer();

        //init animator
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(400);
        animator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        // Each step sets the transition alpha to progress times backgroundAlpha and requests a
        // frame; for example, progress 0.5 with backgroundAlpha 0.8 gives 0.4.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                transitionProgress = (float) animation.getAnimatedValue();
                transitionLayer.setAlpha(transitionProgress * backgroundAlpha);
                requestRender();
            }
        });
        // On the GL thread, the transition bitmap becomes the player bitmap, progress returns to 0
        // so the transition layer stops drawing, and then the slot-2 texture is freed. The upload
        // into slot 1 happens before slot 2 is released.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        setSrcBitmap(transitionBitmap);
                        transitionProgress = 0;
                        glDeleteTextures(1, textureIds, 2);
                    }
                });
                requestRender();
            }
        });
    }

    /**
     * Must run on the GL thread. It skips the upload when the same bitmap is already on the GPU,
     * and frees the old slot-0 texture only when one non-null bitmap replaces another. A null
     * bitmap switches the window layer to its background-color mode.
     */
    private void setDstBitmap(Bitmap bitmap) {
        if (dstBitmap != null && dstBitmap.equals(bitmap) && dstTextureReady) {
            Log.d("LayerGLView", "return " + textureIds[0]);
            return;
        }
        if (dstBitmap != null && bitmap != null && textureIds[0] != 0) {
            glDeleteTextures(1, textureIds, 0);
        }
        this.dstBitmap = bitmap;

        // Before the surface exists, only the reference is kept; onSurfaceCreated calls this again
        // to upload it.
        if (!glReady) return;
        String msg;
        if (bitmap != null) {
            Log.d("LayerGLView", "setDstBitmap() w:" + bitmap.getWidth() + " h:" + bitmap.getHeight() + " VIEW w:" + viewWidth + " h:" + viewHeight);
            dstTextureReady = true;
            glBindTexture(GL_TEXTURE_2D, textureIds[0]);
            GlUtils.checkError();
            // Uploads into the bound slot-0 texture, then fits the bitmap's size to the current
            // view size in the layer matrix.
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, dstBitmap, 0);
            windowLayer.setTextureId(textureIds[0]);
            MatrixUtils.computeFitMatrix(windowLayer.getMatrix(), 1, dstBitmap.getWidth(), dstBitmap.getHeight(), viewWidth, viewHeight);
            windowLayer.setBgColorEnabled(false);
            msg = "dst texture id:" + textureIds[0];
        } else {
            windowLayer.setBgColorEnabled(true);
            msg = "dst bg color enabled";
        }
        Log.d("LayerGLView", msg);
    }

    /**
     * Follows the same steps as setDstBitmap, for the player layer and texture slot 1.
     */
    private void setSrcBitmap(Bitmap bitmap) {
        if (srcBitmap != null && srcBitmap.equals(bitmap) && srcTextureReady) {
            return;
        }
        if (srcBitmap != null && bitmap != null && textureIds[1] != 0) {
            Log.d("LayerGLView", "gl delete texture: " + textureIds[1]);
            glDeleteTextures(1, textureIds, 1);
        }
        this.srcBitmap = bitmap;

        if (!glReady) return;
        String msg;
        if (srcBitmap != null) {
            Log.d("LayerGLView", "setSrcBitmap() w:" + bitmap.getWidth() + " h:" + bitmap.getHeight() + " VIEW w:" + viewWidth + " h:" + viewHeight);
            srcTextureReady = true;
            glBindTexture(GL_TEXTURE_2D, textureIds[1]);
            GlUtils.checkError();
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, srcBitmap, 0);
            srcLayer.setTextureId(textureIds[1]);
            MatrixUtils.computeFitMatrix(srcLayer.getMatrix(), 1, srcBitmap.getWidth(), srcBitmap.getHeight(), viewWidth, viewHeight);
            srcLayer.setBgColorEnabled(false);
            msg = "src texture id:" + textureIds[1];
        } else {
            srcLayer.setBgColorEnabled(true);
            msg = "src bg color enabled";
        }
        Log.d("LayerGLView", msg);
    }

    /**
     * Uploads into slot 2 on every call, with no same-bitmap check and no delete. The GL part is
     * still gated by glReady.
     */
    private void setTransitionBitmap(Bitmap bitmap) {
        this.transitionBitmap = bitmap;

        if (!glReady) return;
        String msg;
        if (bitmap != null) {
            Log.d("LayerGLView", "setSrcBitmap() w:" + bitmap.getWidth() + " h:" + bitmap.getHeight() + " VIEW w:" + viewWidth + " h:" + viewHeight);
            srcTextureReady = true;
            glBindTexture(GL_TEXTURE_2D, textureIds[2]);
            GlUtils.checkError();
            GLUtils.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, bitmap, 0);
            transitionLayer.setTextureId(textureIds[2]);
            MatrixUtils.computeFitMatrix(transitionLayer.getMatrix(), 1, bitmap.getWidth(), bitmap.getHeight(), viewWidth, viewHeight);
            transitionLayer.setBgColorEnabled(false);
            msg = "src texture id:" + textureIds[2];
        } else {
            transitionLayer.setBgColorEnabled(true);
            msg = "src bg color enabled";
        }
        Log.d("LayerGLView", msg);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long ms = System.currentTimeMillis();

        glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);

        glEnable(GL_BLEND);
        glBlendFunc(blendSrcFactor, blendDstFactor);
        glBlendEquation(blendEquations[blendEquationIndex]);
        glViewport(0, 0, viewWidth, viewHeight);

        if (backgroundAlpha != 1f) {
            windowLayer.draw();
            Log.d("LayerGLView", "draw dst");
        }

        if (backgroundAlpha != 0) {
            srcLayer.draw();
            Log.d("LayerGLView", "draw src");
        }

        if (transitionProgress != 0) {
            transitionLayer.draw();
            Log.d("LayerGLView", "draw tmp");

        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // Stores the surface size for glViewport and refits the window and player matrices to it.
        viewWidth = width;
        viewHeight = height;
        Log.d("LayerGLView", "onSurfaceChanged() width:" + width + " height:" + height);
        if (dstBitmap != null)
            MatrixUtils.computeFitMatrix(windowLayer.getMatrix(), 1, dstBitmap.getWidth(), dstBitmap.getHeight(), width, height);
        if (srcBitmap != null)
            MatrixUtils.computeFitMatrix(srcLayer.getMatrix(), 1, srcBitmap.getWidth(), srcBitmap.getHeight(), width, height);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs whenever the GL context is (re)created. Shaders are rebuilt, texture names are
        // regenerated, and the ready flags are cleared so the stored bitmaps are uploaded again
        // instead of being skipped.
        Log.d("LayerGLView", "onSurfaceCreated()");
        glReady = true;
        srcTextureReady = false;
        dstTextureReady = false;

        glClearColor(0f, 0f, 0f, 0f);
        srcLayer.initShaders();
        windowLayer.initShaders();
        transitionLayer.initShaders();

        srcLayer.setBgColorEnabled(true);
        windowLayer.setBgColorEnabled(true);
        transitionProgress = 0;

        // Generates ids for slots 0, 1 and 2.
        glGenTextures(3, textureIds, 0);

        setSrcBitmap(srcBitmap);
        setDstBitmap(dstBitmap);
    }

    public void setPlayerBackgroundAlpha(float alpha) {
        // Besides setting player opacity, this value decides in onDrawFrame which layers are
        // drawn.
        backgroundAlpha = alpha;
        srcLayer.setAlpha(backgroundAlpha);
        requestRender();
    }

    public void setPlayerBackgroundBitmap(final Bitmap backgroundBitmap, boolean changeTransition) {
        // Without a transition, the bitmap simply replaces the player texture on the GL thread.
        // With one, the work goes GL, then main, then GL, then main: clear the player layer once,
        // end any running fade, upload the new bitmap into the transition slot, then start the
        // fade.
        queueEvent(changeTransition ? new Runnable() {
            @Override
            public void run() {
                if (!srcCleared) {
                    setSrcBitmap(null);
                    srcCleared = true;
                }
                // The animator is driven from the main looper. Ending a running animation first
                // fires its end listener, which queues the promotion ahead of the new upload.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (animator.isRunning()) animator.end();
                        queueEvent(new Runnable() {
                            @Override
                            public void run() {
                                // Alpha 0 keeps the freshly uploaded texture hidden until the
                                // animator's first update.
                                transitionLayer.setAlpha(0);
                                setTransitionBitmap(backgroundBitmap);
                                // The animator is started on the main looper only after the upload
                                // has run on the GL thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        animator.start();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        } : new Runnable() {
            @Override
            public void run() {
                setSrcBitmap(backgroundBitmap);
            }
        });
    }

    public void setPlayerBackgroundColor(int color) {
        // Sets the color that the player and transition layers use in background-color mode.
        srcLayer.setBgColor(color);
        transitionLayer.setBgColor(color);
    }

    public void setWindowBackgroundBitmap(final Bitmap backgroundBitmap) {
        // The window bitmap is uploaded on the GL thread through setDstBitmap.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                setDstBitmap(backgroundBitmap);
            }
        });
        requestRender();
    }

    public void setWindowBackgroundColor(int color) {
        windowLayer.setBgColor(color);
    }
}
