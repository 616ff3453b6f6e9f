package com.torbedor.we.x2c;

import android.content.Context;
import android.view.View;

/**
 * Creates the view tree of one layout in code. The generated X2C127_&lt;layout&gt; classes
 * implement it; X2C caches one per layout id and inflates the layout itself when it returns null.
 */
public interface IViewCreator {
    View createView(Context context);
}
