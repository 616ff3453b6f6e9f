/*
 * Draws a square image clipped to a rounded rectangle, with an optional badge: a right triangle in
 * the top-left corner with short centered text. onDraw applies the clip before super.onDraw, so
 * both the image and the badge drawn after it are cut to the rounded shape.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * 自定义ImageView
 * 圆角以及左上角三角形标识
 * */
public class RoundedBadgeImageView extends SquareImageView {
    /**
     * A value of 0 or less turns clipping off.
     */
    private float roundingRadius = 0;
    private RectF clipRect;
    private Path clipPath;

    /**
     * A null or empty value hides the badge.
     */
    private String badgeText;
    private int badgeColor = 0xFF000000;
    private Paint badgePaint;
    private TextPaint textPaint;
    private Path badgePath;

    public RoundedBadgeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    public RoundedBadgeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public RoundedBadgeImageView(Context context) {
        super(context);
        initPaints();
    }

    private void initPaints() {
        clipRect = new RectF();
        clipPath = new Path();

        badgePaint = new Paint();
        badgePaint.setAntiAlias(true);
        badgePath = new Path();

        textPaint = new TextPaint();
        textPaint.setColor(0xFF000000);
        // Placeholder size; onDraw resets it to a quarter of the shorter side on each draw.
        textPaint.setTextSize(22);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //利用路径裁剪画布实现圆角
        if (roundingRadius > 0) {
            clipRect.set(0, 0, getWidth(), getHeight());
            clipPath.reset();
            clipPath.addRoundRect(clipRect, roundingRadius, roundingRadius, Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        //进行drawable内容的绘画工作  下面的代码是画左上角三角形
        super.onDraw(canvas);

        if (!TextUtils.isEmpty(badgeText)) {
            // Triangle legs are half the shorter side: a 200 px view gets 100 px legs, text size
            // 50 and text centered at (200/7, 200/7) ≈ (28.6, 28.6), since subtracting half of top
            // + bottom centers the glyphs on y.
            final float size = Math.min(getWidth(), getHeight());
            badgePath.reset();
            badgePath.moveTo(0, 0);
            badgePath.lineTo(0, size / 2);
            badgePath.lineTo(size / 2, 0);
            badgePath.close();
            canvas.drawPath(badgePath, badgePaint);

            textPaint.setTextSize(size / 4);
            Paint.FontMetrics fm = textPaint.getFontMetrics();
            float y = size/7 - fm.top / 2 - fm.bottom / 2;
            canvas.drawText(badgeText, size / 7, y, textPaint);
        }
    }

    public void setBadge(String text, int color) {
        badgeText = text;
        badgeColor = color;

        badgePaint.setColor(badgeColor);
        invalidate();
    }

    public void setBadgeTextColor(int color) {
        // Does not invalidate, so the color shows on the next redraw.
        textPaint.setColor(color);
    }

    public void setRoundingRadius(float roundingRadius) {
        if (this.roundingRadius == roundingRadius)
            return;

        this.roundingRadius = roundingRadius;
        invalidate();
    }
}
