package com.torbedor.we.x2c;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/** A code-built creator for layout menu_item, as X2C generates one per layout. */
public class X2C127_menu_item implements IViewCreator {
    static final int TAG = 127;

    @Override
    public View createView(Context context) {
        FrameLayout view = new FrameLayout(context);
        view.setTag(TAG);
        return view;
    }
}
