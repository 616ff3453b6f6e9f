/*
 * An ImageView whose height is three quarters of its width and which is moved upward through
 * setOffset, either directly or by an animator through offsetProperty. Moving up translates the
 * view, draws the image shifted back down by parallaxRatio times the translation to give a
 * parallax effect, and covers it with a scrim whose alpha grows with the distance moved. When the
 * translation reaches minTranslation, set in onSizeChanged from the minimum height, the view
 * enters the pinned drawable state.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.widget.ImageView;

import com.zaldetra.joiplayer.R;

@SuppressLint("AppCompatCustomView")
public class ParallaxScrimageView extends ImageView {
    /**
     * The extra drawable state merged in while the view is pinned.
     */
    private static final int[] pinnedStateSet;

    private int scrimShift;
    private int minTranslation;
    private Paint scrimPaint;
    private float scrimAlpha;
    private float maxScrimAlpha;
    private int scrimColor;
    private float parallaxRatio;
    private boolean pinned;
    private boolean immediatePin;

    /**
     * Lets property animators read and write the offset through getOffset and setOffset.
     */
    public static final Property<ParallaxScrimageView, Float> offsetProperty = (Property<ParallaxScrimageView, Float>) (new FloatProperty("offset") {
        public Float getValue(ParallaxScrimageView object) {
            return object.getOffset();
        }

        public void setValue(ParallaxScrimageView object, float value) {
            object.setOffset(value);
        }

        @Override
        public void setValue(Object object, float value) {
            setValue((ParallaxScrimageView) object, value);
        }

        @Override
        public Object get(Object object) {
            return getValue((ParallaxScrimageView) object);
        }
    });

    /**
     * A Property base whose generic set unboxes the Float and forwards it to setValue(T, float).
     */
    public static abstract class FloatProperty<T> extends Property {
        public FloatProperty(String name) {
            super(Float.class, name);
        }

        public abstract void setValue(T target, float value);

        public final void setBoxedValue(T target, Float value) {
            this.setValue(target, value);
        }

        @Override
        public void set(Object target, Object value) {
            this.setBoxedValue((T) target, (Float) value);
        }
    }

    /**
     * Scales alpha from 0..1 to 0..255 by truncation, so 0.5 becomes 127.
     */
    public static int withAlpha(int color, float alpha) {
        return withAlpha(color, (int) (alpha * 255.0F));
    }

    public static int withAlpha(int color, int alpha) {
        // Keeps the low 24 RGB bits and puts alpha in the top byte: color 0xFF112233 with alpha
        // 127 gives 0x7F112233.
        return color & 16777215 | alpha << 24;
    }


    private void loadAttributes(AttributeSet attrs) {
        // Reads optional overrides from the styleable: scrim color at index 3, scrim alpha at 2,
        // max scrim alpha at 0 and parallax ratio at 1. Missing entries keep the constructor
        // defaults, so this must run after they are set. The paint is then rebuilt with the
        // resulting color and alpha.
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.ParallaxScrimageView);
        if (a.hasValue(3)) {
            this.scrimColor = a.getColor(3, this.scrimColor);
        }

        if (a.hasValue(2)) {
            this.scrimAlpha = a.getFloat(2, this.scrimAlpha);
        }

        if (a.hasValue(0)) {
            this.maxScrimAlpha = a.getFloat(0, this.maxScrimAlpha);
        }

        if (a.hasValue(1)) {
            this.parallaxRatio = a.getFloat(1, this.parallaxRatio);
        }

        a.recycle();
        this.scrimPaint = new Paint();
        this.scrimPaint.setColor(withAlpha(this.scrimColor, this.scrimAlpha));
    }

    public ParallaxScrimageView(Context context) {
        super(context);
        this.scrimPaint = new Paint();
        // Defaults: a fully transparent scrim, a maximum scrim alpha of 1, and a parallax ratio of
        // -0.5.
        this.scrimAlpha = 0.0F;
        this.maxScrimAlpha = 1.0F;
        this.scrimColor = 0;
        this.parallaxRatio = -0.5F;
    }

    public ParallaxScrimageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrimPaint = new Paint();
        this.scrimAlpha = 0.0F;
        this.maxScrimAlpha = 1.0F;
        this.scrimColor = 0;
        this.parallaxRatio = -0.5F;
        this.loadAttributes(attrs);
    }

    public ParallaxScrimageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scrimPaint = new Paint();
        this.scrimAlpha = 0.0F;
        this.maxScrimAlpha = 1.0F;
        this.scrimColor = 0;
        this.parallaxRatio = -0.5F;
        this.loadAttributes(attrs);
    }

    public float getOffset() {
        return this.getTranslationY();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so the pinned state fits when it is merged.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (this.pinned) {
            mergeDrawableStates(drawableState, pinnedStateSet);
        }

        return drawableState;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Shifts the drawing down by scrimShift and extends the clip by the same amount. The image
        // and the scrim are both drawn in the shifted coordinates.
        if (this.scrimShift != 0) {
            canvas.save();
            canvas.translate(0.0F, (float) this.scrimShift);
            canvas.clipRect(0.0F, 0.0F, (float) canvas.getWidth(), (float) canvas.getHeight() + (float) this.scrimShift);
            super.onDraw(canvas);
            canvas.drawRect(0.0F, 0.0F, (float) canvas.getWidth(), (float) canvas.getHeight(), this.scrimPaint);
            canvas.restore();
        } else {
            super.onDraw(canvas);
            canvas.drawRect(0.0F, 0.0F, (float) canvas.getWidth(), (float) canvas.getHeight(), this.scrimPaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // The height is forced to three quarters of the width: a width of 400 gives exactly 300.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(size * 3 / 4, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // minTranslation is how far up the view may move before only its minimum height remains:
        // height 300 with minimum 100 gives -200. It is left unchanged when the height is not
        // above the minimum.
        if (h > this.getMinimumHeight()) {
            this.minTranslation = this.getMinimumHeight() - h;
        }

    }

    public void setImmediatePin(boolean pin) {
        this.immediatePin = pin;
    }

    public void setOffset(float offset) {
        // Clamps the offset to at least minTranslation. Example with height 300, minimum height
        // 100 and the defaults: offset -100 gives scrimShift (int)(-0.5 × -100) = 50 and alpha 100
        // / (300 - 150) ≈ 0.67. Offset -250 clamps to -200; its alpha of 200 / 150 is capped at
        // maxScrimAlpha 1, and the view becomes pinned.
        float newTranslation = Math.max((float) this.minTranslation, offset);
        if (newTranslation != this.getTranslationY()) {
            this.setTranslationY(newTranslation);
            this.scrimShift = (int) (this.parallaxRatio * newTranslation);
            float newAlpha = -newTranslation / ((float) this.getHeight() - (float) this.getMinimumHeight() * 1.5F);
            float maxAlpha = this.maxScrimAlpha;
            this.setScrimAlpha(Math.min(newAlpha * maxAlpha, maxAlpha));
            ViewCompat.postInvalidateOnAnimation((View) this);
        }

        // The pinned state is re-checked on every call, even when the translation did not change.
        this.setPinned(newTranslation == (float) this.minTranslation);
    }

    public void setPinned(boolean pinned) {
        // Only a real change refreshes the drawable state. With immediatePin set, entering the
        // pinned state skips drawable transition animations.
        if (this.pinned != pinned) {
            this.pinned = pinned;
            this.refreshDrawableState();
            if (pinned && this.immediatePin) {
                this.jumpDrawablesToCurrentState();
            }
        }

    }

    public void setScrimAlpha(float scrimAlpha) {
        // The paint color is rebuilt only when the alpha actually changes.
        if (this.scrimAlpha != scrimAlpha) {
            this.scrimAlpha = scrimAlpha;
            this.scrimPaint.setColor(withAlpha(this.scrimColor, this.scrimAlpha));
            ViewCompat.postInvalidateOnAnimation((View) this);
        }

    }

    public void setScrimColor(int scrimColor) {
        if (this.scrimColor != scrimColor) {
            this.scrimColor = scrimColor;
            ViewCompat.postInvalidateOnAnimation((View) this);
        }

    }

    static {
        pinnedStateSet = new int[]{R.attr.state_pinned};
    }

}
