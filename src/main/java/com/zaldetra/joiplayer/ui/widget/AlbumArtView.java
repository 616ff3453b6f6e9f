/*
 * Draws an album cover as a square crop centred in a square view, in one of three sizes (style 0
 * small and round, 1 medium, 2 large) with a drop shadow tinted by a colour sampled from the
 * cover. A two-finger pinch seen in dispatchTouchEvent yields a distance ratio, getScaleFactor
 * maps it to a factor around 1, and applyScaleFactor turns that into currentSize and cornerRadius.
 * On release, endGesture animates to the next style, the previous one or back to rest. onMeasure
 * must run before the sizes are valid, and nothing is drawn until setStyle has been called.
 * Bitmaps passed to setNewAlbumArt are owned and recycled by the view, later if Palette sampling
 * on them is still running.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.zaldetra.joiplayer.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumArtView extends View {
    /**
     * Semi-transparent black used for the medium style's shadow in night mode and when there is no
     * art.
     */
    private static final int COLOR_SHADOW = 0x56000000;

    public interface ColorExtractCallback {
        void onColorExtracted(int color);
    }

    public interface OnCoverScaleListener {
        void onScaleBegin();

        void onScaleEnd();
    }

    public interface OnCoverStyleChangeListener {
        void onStyleChanged(int style);
    }

    /**
     * Keeps hue and saturation and multiplies the HSV value by 0.6, so a colour with value 1.0
     * ends at 0.6; HSVToColor(float[]) returns an opaque colour, so any input alpha is dropped.
     */
    public static int darkenColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = (float) (hsv[2] * 0.6); // value component
        color = Color.HSVToColor(hsv);
        return color;
    }

    private ColorExtractCallback colorExtractCallback;
    private Bitmap albumArt;
    // One entry per palette generation still running on a bitmap.
    private final List<Bitmap> samplingBitmaps = new ArrayList<>();
    private BitmapShader shader;
    private Matrix matrix;
    private RectF imageSrcRect;
    private RectF imageDestRect;
    private Paint bitmapPaint;
    private Paint shadowPaint;
    private Paint placeholderPaint;
    private Paint borderPaint;

    private String trackPath;
    /**
     * Position of the last ACTION_DOWN, read by isTouchOnCover; -1 before any touch.
     */
    private int touchX = -1, touchY = -1;

    /**
     * Finger spacing when the second pointer went down; every later scale is measured against it.
     */
    private float initialDistance;

    private boolean scaling;
    private boolean animating;
    private boolean shadowEnabled = true;
    private boolean nightMode;

    /**
     * Side in pixels of the drawn cover: the style's rest size from updateCornerRadius, or an
     * in-between size from applyScaleFactor during a gesture.
     */
    private int currentSize;
    private float scale;
    private int cornerRadius;
    private int smallCorner, mediumCorner, largeCorner;
    private int smallSize, mediumSize, largeSize;
    private int padding;
    private int shadowRadius;
    /**
     * -1 means no colour has been extracted for the current art yet; setNewAlbumArt resets it.
     */
    private int dominantColor = -1;

    private Point touchPoint;
    private Point centerPoint;

    private OnCoverStyleChangeListener styleChangeCallback;
    // style stays -1 until one has been set
    private int style = -1;
    /**
     * Set by setScaleFactor so that the next upward applyScaleFactor in style 0 also recomputes
     * cornerRadius; cleared there.
     */
    private boolean fromScaleSetter;
    private OnCoverScaleListener scaleCallback;

    public AlbumArtView(Context context) {
        super(context);
        init();
    }

    public AlbumArtView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AlbumArtView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt(Math.pow(x0 - x1, 2) + Math.pow(y0 - y1, 2));
    }

    /**
     * Style 0 is hit-tested as a circle of diameter currentSize at the view centre, other styles
     * against imageDestRect as last laid out by onDraw.
     */
    private boolean isTouchInside(int x, int y) {
        if (style == 0) {
            touchPoint.x = x;
            touchPoint.y = y;
            centerPoint.x = getWidth() / 2;
            centerPoint.y = getHeight() / 2;
            return isWithinCircle(touchPoint, centerPoint, currentSize / 2);
        } else {
            return imageDestRect.contains(x, y);
        }
    }

    /**
     * Compares squared distances, so no square root is needed; e.g. radius 100 and offset (60, 80)
     * gives 3600 + 6400 = 10000, which counts as inside.
     */
    private boolean isWithinCircle(Point pointA, Point pointB, int radius) {
        int distX = pointB.x - pointA.x;
        int distY = pointB.y - pointA.y;
        distY = -distY;

        return distX * distX + distY * distY <= radius * radius;
    }

    /**
     * Factor 1 is the current style's rest size; from 1 up to 2 the cover grows toward the next
     * style's size and from 1 down to 0 it shrinks toward the previous style's size. E.g. style 1
     * at factor 1.5 gives mediumSize + 0.5 * (largeSize - mediumSize).
     */
    private void applyScaleFactor(float factor) {
        if (factor > 1) {
            // Maps the range (1, 2] onto (0, 1] for the interpolation below.
            factor--;
            // scale up
            if (style == 0) {
                // small->middle
                currentSize = smallSize + (int) ((mediumSize - smallSize) * factor);

                if (fromScaleSetter || factor <= 1 && scale > 1) {
                    cornerRadius = (int) (smallCorner * (1 - factor));
                    fromScaleSetter = false;
                }
            } else if (style == 1) {
                // middle->large
                currentSize = mediumSize + (int) ((largeSize - mediumSize) * factor);
                cornerRadius = (int) (largeCorner * factor);
            } else if (style == 2) {
                // large
                currentSize = (int) (largeSize * Math.min(1 + factor / 5, 1.03f));
            } else {
                return;
            }
        } else {
            if (style == 0) {
                // The small style has no previous size, so shrinking is capped at 8%: factor 0.5
                // gives (1 - 0.5) / 2 = 0.25, cut to 0.08, so 92% of smallSize.
                currentSize = (int) (smallSize - smallSize * Math.min((1 - factor) / 2, 0.08f));
            } else if (style == 1) {
                currentSize = smallSize + (int) ((mediumSize - smallSize) * factor);
                cornerRadius = (int) (smallCorner * (1 - factor));
            } else if (style == 2) {
                currentSize = mediumSize + (int) ((largeSize - mediumSize) * factor);
                // The overshoot interpolators can drive the factor below 0, and the max keeps the
                // radius from going negative.
                cornerRadius = (int) Math.max(0, largeCorner * factor);
            } else {
                // With no style set yet there is nothing to size, so no redraw is requested.
                return;
            }
        }

        invalidate();
    }

    /**
     * Converts dp to pixels with the display density, e.g. density 2 gives 32 px padding, 8 px
     * shadow radius and a 32 px large corner. Paints, matrix and rects are created once here and
     * reused by every draw.
     */
    private void init() {
        long start = System.currentTimeMillis();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        padding = (int) (16 * density);
        shadowRadius = (int) (4 * density);
        mediumCorner = 0;
        largeCorner = (int) (16 * density);

        placeholderPaint = new Paint();
        placeholderPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setFilterBitmap(true);

        shadowPaint = new Paint();
        shadowPaint.setAntiAlias(true);

        matrix = new Matrix();
        imageSrcRect = new RectF();
        imageDestRect = new RectF();

        // Software rendering at rest lets the shadow layer on shapes appear; gestures switch to a
        // hardware layer, and onDraw skips the shadow while scaling or animating.
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        touchPoint = new Point();
        centerPoint = new Point();

        Log.d("AlbumArtView", "init() " + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * Turning off long-click also makes isPressed report false for the rest of the pinch.
     */
    private void beginGesture() {
        setLongClickable(false);

        if (scaleCallback != null)
            scaleCallback.onScaleBegin();

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * A pinch past 3x the starting spacing promotes the style and one below 0.4x demotes it,
     * unless the style is already at that end; everything else springs back to the current style.
     */
    private void endGesture() {
        if (scale > 1) {
            if (scale > 3 && style != 2) {
                animateToLarge();
                return;
            }
        } else {
            if (scale < 0.4f && style != 0) {
                animateToSmall();
                return;
            }
        }

        animateToNormal();
    }

    /**
     * Clamps scale to [-0.3, 5.5] and writes it back, then maps it piecewise: above 1, 1 + (scale
     * - 1) / 4, so 3 gives 1.5 and 5 gives 2; otherwise (scale - 0.2) / 0.8, so 0.6 gives 0.5 and
     * 0.2 gives 0. Both pieces give 1 at scale 1.
     */
    private float getScaleFactor() {
        scale = Math.min(5.5f, Math.max(scale, -0.3f));

        float factor = 0;
        if (scale > 1) {
            factor = 1 + (scale - 1) / 4;
        } else {
            factor = (scale - 0.2f) / 0.8f;
        }
        return factor;
    }

    /**
     * Animates the factor from where the fingers left it to 2, the next style's size, then raises
     * the style so updateCornerRadius snaps to exact rest values before listeners hear of the
     * change.
     */
    private void animateToLarge() {
        animating = true;

        ValueAnimator animator = ValueAnimator.ofFloat(getScaleFactor(), 2);
        animator.setDuration(400);
        animator.setInterpolator(new OvershootInterpolator(3));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (float) animation.getAnimatedValue();
                applyScaleFactor(factor);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;

                if (style == 0) {
                    setStyle(1);
                } else if (style == 1) {
                    setStyle(2);
                }

                if (styleChangeCallback != null) {
                    styleChangeCallback.onStyleChanged(style);
                }

                if (scaleCallback != null) {
                    scaleCallback.onScaleEnd();
                }

                // Returns to software rendering so the shadow is drawn again.
                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        });
        animator.start();
    }

    /**
     * Mirror of animateToLarge toward factor 0, the previous style's size, with a stronger
     * overshoot tension of 7.
     */
    private void animateToSmall() {
        animating = true;

        ValueAnimator animator = ValueAnimator.ofFloat(getScaleFactor(), 0);
        animator.setDuration(400);
        animator.setInterpolator(new OvershootInterpolator(7));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (float) animation.getAnimatedValue();
                applyScaleFactor(factor);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (style == 2) {
                    setStyle(1);
                } else if (style == 1) {
                    setStyle(0);
                }
                if (styleChangeCallback != null) {
                    styleChangeCallback.onStyleChanged(style);
                }

                if (scaleCallback != null) {
                    scaleCallback.onScaleEnd();
                }

                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        });
        animator.start();
    }

    /**
     * Springs the factor back to 1 with an overshoot tension of 3.5 for small, 2.5 for medium and
     * 1.5 for large. Unlike the other two animations, onScaleEnd is called right after start, not
     * when the animation ends.
     */
    private void animateToNormal() {
        animating = true;

        int overshoot;
        if (style == 1) {
            overshoot = 25;
        } else if (style == 2) {
            overshoot = 15;
        } else {
            overshoot = 35;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(getScaleFactor(), 1);
        animator.setDuration(400);
        animator.setInterpolator(new OvershootInterpolator(overshoot / 10f));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float factor = (float) animation.getAnimatedValue();
                applyScaleFactor(factor);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;

                setLayerType(LAYER_TYPE_SOFTWARE, null);
            }
        });
        animator.start();

        if (scaleCallback != null) {
            scaleCallback.onScaleEnd();
        }
    }

    /**
     * Sets both size and radius to the rest values of the style; the sizes come from onMeasure, so
     * before the first measure they are 0.
     */
    private void updateCornerRadius() {
        if (style == 2) {
            currentSize = largeSize;
            cornerRadius = largeCorner;
        } else if (style == 1) {
            currentSize = mediumSize;
            cornerRadius = mediumCorner;
        } else {
            currentSize = smallSize;
            cornerRadius = smallCorner;
        }
    }

    /**
     * Applies a shadow at once from the previous dominantColor when one is known, then samples the
     * current art on a background Palette task whose result is dropped if the art has been
     * replaced meanwhile. Without usable art it uses a fixed dark shadow and reports opaque black.
     */
    public void extractColors() {
        if (style == 2) {
            // The large style always keeps this fixed shadow, since the later branches only set
            // styles 0 and 1.
            shadowPaint.setShadowLayer(shadowRadius, 0, 0, 0x72000000);
        }
        if (albumArt != null && !albumArt.isRecycled()) {
            if (dominantColor != -1) {
                if (style == 0) {
                    shadowPaint.setShadowLayer(70, 0, 40, dominantColor);
                } else if (style == 1) {
                    shadowPaint.setShadowLayer(20, 0, 10, nightMode ? COLOR_SHADOW : ColorUtils.withAlpha(dominantColor, 0.3f));
                }
            }

            int screenPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    24, getResources().getDisplayMetrics());

            // Only the lower half of the art is sampled, stopping 24 dp worth of pixels above the
            // bottom edge when the art is tall enough.
            final Bitmap source = albumArt;
            samplingBitmaps.add(source);
            // E.g. a 500 px tall cover at density 2 (24 dp = 48 px) is sampled from row 250 to row
            // 452; for a 60 px tall cover the max keeps the region at least one row, 30 to 31.
            Palette.from(source).maximumColorCount(4).setRegion(0, source.getHeight() / 2, source.getWidth(),
                    Math.max(source.getHeight() / 2 + 1, source.getHeight() - screenPadding)).generate(new Palette.PaletteAsyncListener() {
                @Override
                public void onGenerated(Palette palette) {
                    // Removes one entry; the same bitmap can be listed more than once if
                    // extraction was started repeatedly, hence the contains check before
                    // recycling.
                    samplingBitmaps.remove(source);
                    if (source != albumArt) {
                        // A newer cover has been set; this bitmap is released once no sampling uses it.
                        if (!samplingBitmaps.contains(source)) {
                            source.recycle();
                        }
                        return;
                    }
                    Palette.Swatch swatch = ColorUtils.findDominantSwatch(palette);
                    if (swatch == null) {
                        return;
                    }

                    int color = swatch.getRgb();
                    // Light colours are darkened by darkenColor before they tint the shadow and
                    // reach the callback.
                    if (!ColorUtils.isDarkColor(color)) {
                        color = darkenColor(color);
                    }

                    dominantColor = color;
                    if (colorExtractCallback != null) {
                        colorExtractCallback.onColorExtracted(color);
                    }

                    if (style == 0) {
                        shadowPaint.setShadowLayer(70, 0, 40, color);
                    } else if (style == 1) {
                        shadowPaint.setShadowLayer(20, 0, 10, nightMode ? COLOR_SHADOW : ColorUtils.withAlpha(color, 0.3f));
                    }

                    invalidate();
                }
            });
        } else {
            if (style == 0) {
                shadowPaint.setShadowLayer(70, 0, 40, 0xff1a1a1a);
            } else if (style == 1) {
                shadowPaint.setShadowLayer(20, 0, 10, COLOR_SHADOW);
            }

            if (colorExtractCallback != null) {
                colorExtractCallback.onColorExtracted(0xff000000);
            }

            invalidate();
        }
    }

    /**
     * Lets outside code drive the same factor scale as a pinch, where 1 is rest and 0 or 2 are the
     * neighbouring styles.
     */
    public void setScaleFactor(float factor) {
        fromScaleSetter = true;
        applyScaleFactor(factor);
    }

    /**
     * After this onDraw falls back to the placeholder.
     */
    public void clearAlbumArt() {
        if (albumArt != null) {
            albumArt.recycle();
            albumArt = null;
        }

        invalidate();
    }

    /**
     * Tests where the most recent gesture started, not where the finger is now.
     */
    public boolean isTouchOnCover() {
        return isTouchInside(touchX, touchY);
    }

    public boolean isAnimating() {
        return scaling || animating;
    }

    /**
     * Records ACTION_DOWN, starts a pinch when a second pointer appears at index 1, updates scale
     * while two or more pointers are down, and ends the pinch once only one pointer is left or on
     * ACTION_UP. Pinch events never reach super, so they cannot also trigger clicks; every event
     * is reported as consumed.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int index = event.getActionIndex();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        } else if (index == 1) {
            int x1 = (int) event.getX(index);
            int y1 = (int) event.getY(index);

            if (!scaling) {
                // pointer 1 not locked, but pointer 2 is down, so it means
                // user is trying to zoom/scale the cover here
                scaling = true;
                initialDistance = distance(event.getX(0), event.getY(0), x1, y1);
                beginGesture();
                return true;
            }
        }

        // E.g. fingers 200 px apart at start and 600 px now give scale 3, factor 1.5.
        if (event.getPointerCount() > 1 && scaling) {
            scale = distance(event.getX(0), event.getY(0),
                    event.getX(1), event.getY(1)) / initialDistance;

            applyScaleFactor(getScaleFactor());
            return true;
        }

        if (event.getPointerCount() == 1 || event.getAction() == MotionEvent.ACTION_UP) {
            if (scaling) {
                endGesture();
                scaling = false;
                setLongClickable(true);
            }
        }

        super.dispatchTouchEvent(event);
        return true;
    }

    public Bitmap getAlbumArt() {
        return albumArt;
    }

    public int getStyle() {
        return style;
    }

    public String getTrackPath() {
        return trackPath;
    }

    /**
     * Hides the pressed state while long-click is off, which is during a pinch.
     */
    @Override
    public boolean isPressed() {
        if (!isLongClickable()) {
            return false;
        }
        return super.isPressed();
    }

    /**
     * Draws the shadow, then either the bitmap through its shader clipped to a rounded rect or a
     * placeholder disc: a dark square, a white circle a third of the cover radius and a black dot
     * a tenth of that.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (style == -1) {
            // no style has been set yet
            return;
        }

        int w = getWidth();
        int h = getHeight();

        int x = (w - currentSize) / 2;
        // The top uses the horizontal offset x as well, so the cover is vertically centred only
        // when the view is square, as onMeasure makes it when the height is not exact.
        imageDestRect.set(x, x, x + currentSize, x + currentSize);

        // draw drop shadow effect
        if (shadowEnabled && !scaling && !animating) {
            if (style == 0 && !nightMode) {
                // The small style's shadow is a circle inset by 40 px and is left out in night
                // mode.
                canvas.drawCircle(w / 2f, h / 2f, currentSize / 2f - 40, shadowPaint);
            } else if (style != 0) {
                canvas.drawRoundRect(imageDestRect, cornerRadius, cornerRadius, shadowPaint);
            }
        }

        if (albumArt != null) {
            // imageSrcRect is the square centre crop, so CENTER scaling fills imageDestRect
            // exactly.
            matrix.setRectToRect(imageSrcRect, imageDestRect, Matrix.ScaleToFit.CENTER);
            shader.setLocalMatrix(matrix);
            canvas.drawRoundRect(imageDestRect, cornerRadius, cornerRadius, bitmapPaint);
        } else {
            placeholderPaint.setColor(0xff161616);
            canvas.drawRoundRect(imageDestRect, cornerRadius, cornerRadius, placeholderPaint);

            placeholderPaint.setColor(Color.WHITE);
            canvas.drawCircle(w / 2f, h / 2f, currentSize / 2f / 3, placeholderPaint);

            placeholderPaint.setColor(Color.BLACK);
            canvas.drawCircle(w / 2f, h / 2f, currentSize / 2f / 3 / 10, placeholderPaint);
        }
    }

    /**
     * When the height is not fixed the view is forced square, using the width in portrait and the
     * height otherwise. E.g. length 1080 at density 3: small 675, medium 830, large 1080 - 96 =
     * 984, and smallCorner 337, which rounds the small cover into a circle.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int length = MeasureSpec.getSize(widthMeasureSpec);
        if (hMode == MeasureSpec.UNSPECIFIED || hMode == MeasureSpec.AT_MOST) {
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                length = MeasureSpec.getSize(heightMeasureSpec);
            }

            setMeasuredDimension(length, length);
        }

        float f = (float) length;
        smallSize = (int) (f / 1.6f);
        mediumSize = (int) (f / 1.3f);
        largeSize = length - padding * 2;
        smallCorner = smallSize / 2;
        updateCornerRadius();
    }

    public void setColorExtractCallback(ColorExtractCallback callback) {
        this.colorExtractCallback = callback;
    }

    /**
     * Crops the new bitmap to its centred square, e.g. 400x300 gives margin 50 and source (50, 0,
     * 350, 300), then clears the old colour and starts a new extraction.
     */
    public void setNewAlbumArt(Bitmap bitmap, String trackPath) {
        // The view owns the bitmap it is given. The previous bitmap is recycled here, or once its
        // colour sampling finishes, so callers must not keep drawing it.
        if (albumArt != null) {
            if (!samplingBitmaps.contains(albumArt)) {
                albumArt.recycle();
            }
            albumArt = null;
        }

        this.albumArt = bitmap;
        if (albumArt != null) {
            int w = albumArt.getWidth();
            int h = albumArt.getHeight();
            if (w > h) {
                int margin = (w - h) / 2;
                imageSrcRect.set(margin, 0, w - margin, h);
            } else if (w < h) {
                int margin = (h - w) / 2;
                imageSrcRect.set(0, margin, w, h - margin);
            } else {
                imageSrcRect.set(0, 0, w, h);
            }
            // A new clamping shader is built for each bitmap, since a shader is bound to one
            // bitmap.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            bitmapPaint.setShader(shader);
        }

        this.trackPath = trackPath;
        dominantColor = -1;
        extractColors();
    }

    /**
     * Only triggers a redraw; the medium style's shadow colour, which depends on night mode, is
     * recomputed on the next extractColors call.
     */
    public void setNightModeEnabled(boolean nightMode) {
        if (this.nightMode == nightMode) {
            return;
        }

        this.nightMode = nightMode;
        invalidate();
    }

    public void setOnCoverScaleListener(OnCoverScaleListener callback) {
        scaleCallback = callback;
    }

    public void setOnCoverStyleChangeListener(OnCoverStyleChangeListener callback) {
        styleChangeCallback = callback;
    }

    public void setShadowEnabled(boolean enabled) {
        shadowEnabled = enabled;
        invalidate();
    }

    /**
     * Values other than 1 or 2 become 0; repeating the current style does nothing. Otherwise rest
     * sizes are restored and colour extraction runs again for the new shadow.
     */
    public void setStyle(int style) {
        if (this.style == style) {
            return;
        }

        if (style == 2) {
            this.style = style;
        } else if (style == 1) {
            this.style = style;
        } else {
            this.style = 0;
        }

        updateCornerRadius();
        extractColors();
    }

}
