/*
 * An image button that colours its image from a ColorStateList by the current drawable state,
 * using an SRC_IN colour filter. The list comes from a styled attribute or from setTint, and it is
 * applied again on every drawable state change.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.zaldetra.joiplayer.R;

@SuppressLint("AppCompatCustomView")
public class TintedImageButton extends ImageButton {

    private ColorStateList tint;

    /**
     * This constructor reads no attributes, so the button has no tint until setTint is called.
     */
    public TintedImageButton(Context context) {
        super(context);
    }

    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTint(context,attrs,0);
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTint(context,attrs,defStyleAttr);
    }

    private void applyTint(){
        if(tint==null)
            return;
        // A state with no matching colour falls back to transparent, and with SRC_IN that makes
        // the image invisible in that state.
        final int color = tint.getColorForState(getDrawableState(),Color.TRANSPARENT);
        setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    private void loadTint(Context context, AttributeSet attrs, int defStyleAttr){
        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TintedImage,defStyleAttr,0);
        setTintInternal(arr.getColorStateList(0));
        arr.recycle();
    }

    private void setTintInternal(ColorStateList tint) {
        this.tint = tint;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    public void setTint(ColorStateList tint){
        // Passing the same list again does nothing. Passing null returns early in applyTint, so
        // any colour filter already set stays.
        if(this.tint==tint)
            return;
        setTintInternal(tint);
        applyTint();
    }
}
