/*
 * A bitmap decoded from a resource, drawn with its colors multiplied by a tint through a
 * LightingColorFilter, using the tint's alpha as the paint alpha. draw installs the filter only
 * when the paint has none, so any filter set another way is kept and the tint is skipped. setTint
 * removes the filter it installed so the next draw builds one with the new color.
 */
package com.zaldetra.joiplayer.ui.drawable;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

public final class TintedBitmapDrawable
        extends BitmapDrawable {

    private int tint;
    private int tintAlpha;

    public TintedBitmapDrawable(Resources resources, int bitmapId, int tint) {
        super(resources, BitmapFactory.decodeResource(resources, bitmapId));
        this.tint = tint;
        this.tintAlpha = Color.alpha(tint);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();
        if (paint.getColorFilter() == null) {
            paint.setColorFilter(new LightingColorFilter(tint, 0));
            paint.setAlpha(tintAlpha);
        }

        super.draw(canvas);
    }

    @Override
    public void setTint(int tint) {
        this.tint = tint;
        this.tintAlpha = Color.alpha(tint);
        // Drops the lighting filter that draw installed, so the next draw installs the new tint.
        if (getPaint().getColorFilter() instanceof LightingColorFilter)
            getPaint().setColorFilter(null);
        invalidateSelf();
    }

}
