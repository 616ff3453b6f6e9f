/*
 * Wraps another drawable and scales it to cover this drawable's bounds, centered and keeping its
 * aspect ratio. draw clips to the bounds so the overflow is cut off, and logs how long the draw
 * took. Alpha and color filter calls are passed straight to the wrapped drawable.
 */
package com.zaldetra.joiplayer.ui.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class ScaledLayerDrawable extends Drawable {

    private final Drawable drawable;
    private Matrix.ScaleToFit scaleType = Matrix.ScaleToFit.CENTER;

    public ScaledLayerDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    @Override
    public void draw(Canvas canvas) {
        long t = System.currentTimeMillis();
        canvas.save();
        canvas.clipRect(getBounds());
        drawable.draw(canvas);
        canvas.restore();
        long t2 = System.currentTimeMillis();
        Log.d("layerDrawable", "draw() " + (t2 - t) + "ms");
    }

    @Override
    public int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        RectF bops = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        RectF dest = new RectF(left, top, right, bottom);
        Matrix mat = new Matrix();

        // The matrix fits the bounds inside the intrinsic rect, so its inverse makes the intrinsic
        // rect cover the bounds. For example, a 100x50 drawable in bounds 0,0,200,200 gets 100 by
        // 50 scaled by 4 and centered, giving -100,0,300,200.
        mat.setRectToRect(dest, bops, scaleType);

        Matrix inv = new Matrix();
        mat.invert(inv);
        inv.mapRect(bops);

        drawable.setBounds(Math.round(bops.left),
                Math.round(bops.top),
                Math.round(bops.right),
                Math.round(bops.bottom));

        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setBounds(Rect bounds) {
        // Both setBounds forms go through the four-argument version, so the covering rect is
        // always recomputed.
        setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
    }
}
