package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

/**
 * Describe: 自定义圆角布局
 * */
public class RoundedFrameLayout extends FrameLayout {

    /**
     * 根据xfermode切割的形状遮罩和图层遮罩
     * */
    private Bitmap maskBitmap;
    private Paint layerPaint, maskPaint;
    private float cornerRadius;

    public RoundedFrameLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public RoundedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /*
     * creates the mask for the given width and height
     * */
    private Bitmap createMask(int width, int height) {
        /*
         * creates an empty alpha-only bitmap with the given width and height
         * */
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

        //creates a canvas for drawing
        Canvas canvas = new Canvas(mask);
        //creates an anti-aliased opaque paint
        Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.WHITE);

        //fills the bitmap with an opaque background
        canvas.drawRect(0, 0, width, height, maskPaint);
        //makes the area of the rounded rectangle transparent
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(0, 0, width, height), cornerRadius, cornerRadius, maskPaint);

        /*
         * the mask is opaque only at the corners outside the rounded rectangle
         * */
        return mask;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The default radius is 40dp, e.g. 120 px at density 3.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        /*
         * make sure draw() is called for this ViewGroup
         * */
        setWillNotDraw(false);
    }

    /**
     * 圆角View , 并进行圆弧切割
     * 在draw()的过程中进行切割。
     */
    @Override
    public void draw(Canvas canvas) {
        //创建空白bitmap
        Bitmap localBitmap = Bitmap.createBitmap(canvas.getWidth(),
                canvas.getHeight(), Bitmap.Config.ARGB_8888);

        //以bitmap为内容绘制view的内容
        Canvas localCanvas = new Canvas(localBitmap);
        // Children are drawn into an offscreen bitmap so the corners can be erased without
        // touching what is already on the target canvas.
        super.draw(localCanvas);

        // The mask is rebuilt when the canvas size changes or setCornerRadius is called.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth() || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }
        //清除圆角以外的部分
        localCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);

        //将裁剪后的内容绘制到画布上
        canvas.drawBitmap(localBitmap, 0f, 0f, layerPaint);
    }

    /**
     * The value is in pixels, unlike the dp default set in init.
     */
    public void setCornerRadius(int px) {
        cornerRadius = px;
        //圆角改变后重新生成遮罩
        maskBitmap = null;
        invalidate();
    }
}
