/*
 * Imitates CropIwa's view with a fixed crop area of the configured aspect ratio, centred 16 dp
 * inside the view, and an image scaled to cover it that can be dragged and pinch-scaled within the
 * image config's limits. Applying either config lays the area and image out again. crop(config)
 * draws the region under the area at the save config's size on a new thread and writes it to the
 * destination. It then calls the listener on the main thread. A failed load or save is only
 * logged, and after a failed save the listener is not called.
 */
package com.steelkiwi.cropiwa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.steelkiwi.cropiwa.config.CropIwaImageViewConfig;
import com.steelkiwi.cropiwa.config.CropIwaOverlayConfig;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for CropIwa's CropIwaView (com.steelkiwi:cropiwa, not served): shows an image under a
 * fixed crop area of the configured aspect ratio (the outside dimmed, an optional grid inside),
 * lets the user move and pinch-scale the image within the configured limits, and crop(...) writes
 * the region under the crop area, scaled to the save config's size, to its destination on a
 * background thread, then reports the destination to the listener on the main thread. The crop
 * area itself is never resized by the user (the app turns dynamic crop off).
 */
public class CropIwaView extends FrameLayout {
    private static final String TAG = "CropIwaView";

    private final CropIwaOverlayConfig overlayConfig = new CropIwaOverlayConfig(this::layoutImage);
    private final CropIwaImageViewConfig imageConfig = new CropIwaImageViewConfig(this::layoutImage);
    private final Matrix imageMatrix = new Matrix();
    private final RectF cropRect = new RectF();
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dimPaint = new Paint();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Bitmap image;
    /** Scale of the image relative to the scale at which it just covers the crop area */
    private float userScale = 1f;
    private float lastX;
    private float lastY;
    private CropSaveCompleteListener saveCompleteListener;

    public CropIwaView(Context context) {
        this(context, null);
    }

    public CropIwaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        dimPaint.setColor(0x99000000);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = Math.max(imageConfig.getMinScale(),
                        Math.min(imageConfig.getMaxScale(), userScale * detector.getScaleFactor()));
                float factor = scale / userScale;
                userScale = scale;
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                invalidate();
                return true;
            }
        });
    }

    public interface CropSaveCompleteListener {
        void onCroppedRegionSaved(Uri bitmapUri);
    }

    public CropIwaOverlayConfig configureOverlay() {
        return overlayConfig;
    }

    public CropIwaImageViewConfig configureImage() {
        return imageConfig;
    }

    public void setCropSaveCompleteListener(CropSaveCompleteListener listener) {
        saveCompleteListener = listener;
    }

    public void setImageUri(Uri uri) {
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : getContext().getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap != null) {
                setImage(bitmap);
            }
        } catch (Exception e) {
            Log.e(TAG, "can't load " + uri, e);
        }
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        userScale = 1f;
        layoutImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutImage();
    }

    /** Places the crop area in the middle of the view and the image centred under it, covering it */
    private void layoutImage() {
        float margin = 16 * getResources().getDisplayMetrics().density;
        float width = getWidth() - 2 * margin;
        float height = getHeight() - 2 * margin;
        AspectRatio ratio = overlayConfig.getAspectRatio();
        if (width <= 0 || height <= 0 || ratio.getWidth() <= 0 || ratio.getHeight() <= 0) {
            return;
        }
        float cropWidth = Math.min(width, height * ratio.getWidth() / ratio.getHeight());
        float cropHeight = cropWidth * ratio.getHeight() / ratio.getWidth();
        cropRect.set((getWidth() - cropWidth) / 2, (getHeight() - cropHeight) / 2,
                (getWidth() + cropWidth) / 2, (getHeight() + cropHeight) / 2);
        if (image != null) {
            float scale = userScale * Math.max(cropWidth / image.getWidth(), cropHeight / image.getHeight());
            imageMatrix.setScale(scale, scale);
            imageMatrix.postTranslate(cropRect.centerX() - image.getWidth() * scale / 2,
                    cropRect.centerY() - image.getHeight() * scale / 2);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image != null) {
            canvas.drawBitmap(image, imageMatrix, imagePaint);
        }
        if (cropRect.isEmpty()) {
            return;
        }
        canvas.drawRect(0, 0, getWidth(), cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect, linePaint);
        if (overlayConfig.shouldDrawGrid()) {
            for (int i = 1; i < 3; i++) {
                float x = cropRect.left + cropRect.width() * i / 3;
                float y = cropRect.top + cropRect.height() * i / 3;
                canvas.drawLine(x, cropRect.top, x, cropRect.bottom, linePaint);
                canvas.drawLine(cropRect.left, y, cropRect.right, y, linePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (image == null) {
            return false;
        }
        if (imageConfig.isScaleEnabled()) {
            scaleDetector.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (imageConfig.isTranslationEnabled() && event.getPointerCount() == 1
                        && !scaleDetector.isInProgress()) {
                    imageMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    invalidate();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // the finger left on the screen continues the move from where it is
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
        }
        return true;
    }

    /** Saves what lies under the crop area; the listener hears of it once the file is written */
    public void crop(final CropIwaSaveConfig config) {
        if (image == null || cropRect.isEmpty()) {
            throw new IllegalStateException("no image to crop");
        }
        final int width = config.getWidth() > 0 ? config.getWidth() : Math.round(cropRect.width());
        final int height = config.getHeight() > 0 ? config.getHeight() : Math.round(cropRect.height());
        final Bitmap source = image;
        final Matrix matrix = new Matrix(imageMatrix);
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        matrix.postScale(width / cropRect.width(), height / cropRect.height());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                new Canvas(result).drawBitmap(source, matrix, imagePaint);
                final Uri destination = config.getDestination();
                try (OutputStream out = "file".equals(destination.getScheme())
                        ? new FileOutputStream(destination.getPath())
                        : getContext().getContentResolver().openOutputStream(destination)) {
                    result.compress(config.getCompressFormat(), config.getQuality(), out);
                } catch (Exception e) {
                    Log.e(TAG, "can't save the crop to " + destination, e);
                    return;
                } finally {
                    result.recycle();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (saveCompleteListener != null) {
                            saveCompleteListener.onCroppedRegionSaved(destination);
                        }
                    }
                });
            }
        }).start();
    }
}
