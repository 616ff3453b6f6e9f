/*
 * A TextView that shows the next track, in one of two styles. In style 0, onDraw paints its own
 * card: a rounded, shadowed background, a label line and an artist/album line in a saved layer,
 * and either the cover bitmap through a rounded BitmapShader or a disc-shaped placeholder. In
 * style 1, the TextView draws the spanned text built in setSong. setSong supplies the cover,
 * shader and strings that onDraw reads. onMeasure both enforces a minimum card height and records
 * the text area that setTextColors later repaints.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;

public class UpNextView extends TextView {

    private boolean nightModeEnabled;
    /**
     * This default label is replaced by the title argument of every setSong call.
     */
    private String upNextTitle = "UP NEXT";
    private String artist;
    private String album;
    private String nextTrackPath;
    private String shuffleModeLabel;
    private boolean shuffleModeEnabled;
    private int primaryTextColor;
    private int secondaryTextColor;
    private int nextTrackOffset;
    /**
     * Drawing reads coverRadius, which setCoverRoundCorner sets alongside this field.
     */
    private int coverRoundCorner;
    /**
     * 0 draws the custom card and 1 falls back to plain TextView drawing; setStyle turns any other
     * value into 0.
     */
    private int style = 0;

    private Bitmap cover;

    private Path clipPath;
    private Paint backgroundPaint;
    private Paint coverPaint;
    private Paint clearPaint;
    private Paint placeholderPaint;
    private TextPaint textPaint;
    private RectF scratchRect, coverRect;
    private Matrix coverMatrix;
    /**
     * onMeasure fills this with the text area right of the cover; it stays 0,0,0,0 until the first
     * measure pass.
     */
    private Rect invalidRect;

    /**
     * setSong rebuilds this for each new cover, and onDraw updates its local matrix on every
     * frame.
     */
    private BitmapShader coverShader;

    private int textSize;
    private float coverRadius;

    private int horizontalMargin;
    private int innerPadding;
    private int shadowRadius;
    private int coverSize;
    /**
     * Eight values, one x/y radius pair per corner, in the order Path.addRoundRect reads them.
     */
    private float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};

    public UpNextView(Context context) {
        super(context);
        initView();
    }

    public UpNextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public UpNextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    // 将sp值转换为px值，保证文字大小不变
    public static int spToPx(Context context, float spValues) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // The added 0.5f rounds to the nearest pixel, e.g. 16sp at scaledDensity 2.0 gives 32.5,
        // stored as 32.
        return (int) (spValues * fontScale + 0.5f);
    }

    private void initView() {
        long t = System.currentTimeMillis();
        AppResourcesLoader appResourcesLoader = AppResourcesLoader.getInstance();
        Context context = getContext();
        float density = getResources().getDisplayMetrics().density;

        this.shuffleModeLabel = getResources().getString(R.string.shuffle_mode_enabled);
        // During construction nightModeEnabled is still false, so the primary color always starts
        // as black.
        this.primaryTextColor = nightModeEnabled ? Color.WHITE : Color.BLACK;
        this.secondaryTextColor = Color.GRAY;

        // At density 2.0 this gives a margin of 48, a shadow of 32, a cover of 72 and a padding of
        // 24 pixels.
        this.horizontalMargin = (int) (24.0F * density);
        this.shadowRadius = (int) (16.0F * density);
        this.coverSize = (int) (36.0F * density);
        this.coverRadius = appResourcesLoader.getSkinDimension(context, R.dimen.up_next_cover_radius);
        this.innerPadding = (int) (12.0F * density);

        this.scratchRect = new RectF();
        this.coverRect = new RectF();
        this.invalidRect = new Rect();
        this.clipPath = new Path();
        this.coverMatrix = new Matrix();

        // Each dimension fills both the x and the y radius of one corner, so every corner is
        // circular.
        cornerRadii[0] = cornerRadii[1] = appResourcesLoader.getSkinDimension(context, R.dimen.up_next_corner_lt_radius);
        cornerRadii[2] = cornerRadii[3] = appResourcesLoader.getSkinDimension(context, R.dimen.up_next_corner_rt_radius);
        cornerRadii[4] = cornerRadii[5] = appResourcesLoader.getSkinDimension(context, R.dimen.up_next_corner_lb_radius);
        cornerRadii[6] = cornerRadii[7] = appResourcesLoader.getSkinDimension(context, R.dimen.up_next_corner_rb_radius);

        // 背景Paint
        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        // This is a faint translucent white; setNightModeEnabled swaps it for a translucent black.
        backgroundPaint.setColor(0x10FFFFFF);
        backgroundPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));  // 显示与Source相交的不相交的区域
        backgroundPaint.setShadowLayer(shadowRadius, 0, 0, 0x16000000);

        // 封面Paint
        coverPaint = new Paint();
        coverPaint.setAntiAlias(true);

        // placeholder cover shown when there is no bitmap
        placeholderPaint = new Paint();
        placeholderPaint.setAntiAlias(true);
        placeholderPaint.setColor(0xFF1A1A1A);

        // 文字背景Paint
        clearPaint = new Paint();
        // This is the transparent fill drawn into the text layer in onDraw before the two text
        // lines.
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setAntiAlias(true);
        clearPaint.setTypeface(Typeface.MONOSPACE);

        textSize = spToPx(getContext(), 16.0F);

        // 文本Paint
        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(Typeface.MONOSPACE);

        setGravity(Gravity.CENTER);
        // The horizontal padding insets only the text TextView draws itself in style 1; the card
        // in onDraw positions everything by horizontalMargin instead.
        setPadding(shadowRadius, 0, shadowRadius, 0);
        setTextColor(primaryTextColor);
        // A software layer makes the background's shadow layer render on drawn paths, which
        // hardware acceleration supports only on newer API levels.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        long finish = System.currentTimeMillis() - t;
        Log.d("UpNextView", "init() " + finish + "ms");
    }

    public void setTextColors(int textColor, int secondaryTextColor) {
        this.primaryTextColor = textColor;
        this.secondaryTextColor = secondaryTextColor;
        setTextColor(primaryTextColor);

        // Only the text area recorded in onMeasure is repainted, and postInvalidate may be called
        // off the UI thread.
        postInvalidate(invalidRect.left, invalidRect.top, invalidRect.right, invalidRect.bottom);
    }

    public boolean isShuffleModeEnabled() {
        return shuffleModeEnabled;
    }

    /**
     * After this call, onDraw shows the placeholder until setSong supplies a new bitmap.
     */
    public void recycleCover() {
        if (cover != null) {
            cover.recycle();
            cover = null;
        }
    }

    public Bitmap getCover() {
        return cover;
    }

    public int getNextTrackOffset() {
        return nextTrackOffset;
    }

    public String getNextTrackPath() {
        return nextTrackPath;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // In style 1, the spanned title and artist text from setSong is drawn as ordinary TextView
        // content.
        if (style == 1) {
            super.onDraw(canvas);
            return;
        }

        // This centers the card vertically: with height 200, cover 72 and padding 24, top = (200 -
        // 72 - 48) / 2 = 40 and bottom = 160.
        int top = (height - coverSize - innerPadding * 2) / 2;
        int bottom = top + coverSize + innerPadding * 2;

        // 背景区域
        scratchRect.set(horizontalMargin, top, width - horizontalMargin, bottom);
        clipPath.reset();
        clipPath.addRoundRect(scratchRect, cornerRadii, Path.Direction.CW);
        canvas.drawPath(clipPath, backgroundPaint);

        // The next song
        textPaint.setColor(secondaryTextColor);
        // The text starts after margin, padding, cover and padding: 48 + 24 + 72 + 24 = 168 at
        // density 2.0.
        final int textLeft = horizontalMargin + innerPadding * 2 + coverSize;

        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        float t1 = innerPadding + top;
        // Subtracting top + bottom moves the baseline down so the glyphs start near t1; for
        // example, with top -30 and bottom 8, the baseline sits 22 pixels below t1.
        float t2 = t1 - (fontMetrics.top + fontMetrics.bottom);
        // The layer spans from the text start to the card's inner right edge and matches the
        // cover's height, so long strings are cut at its edge.
        scratchRect.set(textLeft, t1, width - horizontalMargin - innerPadding, innerPadding + top + coverSize);
        int save;
        // From API 28, the flags overload of saveLayer is deprecated, so the bounds-only form is
        // used there.
        if (Build.VERSION.SDK_INT >= 28) {
            save = canvas.saveLayer(scratchRect.left, scratchRect.top, scratchRect.right, scratchRect.bottom, null);
        } else {
            //noinspection deprecation
            save = canvas.saveLayer(scratchRect.left, scratchRect.top, scratchRect.right, scratchRect.bottom, null, Canvas.ALL_SAVE_FLAG);
        }
        canvas.drawRect(scratchRect, clearPaint);
        canvas.drawText(shuffleModeEnabled ? shuffleModeLabel : upNextTitle, textLeft, t2, textPaint);
        textPaint.setColor(primaryTextColor);
        // Placing the baseline at descent above the padding lines the text's bottom up with the
        // cover's bottom edge; in shuffle mode this line is just " - ".
        canvas.drawText(shuffleModeEnabled ? " - " : artist + " - " + album, textLeft, bottom - innerPadding - fontMetrics.descent, textPaint);
        // Restoring composites the text layer back onto the canvas before the cover is drawn.
        canvas.restoreToCount(save);

        // Shuffle mode and a missing or recycled bitmap all fall through to the placeholder.
        if (cover != null && !cover.isRecycled() && !shuffleModeEnabled) {
            scratchRect.set(0, 0, cover.getWidth(), cover.getHeight());
            coverRect.set(horizontalMargin + innerPadding, t1, horizontalMargin + innerPadding + coverSize, top + innerPadding + coverSize);
            // CENTER keeps the aspect ratio: a 300x200 cover in a 72x72 rect scales by 0.24 to
            // 72x48, offset 12 pixels down, and the CLAMP shader stretches the edge pixels over
            // the rest of the rounded rect.
            coverMatrix.setRectToRect(scratchRect, coverRect, Matrix.ScaleToFit.CENTER);
            coverShader.setLocalMatrix(coverMatrix);
            canvas.drawRoundRect(coverRect, coverRadius, coverRadius, coverPaint); // 不用调用setColor()
        } else {
            scratchRect.set(horizontalMargin + innerPadding, t1, horizontalMargin + innerPadding + coverSize, innerPadding + top + coverSize);
            // The color is reset on every frame because the same paint is changed to white and
            // black for the circles below.
            placeholderPaint.setColor(0xFF1A1A1A);
            canvas.drawRoundRect(scratchRect, coverRadius, coverRadius, placeholderPaint);

            // disc-like placeholder: white circle with a small black center
            placeholderPaint.setColor(Color.WHITE);
            // The disc's radius is a third of the cover size, and its center dot is a tenth of
            // that, e.g. 24 and 2.4 pixels for a 72-pixel cover.
            canvas.drawCircle(horizontalMargin + innerPadding + coverSize / 2, height / 2f, (float) coverSize / 3f, placeholderPaint);
            placeholderPaint.setColor(Color.BLACK);
            canvas.drawCircle(horizontalMargin + innerPadding + coverSize / 2, height / 2f, (float) coverSize / 3f / 10f, placeholderPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        if (style != 1) {
            int top = (heightSize - coverSize - innerPadding * 2) / 2;
            invalidRect.set(horizontalMargin + coverSize + innerPadding * 2, top,
                    widthSize - horizontalMargin, top + coverSize + innerPadding * 2);

            // The minimum height fits the cover, padding and shadow on both sides: 72 + 48 + 64 =
            // 184 at density 2.0.
            int minHeight = innerPadding * 2 + coverSize + shadowRadius * 2;
            Log.d("UpNextView", "height:" + heightSize + " minHeight:" + minHeight);
            // Under wrap_content (AT_MOST), the view always takes exactly the minimum height, even
            // when more space is offered.
            if (heightSize < minHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                setMeasuredDimension(widthSize, minHeight);
            }
        }
    }

    public void setCoverRoundCorner(int roundCorner) {
        this.coverRoundCorner = roundCorner;
        // This overrides the skin radius read in initView until the view is rebuilt.
        this.coverRadius = roundCorner;
        invalidate();
    }

    public void setNightModeEnabled(boolean enabled) {
        // Returning early skips a redraw when the mode is unchanged; the secondary color is not
        // affected by night mode.
        if (nightModeEnabled == enabled) return;
        backgroundPaint.setColor(enabled ? 0x30000000 : 0x10FFFFFF);
        primaryTextColor = enabled ? Color.WHITE : Color.BLACK;
        setTextColor(primaryTextColor);
        invalidate();
        nightModeEnabled = enabled;
    }

    public void setShuffleModeEnabled(boolean enabled) {
        // onDraw then shows the shuffle label and the placeholder instead of the cover.
        this.shuffleModeEnabled = enabled;
        invalidate();
    }

    /**
     * The view takes ownership of the bitmap it is given. The title must not be null, because
     * title.length() is called on it below.
     */
    public void setSong(Bitmap cover, String title, String nextTrackPath, String artist, String album, int offset, boolean shuffleModeEnabled) {
        // A previous cover that is not equal to the new one is recycled, so callers must not keep
        // drawing it.
        if (this.cover != null && !this.cover.equals(cover)) {
            this.cover.recycle();
            this.cover = null;
        }

        if (cover == null) {
            this.cover = null;
        } else {
            this.cover = cover;
            coverShader = new BitmapShader(this.cover, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            coverPaint.setShader(coverShader);
        }
        this.nextTrackPath = nextTrackPath;
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.nextTrackOffset = offset;
        this.upNextTitle = title;
        this.shuffleModeEnabled = shuffleModeEnabled;

        // This text is used only in style 1, e.g. "Song Artist" with the span covering "Song" (0
        // to 4) in the secondary color.
        SpannableString spanString = new SpannableString(title + " " + this.artist);
        // The span captures the secondary color at call time, so a later setTextColors does not
        // recolor it.
        spanString.setSpan(new ForegroundColorSpan(secondaryTextColor), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        setText(spanString);

        invalidate();
    }

    public void setStyle(int newStyle) {
        // The comparison happens before normalization, so setStyle(5) while in style 0 still ends
        // up requesting a layout.
        if (style == newStyle) return;
        switch (newStyle) {
            case 1:
                style = newStyle;
                break;
            default:
                newStyle = 0;
                break;
        }
        style = newStyle;
        // A new layout is needed because onMeasure enforces the minimum height only when the style
        // is not 1.
        requestLayout();
    }
}
