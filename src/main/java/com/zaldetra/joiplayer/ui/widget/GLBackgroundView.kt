/*
 * Composites up to three layers with alpha blending in a view that is its own GLSurfaceView
 * renderer: a window background (dst), a player background (src) and a transition layer (trans)
 * that fades a new player image in over the old one. Setters are called on the UI thread; bitmap
 * changes go through queueEvent so texture uploads run on the GL thread, and each change calls
 * requestRender because frames are drawn only on demand. onSurfaceCreated generates the three
 * texture names and re-applies the stored src and dst bitmaps, and onSurfaceChanged refits each
 * layer's matrix to the new size. A player-background transition uploads the new image into the
 * trans slot, animates its alpha from 0 up to playerBackgroundAlpha over 400 ms, then promotes
 * that image into the src slot.
 */
package com.zaldetra.joiplayer.ui.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.opengl.GLUtils
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import com.zaldetra.joiplayer.gl.BackgroundGlRenderer
import com.zaldetra.joiplayer.util.GlUtils
import com.zaldetra.joiplayer.util.MatrixUtils
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

class GLBackgroundView : GLSurfaceView, GLSurfaceView.Renderer {

    /**
     * Notified once per view, from the GL thread, after the first onDrawFrame finishes.
     */
    interface FrameCallback {
        fun onFrameDrawn()
    }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        init()
    }

    var callback: FrameCallback? = null
    private var firstFrameDrawn = false

    /**
     * Plain source-over blending: result = src*a + dst*(1-a), so a white layer with alpha 0.25
     * over black gives 0.25 grey.
     */
    private val blendDstFactor = GLES20.GL_ONE_MINUS_SRC_ALPHA
    private val blendSrcFactor = GLES20.GL_SRC_ALPHA

    // =====================
    // Renderer references
    // =====================
    private lateinit var srcBackground: BackgroundGlRenderer
    /**
     * Drawn back to front as dst, then src, then trans.
     */
    private lateinit var dstBackground: BackgroundGlRenderer
    private lateinit var transBackground: BackgroundGlRenderer

    // =====================
    // GL state
    // =====================
    private val textureIds = IntArray(3)

    /**
     * Set true by onSurfaceCreated; until then the bitmap setters only store their bitmap, and
     * onSurfaceCreated uploads the stored src and dst bitmaps later.
     */
    private var glReady = false
    private var loggingEnabled = false
    private val tag = "GLBackgroundView"

    private var hasPlayerBackground = false
    /**
     * Exactly 0 hides the src layer and exactly 1 hides the dst layer in onDrawFrame; the
     * transition alpha is also scaled by this value.
     */
    private var playerBackgroundAlpha: Float = 0f
    private var windowBackgroundScale = 1.0f
    /**
     * Captured once, on the first scale call, so that later scales start from the same base.
     */
    private var dstBaseTransform: FloatArray? = null

    // =====================
    // Viewport
    // =====================
    private var viewWidth = 0
    private var viewHeight = 0

    private fun log(tag: String, text: String) {
        if (loggingEnabled) {
            Log.d(tag, text)
        }
    }

    private fun init() {

        setEGLContextClientVersion(2)
        // RGBA 8888 with 16-bit depth and 8-bit stencil; together with the TRANSPARENT holder
        // format and a zero-alpha clear colour, whatever lies behind the view shows through
        // wherever no layer covers it.
        setEGLConfigChooser(8, 8, 8, 8, 16, 8)
        holder.setFormat(PixelFormat.TRANSPARENT)
        setPreserveEGLContextOnPause(true)
        setRenderer(this)
        // Frames are drawn only after requestRender, so every state change below must request one.
        renderMode = RENDERMODE_WHEN_DIRTY

        srcBackground = BackgroundGlRenderer()
        dstBackground = BackgroundGlRenderer()
        transBackground = BackgroundGlRenderer()

        mTransitionAnimator = ValueAnimator.ofFloat(0f, 1f)
        mTransitionAnimator.duration = 400
        mTransitionAnimator.interpolator = android.support.v4.view.animation.FastOutSlowInInterpolator()
        // Runs on the main thread with the interpolated value; for example, at a progress of 0.5
        // with playerBackgroundAlpha 0.8 the trans layer gets alpha 0.4.
        mTransitionAnimator.addUpdateListener { animation ->
            transitionProgress = animation.animatedValue as Float
            transBackground.setAlpha(transitionProgress * playerBackgroundAlpha)
            requestRender()
        }
        mTransitionAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                log(tag, "animation end")
                // Promotes the finished image on the GL thread: setSrcBitmap uploads transBitmap
                // into the src slot, a progress of 0 stops the trans layer from drawing, and the
                // trans texture name is deleted.
                queueEvent {
                    setSrcBitmap(transBitmap)
                    transitionProgress = 0f
                    GLES20.glDeleteTextures(1, textureIds, transTextureIndex)
                }
                requestRender()
            }
        })
    }

    // =====================
    // Bitmaps
    // =====================
    private var srcBitmap: Bitmap? = null
    private var dstBitmap: Bitmap? = null
    private var transBitmap: Bitmap? = null

    // =====================
    // Texture state
    // =====================
    private var srcTextureReady = false
    private var dstTextureReady = false
    private var transTextureReady = false

    // slots in textureIds
    private val srcTextureIndex = 1
    private var dstTextureIndex = 0
    private val transTextureIndex = 2

    // =====================
    // Animation state
    // =====================
    private var transitionProgress = 0f
    /**
     * Assigned in init, which both constructors call, so it is ready as soon as construction ends.
     */
    private lateinit var mTransitionAnimator: ValueAnimator

    val transitionAnimator: ValueAnimator
        get() = mTransitionAnimator

    // =====================
    // Renderer lifecycle
    // =====================

    override fun onResume() {
        // The paused flag is read by setSrcBitmap and setDstBitmap to mark a bitmap for upload
        // again on the next onSurfaceChanged.
        paused = false
        log(tag, "onResume()")
        super.onResume()
    }

    override fun onPause() {
        paused = true
        log(tag, "onPause()")
        super.onPause()
    }

    /**
     * Runs on the GL thread for every new context; glGenTextures overwrites textureIds, so the
     * ready flags are cleared first so that the following set calls do not return early with the
     * stored bitmaps.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        glReady = true

        GLES20.glClearColor(0f, 0f, 0f, 0f)

        // 初始化各层渲染器
        srcBackground.initShaders()
        dstBackground.initShaders()
        transBackground.initShaders()

        srcBackground.setBgColorEnabled(true)
        dstBackground.setBgColorEnabled(true)

        transitionProgress = 0f

        // create the textures
        GLES20.glGenTextures(3, textureIds, 0)
        srcTextureReady = false
        dstTextureReady = false
        transTextureReady = false

        setSrcBitmap(srcBitmap)
        setDstBitmap(dstBitmap)
    }

    /**
     * Refits the src and dst matrices for the new size; trans is fitted only when its bitmap is
     * set.
     */
    override fun onSurfaceChanged(gl: GL10?, w: Int, h: Int) {
        viewWidth = w
        viewHeight = h

        log(tag, "onSurfaceChanged() width:$w height:$h")

        dstBitmap?.let {
            MatrixUtils.computeFitMatrix(
                dstBackground.getMatrix(),
                1,
                it.width,
                it.height,
                viewWidth,
                viewHeight
            )
        }

        srcBitmap?.let {
            MatrixUtils.computeFitMatrix(
                srcBackground.getMatrix(),
                1,
                it.width,
                it.height,
                viewWidth,
                viewHeight
            )
        }

        // A bitmap set while paused is uploaded again here, with its ready flag cleared so the
        // early return does not skip it.
        if (srcNeedsReupload) {
            srcTextureReady = false
            setSrcBitmap(srcBitmap)
        }
        if (dstNeedsReupload) {
            dstTextureReady = false
            setDstBitmap(dstBitmap)
        }
    }

    private var paused = false

    private var srcNeedsReupload = false
    private var dstNeedsReupload = false

    /**
     * Alpha checks are exact float comparisons: a player alpha of 0.999 still draws both dst and
     * src, while 1.0 skips dst.
     */
    override fun onDrawFrame(gl: GL10?) {

        System.currentTimeMillis()

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(blendSrcFactor, blendDstFactor)
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)


        // The viewport comes from the last onSurfaceChanged and is set again on every frame.
        GLES20.glViewport(0, 0, viewWidth, viewHeight)

        // window background
        if (playerBackgroundAlpha != 1f)
            dstBackground.draw()
        // player background
        if (playerBackgroundAlpha != 0f)
            srcBackground.draw()
        if (transitionProgress != 0f)
            transBackground.draw()

        // firstFrameDrawn is never cleared, so the callback fires only once even if the surface is
        // recreated.
        if (!firstFrameDrawn) {
            firstFrameDrawn = true
            callback?.onFrameDrawn()
        }
    }

    /**
     * Returns early when the same non-null bitmap is already uploaded, deletes the old texture
     * name when one bitmap replaces another, and stores the bitmap even without a GL context so
     * that onSurfaceCreated can upload it; a null bitmap switches the layer to its plain colour.
     */
    private fun setSrcBitmap(bitmap: Bitmap?) {

        if (srcBitmap != null && srcBitmap == bitmap && srcTextureReady) {
            return
        }

        if (srcBitmap != null && bitmap != null && textureIds[srcTextureIndex] != 0) {
            log(tag, "gl delete src texture: ${textureIds[srcTextureIndex]}")
            GLES20.glDeleteTextures(1, textureIds, srcTextureIndex)
        }

        // Records whether this change happened while paused; onSurfaceChanged uploads again when
        // this is set.
        srcNeedsReupload = paused

        srcBitmap = bitmap

        if (!glReady) return

        if (srcBitmap!= null) {
            log(tag, "setSrcBitmap() w:${bitmap!!.width} h:${bitmap.height} VIEW w:${viewWidth} h:${viewHeight}")
            srcTextureReady = true
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                textureIds[srcTextureIndex]
            )
            GlUtils.checkGlError()
            GLUtils.texImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                srcBitmap,
                0
            )

            srcBackground.setTextureId(textureIds[srcTextureIndex])

            // Passes the same mode value 1 that onSurfaceChanged uses, so a resize keeps the fit
            // consistent.
            MatrixUtils.computeFitMatrix(
                srcBackground.getMatrix(),
                1,
                srcBitmap!!.width,
                srcBitmap!!.height,
                viewWidth,
                viewHeight
            )

            srcBackground.setBgColorEnabled(false)
            log(tag, "src texture id:${textureIds[srcTextureIndex]}")
        } else {
            srcBackground.setBgColorEnabled(true)
            log(tag, "src bg color enabled")
        }
    }
    /**
     * Mirrors setSrcBitmap for the window layer, except that a recycled bitmap also falls back to
     * the plain colour instead of being uploaded.
     */
    private fun setDstBitmap(bitmap: Bitmap?)
    {
        if (dstBitmap != null && dstBitmap == bitmap && dstTextureReady) {
            log(tag, "return ${textureIds[dstTextureIndex]}")
            return
        }

        if (dstBitmap != null && bitmap != null && textureIds[dstTextureIndex] != 0) {
            log(tag, "gl delete dst texture: ${textureIds[dstTextureIndex]}")
            GLES20.glDeleteTextures(1, textureIds, dstTextureIndex)
        }
        dstNeedsReupload = paused

        dstBitmap = bitmap

        if (!glReady) return

        if (bitmap != null && !bitmap.isRecycled) {
            log(tag, "setDstBitmap() w:${bitmap.width} h:${bitmap.height} VIEW w:${viewWidth} h:${viewHeight}")
            dstTextureReady = true
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                textureIds[dstTextureIndex]
            )
            GlUtils.checkGlError()
            GLUtils.texImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                dstBitmap,
                0
            )

            dstBackground.setTextureId(textureIds[dstTextureIndex])

            MatrixUtils.computeFitMatrix(
                dstBackground.getMatrix(),
                1,
                dstBitmap!!.width,
                dstBitmap!!.height,
                viewWidth,
                viewHeight
            )
            val dstMatrix = dstBackground.getMatrix()
            dstBackground.setMatrix(dstMatrix.copyOf())

            dstBackground.setBgColorEnabled(false)
            log(tag, "dst texture id:${textureIds[dstTextureIndex]}")

        } else {
            dstBackground.setBgColorEnabled(true)
            log(tag, "dst bg color enabled")
        }
    }

    /**
     * There is no early return for the same bitmap, so each call uploads again; the old name is
     * deleted only while transTextureReady is set, and only onSurfaceCreated clears that flag.
     */
    private fun setTransitionBitmap(bitmap: Bitmap?) {
        if (transTextureReady && transBitmap != null && bitmap != null && textureIds[transTextureIndex] != 0) {
            log(tag, "gl delete trans texture: ${textureIds[transTextureIndex]}")
            GLES20.glDeleteTextures(1, textureIds, transTextureIndex)
        }
        transBitmap = bitmap

        if (!glReady) return

        if (bitmap != null) {
            log(tag, "setTransBitmap() w:${bitmap.width} h:${bitmap.height} VIEW w:${viewWidth} h:${viewHeight}")
            transTextureReady = true
            GLES20.glBindTexture(
                GLES20.GL_TEXTURE_2D,
                textureIds[transTextureIndex]
            )
            GlUtils.checkGlError()
            GLUtils.texImage2D(
                GLES20.GL_TEXTURE_2D,
                0,
                GLES20.GL_RGBA,
                bitmap,
                0
            )

            transBackground.setTextureId(textureIds[transTextureIndex])

            MatrixUtils.computeFitMatrix(
                transBackground.getMatrix(),
                1,
                bitmap.width,
                bitmap.height,
                viewWidth,
                viewHeight
            )

            transBackground.setBgColorEnabled(false)
            log(tag, "trans texture id:${textureIds[transTextureIndex]}")
        } else {
            transBackground.setBgColorEnabled(true)
            log(tag, "trans bg color enabled")
        }
    }

    /**
     * Recycles the src and trans bitmaps but only drops the reference to dst; GL textures are left
     * as they are.
     */
    fun recycleBitmaps() {
        srcBitmap?.recycle()
        transBitmap?.recycle()

        srcBitmap = null
        dstBitmap = null
        transBitmap = null
    }

    fun getWindowBackgroundScale() = windowBackgroundScale


    /** 播放器背景透明度 */
    fun setPlayerBackgroundAlpha(alpha: Float) {
        this.playerBackgroundAlpha = alpha
        srcBackground.setAlpha(alpha)
        requestRender()
    }

    /** 播放器背景图片 */
    fun setPlayerBackgroundBitmap(bitmap: Bitmap?, hasBackground: Boolean) {
        log(tag, "setPlayerBackgroundBitmap()")
        queueEvent(if (hasBackground) {
            Runnable {
                // image1 to image2
                if (!hasPlayerBackground) {
                    // skip the first src to image
                    setSrcBitmap(null)
                    log(tag, "run here")
                    hasPlayerBackground = true
                }
                // Starts the trans layer invisible so the new image does not flash at full
                // strength before the first animator update.
                transBackground.setAlpha(0f)

                // 变动时,立刻进入一个中间状态, 所以立刻将 transBitmap 赋值给 src
                if (mTransitionAnimator.isRunning) {
                    setSrcBitmap(transBitmap)
                }
                // This runnable runs on the GL thread, so the animator is started through the main
                // looper.
                Handler(Looper.getMainLooper()).post {
                    mTransitionAnimator.start() // 启动动画
                }
                setTransitionBitmap(bitmap)
            }
        } else { // 无过渡动画，直接替换
            Runnable {
                setSrcBitmap(bitmap)
                requestRender()
            }
        })
    }

    /** 播放器背景颜色 */
    fun setPlayerBackgroundColor(color: Int) {
        // Colour changes go straight to the renderers without queueEvent.
        srcBackground.setBgColor(color)
        transBackground.setBgColor(color)
        requestRender()
    }

    /** 窗口背景图片 */
    fun setWindowBackgroundBitmap(bitmap: Bitmap?) {
        // GLSurfaceView runs queued events before it draws the next frame, so the render requested
        // below shows the uploaded texture.
        queueEvent {
            setDstBitmap(bitmap)
        }
        requestRender()
    }

    /** 窗口背景颜色 */
    fun setWindowBackgroundColor(color: Int) {
        dstBackground.setBgColor(color)
        requestRender()
    }

    /**
     * Scales the window background with no vertical offset.
     */
    fun setWindowBackgroundScale(scale: Float) {
        setWindowBackgroundScale(scale, 0f)
    }

    /**
     * 设置窗口背景的缩放
     *
     * @param scale 缩放比例
     * @param y Y轴方向的偏移量
     */
    fun setWindowBackgroundScale(scale: Float, y: Float) {
        // Each call scales the stored base, not the current matrix, so 1.2 followed by 1.5 gives
        // 1.5, not 1.8; if no transform matrix is available yet, the base stays null and nothing
        // is applied.
        windowBackgroundScale = scale

        // 获取初始变换矩阵的副本，避免直接修改原始矩阵
        if (dstBaseTransform == null) dstBaseTransform = dstBackground.getTransformMatrix()?.copyOf()
        var matrix = dstBaseTransform?.copyOf()

        if (matrix != null) {
            // 应用缩放和 Y 轴平移变换
            matrix = MatrixUtils.applyScaleTranslate(matrix, scale, scale, 0f, y)

            // 设置更新后的变换矩阵
            dstBackground.setTransformMatrix(matrix)

            // Logs the fit matrix as four rows, reading index i*4+j for row i and column j.
            val mm = dstBackground.getMatrix()
            log(tag, "y: $y")
            log(tag, "////////Matrix////////")
            for (i in 0 .. 3) {
                var str = "["
                for (j in 0 .. 3) {
                    str += "${mm[i * 4 + j]},"
                }
                str += "]"
                log(tag, str)
            }

            // 请求重新渲染
            requestRender()
        }
    }

}
