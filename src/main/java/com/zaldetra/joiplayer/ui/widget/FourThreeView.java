/*
 * Keeps a 4:3 shape by forcing the measured height to three quarters of the given width; for
 * example, 1080 wide gives 810 high.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class FourThreeView extends View {
    public FourThreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightSize=widthSize*3/4;


        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize,MeasureSpec.EXACTLY));
    }



    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
