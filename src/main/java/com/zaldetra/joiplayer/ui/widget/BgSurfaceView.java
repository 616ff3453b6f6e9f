/*
 * Paints up to three stacked layers onto a translucent SurfaceView from a dedicated HandlerThread.
 * The layers are a window bitmap, a player layer drawn as a color or a bitmap at playerBgAlpha,
 * and a fading-in replacement for the player layer. Setters run on the caller's thread, store
 * state and post message 0, and handleMessage on the draw thread calls drawFrame once the surface
 * exists. Bitmap and shader swaps and drawFrame all synchronize on the view, so a shader swap
 * cannot land in the middle of a frame. setPlayerBg with animate true starts a 300 ms fade whose
 * end promotes the fade bitmap to the player bitmap.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.zaldetra.joiplayer.util.ColorUtils;

public class BgSurfaceView extends SurfaceView implements Handler.Callback, SurfaceHolder.Callback,TextureView.SurfaceTextureListener {

    private SurfaceHolder surfaceHolder;
    private Canvas canvas;

    private HandlerThread drawThread;
    private Handler drawHandler;
    private ValueAnimator fadeAnimator;

    private Bitmap windowBitmap;
    private BitmapShader windowBgShader;
    private Paint windowBgPaint;
    private Matrix windowBgMatrix;
    private Matrix windowBgInverseMatrix;
    private RectF windowBgBitmapRect;
    private RectF windowViewRect;
    private int windowBgColor=0;
    /**
     * Extra zoom applied to the window layer around windowBgPivotX and windowBgPivotY after it is
     * fitted to the view; 1 means no extra zoom.
     */
    private float windowBgScale=1f;
    private BitmapDrawable windowBgDrawable;

    /**
     * The pivot is a point in view coordinates, because the zoom is applied after the
     * bitmap-to-view mapping.
     */
    private float windowBgPivotX;
    private float windowBgPivotY;

    private Paint playerBgPaint;
    private Bitmap playerBitmap;
    private BitmapShader playerBgShader;
    private Paint playerBgShaderPaint;
    private Matrix playerBgMatrix;
    private Matrix playerBgInverseMatrix;
    private RectF playerBitmapRect;
    private RectF playerViewRect;
    /**
     * Used for the player layer only while playerBitmap is null, and for the fade layer while
     * fadeInBitmap is null.
     */
    private int playerBgColor=Color.WHITE;
    /**
     * 255 makes the player layer opaque and skips the window layer; 0 skips the player layer and
     * makes the fade layer fully transparent.
     */
    private int playerBgAlpha=255;

    /**
     * True from the start of a fade until its end listener runs; while true, drawFrame paints the
     * fade layer on top.
     */
    private boolean fadeInRunning;
    private Bitmap fadeInBitmap;
    private BitmapShader fadeInShader;
    private Paint fadeInPaint;
    private Matrix fadeInMatrix;
    private Matrix fadeInInverseMatrix;
    private RectF fadeInBitmapRect;
    private RectF fadeInViewRect;
    private Paint fadeInShaderPaint;
    /**
     * Fade progress from 0 to 255, written by the animator's update listener.
     */
    private int fadeAlpha=0;
    private Paint defaultPaint=new Paint(Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);

    /**
     * Set when the surface is created; handleMessage and most setters skip drawing until then.
     */
    private boolean surfaceReady;
    public BgSurfaceView(Context context) {
        super(context);
        init();

    }

    public BgSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

    }

    public BgSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

    }
    /**
     * Builds every paint, matrix and rect up front so drawFrame only resets them per frame,
     * registers the holder callback, and starts the draw thread from the constructor.
     */
    private void init(){
        windowBgBitmapRect=new RectF();
        windowViewRect=new RectF();
        windowBgMatrix=new Matrix();
        windowBgInverseMatrix=new Matrix();
        windowBgPaint=new Paint();
        windowBgPaint.setAntiAlias(true);
        windowBgPaint.setFilterBitmap(true);
        windowBgPaint.setDither(true);

        playerBgPaint=new Paint();
        playerBgShaderPaint=new Paint();
        playerBgMatrix=new Matrix();
        playerBgInverseMatrix=new Matrix();
        playerBitmapRect=new RectF();
        playerViewRect=new RectF();

        fadeInPaint=new Paint();
        fadeInShaderPaint=new Paint();
        fadeInMatrix=new Matrix();
        fadeInInverseMatrix=new Matrix();
        fadeInBitmapRect=new RectF();
        fadeInViewRect=new RectF();

        defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        defaultPaint.setDither(true);
        defaultPaint.setAntiAlias(true);
        defaultPaint.setFilterBitmap(true);

        surfaceHolder=getHolder();
        surfaceHolder.addCallback(this);
        // A translucent format lets the transparent pixels left by the CLEAR in drawFrame show
        // whatever lies behind the surface.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        startDrawThread();

    }

    /**
     * Each call creates a new HandlerThread and a Handler bound to its looper with this view as
     * the callback, so every message sent through drawHandler is handled on that thread.
     */
    private void startDrawThread(){
        drawThread=new HandlerThread("drawThread");
        drawThread.start();
        drawHandler=new Handler(drawThread.getLooper(),this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor already started a thread, so this only restarts one after a detach has
        // set drawThread to null.
        if(drawThread==null){
            startDrawThread();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Quitting the looper drops queued draw messages; the next attach creates a fresh thread
        // and handler.
        drawThread.quit();
        drawThread=null;
    }
    /**
     * Runs on the draw thread and repaints the whole surface each time: clear, window layer,
     * player layer, then fade layer. Everything happens inside the view lock, so setters that swap
     * bitmaps and shaders wait for the frame to finish.
     */
    private void drawFrame(){
        synchronized (this) {
            long timestamp = System.currentTimeMillis();
            try {
                synchronized (surfaceHolder) {
                    canvas=surfaceHolder.lockCanvas(null);
                    // Clearing to transparent first means a skipped layer leaves no trace of the
                    // previous frame.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    // The window bitmap can only show through a player layer that is not opaque,
                    // so it is skipped at playerBgAlpha 255.
                    if (playerBgAlpha!=255&&windowBitmap!=null) {
                        int viewWidth = getWidth();
                        int viewHeight = getHeight();
                        int bitmapWidth = windowBitmap.getWidth();
                        int bitmapHeight = windowBitmap.getHeight();
                        windowViewRect.set(0, 0, viewWidth, viewHeight);
                        windowBgBitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
                        windowBgMatrix.reset();
                        // The forward matrix fits the view inside the bitmap at the smaller scale,
                        // so its inverse scales the bitmap up to cover the view and centres it,
                        // cropping the overflow. Example: a 1080x1920 view and a 1000x1000 bitmap
                        // give a forward scale of min(0.926, 0.521) = 0.521. The inverse scales by
                        // 1.92 to 1920x1920 and shifts the bitmap left by about 420 to centre it.
                        windowBgMatrix.setRectToRect(windowViewRect, windowBgBitmapRect, Matrix.ScaleToFit.CENTER);
                        windowBgMatrix.invert(windowBgInverseMatrix);

                        windowBgInverseMatrix.postScale(windowBgScale, windowBgScale, windowBgPivotX, windowBgPivotY);
                        windowBgShader.setLocalMatrix(windowBgInverseMatrix);

                        Log.d("BgSurfaceView", "before draw bg window rect: " + (System.currentTimeMillis() - timestamp) + "ms");
                        // A view-sized rect drawn with the shader paint fills with the transformed
                        // bitmap; CLAMP repeats the edge pixels where a zoom below 1 leaves part
                        // of the view uncovered.
                        canvas.drawRect(windowViewRect, windowBgPaint);
                        Log.d("BgSurfaceView", "after draw bg window rect: " + (System.currentTimeMillis() - timestamp) + "ms");
                    }
                    if (playerBgAlpha != 0) {

                        if (playerBitmap==null) {
                            // Without a bitmap, the player layer is a flat playerBgColor given the
                            // fraction playerBgAlpha/255 through ColorUtils.withAlpha; for
                            // example, 128 gives about 0.502.
                            canvas.drawColor(ColorUtils.withAlpha(playerBgColor, (float) playerBgAlpha / 255f));
                        }else{
                            playerBgPaint.setAlpha(playerBgAlpha);
                            int bitmapWidth = playerBitmap.getWidth();
                            int bitmapHeight = playerBitmap.getHeight();
                            playerViewRect.set(0, 0, getWidth(), getHeight());
                            playerBitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
                            playerBgMatrix.reset();
                            // Same centre-crop fit as the window layer, without the extra zoom.
                            playerBgMatrix.setRectToRect(playerViewRect, playerBitmapRect, Matrix.ScaleToFit.CENTER);
                            playerBgMatrix.invert(playerBgInverseMatrix);
                            playerBgShader.setLocalMatrix(playerBgInverseMatrix);

                            playerBgShaderPaint.setAlpha(playerBgAlpha);
                            canvas.drawRect(playerViewRect, playerBgShaderPaint);
                        }
                    }
                    Log.d("BgSurfaceView","draw bg player: "+(System.currentTimeMillis()-timestamp)+"ms");

                    // The fade layer is drawn last, at fadeAlpha rising from 0 to 255, scaled by
                    // playerBgAlpha. When the
                    // fade ends, its bitmap becomes the player bitmap and this block stops
                    // running.
                    if (fadeInRunning) {
                        if(fadeInBitmap==null){
                            // The color path uses the product of both alphas as a fraction of
                            // 255*255: fadeAlpha 128 with playerBgAlpha 255 gives 32640/65025,
                            // about 0.502.
                            canvas.drawColor(ColorUtils.withAlpha(playerBgColor, (float) (fadeAlpha * playerBgAlpha) / 65025f));

                        }else{
                            fadeInPaint.setAlpha(fadeAlpha);
                            int bitmapWidth = fadeInBitmap.getWidth();
                            int bitmapHeight = fadeInBitmap.getHeight();
                            fadeInViewRect.set(0, 0, getWidth(), getHeight());
                            fadeInBitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
                            fadeInMatrix.reset();
                            fadeInMatrix.setRectToRect(fadeInViewRect, fadeInBitmapRect, Matrix.ScaleToFit.CENTER);
                            fadeInMatrix.invert(fadeInInverseMatrix);
                            fadeInShader.setLocalMatrix(fadeInInverseMatrix);

                            // The integer product is scaled back to 0-255: fadeAlpha 128 with
                            // playerBgAlpha 200 gives 128*200/255 = 100.
                            fadeInShaderPaint.setAlpha(fadeAlpha * playerBgAlpha / 255);
                            canvas.drawRect(fadeInViewRect, fadeInShaderPaint);
                        }
                    }
                }
            } catch (Exception e) {
                // drawing errors are ignored; a locked canvas is still posted below
            } finally {
                if (canvas!=null)
                    surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
    }

    public float getWindowBgScale() {
        return windowBgScale;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only what 0 is acted on, and every message is reported as handled. Draw requests that
        // arrive before the surface is ready are dropped, not deferred.
        if(msg.what==0){
            if(surfaceReady)
                drawFrame();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Same readiness handshake as surfaceCreated, for the TextureView listener interface.
        drawHandler.sendEmptyMessage(0);
        surfaceReady=true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the framework that the listener side releases the SurfaceTexture
        // itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * The background setters are overridden to do nothing, so only drawFrame decides what the
     * surface shows.
     */
    @Override
    public void setBackground(Drawable background) {

    }

    @Override
    public void setBackgroundResource(int resid) {

    }

    @Override
    public void setBackgroundDrawable(Drawable background) {

    }

    @Override
    public void setBackgroundColor(int color) {

    }

    /**
     * Replaces the player layer either at once or through a fade. A fade that is already running
     * is ended first; this runs its end listener, which commits the earlier fade bitmap as the
     * player bitmap before the new one is handled.
     */
    public void setPlayerBg(Bitmap bitmap,boolean animate){
        Log.d("BgSurfaceView","setPlayerBg:"+bitmap+" animate:"+animate);
        if(fadeAnimator!=null&&fadeAnimator.isRunning()){
            fadeAnimator.end();
            drawHandler.sendEmptyMessage(0);
        }
        // Without animation, the shader is swapped under the lock and no redraw is queued here,
        // apart from the one queued when a fade was ended.
        if(!animate) {
            synchronized (this) {
                playerBitmap = bitmap;
                // A null bitmap clears the shader, and drawFrame then falls back to playerBgColor.
                playerBgShader = playerBitmap == null ? null : new BitmapShader(playerBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                playerBgShaderPaint.setShader(playerBgShader);
            }
            return;
        }

        synchronized (this) {
            // The new bitmap waits in the fade fields, and the player fields keep the old image
            // underneath until the fade ends.
            fadeInBitmap=bitmap;
            fadeInShader=fadeInBitmap==null ? null : new BitmapShader(fadeInBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            fadeInShaderPaint.setShader(fadeInShader);
        }

        // ValueAnimator delivers callbacks on the looper of the thread that starts it, so each
        // update passes the new alpha to the draw thread by message instead of drawing directly.
        fadeAnimator=ValueAnimator.ofInt(0,255);
        fadeAnimator.setDuration(300);
        fadeAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fadeAlpha=(Integer)animation.getAnimatedValue();
                drawHandler.sendEmptyMessage(0);
            }
        });
        fadeAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Promotion happens under the view lock, so drawFrame never sees fadeInRunning
                // false together with the old player bitmap.
                synchronized (BgSurfaceView.this) {
                    fadeInRunning=false;
                    playerBitmap=fadeInBitmap;
                    playerBgShader=playerBitmap==null ? null : new BitmapShader(playerBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                    playerBgShaderPaint.setShader(playerBgShader);
                }
                drawHandler.sendEmptyMessage(0);
            }
        });
        fadeAnimator.start();
        fadeInRunning=true;
    }

    /**
     * Ending a running fade jumps it to full opacity and promotes its bitmap, so an alpha change
     * never leaves a fade half done.
     */
    public void setPlayerBgAlpha(int alpha){
        playerBgAlpha=alpha;
        if(fadeAnimator!=null&&fadeAnimator.isRunning()){
            fadeAnimator.end();
        }
        if(surfaceReady)
            drawHandler.sendEmptyMessage(0);
    }

    public void setWindowBgColor(int windowBgColor){
        this.windowBgColor=windowBgColor;
        if(surfaceReady)
            drawHandler.sendEmptyMessage(0);
    }

    public void setPlayerBgColor(int playerBgColor){
        this.playerBgColor=playerBgColor;
        if(surfaceReady)
            drawHandler.sendEmptyMessage(0);
    }

    /**
     * A null bitmap clears windowBitmap, which hides the window layer. It keeps the old shader and
     * queues no redraw.
     */
    public void setWindowBg(Bitmap bitmap){
        synchronized (this) {
            windowBitmap=bitmap;
            if(bitmap!=null){
                windowBgShader=new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                windowBgPaint.setShader(windowBgShader);
                windowBgDrawable=new BitmapDrawable(getResources(),bitmap);
            }
        }
        if(surfaceReady&&bitmap!=null)
            drawHandler.sendEmptyMessage(0);
    }

    /**
     * Keeps the current pivot.
     */
    public void setWindowBgScale(float scale){
        setWindowBgScale(scale, windowBgPivotX, windowBgPivotY);
    }

    /**
     * Ignored entirely, scale included, until a window bitmap is set. A pivotX of -1 selects half
     * the bitmap's pixel width as the pivot; pivotY is used as given.
     */
    public void setWindowBgScale(float scale,float pivotX,float pivotY){
        if(windowBitmap!=null) {
            windowBgScale = scale;

            if (pivotX == -1) {
                windowBgPivotX = windowBitmap.getWidth() / 2f;
            } else {
                windowBgPivotX = pivotX;
            }
            windowBgPivotY = pivotY;

            // The message is sent even before the surface is ready; handleMessage drops it then.
            drawHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("BgSurfaceView","surfaceChanged");

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The first frame is requested here, and setting surfaceReady lets the setters' later
        // redraw requests through.
        drawHandler.sendEmptyMessage(0);
        surfaceReady=true;
        Log.d("BgSurfaceView","surfaceCreated");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("BgSurfaceView","surfaceDestroyed()") ;
    }
}
