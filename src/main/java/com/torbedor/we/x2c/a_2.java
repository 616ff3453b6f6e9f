package com.torbedor.we.x2c;

import android.content.Context;
import android.view.View;

/**
 * Creates the view tree of one layout in code. The generated X2C127_&lt;layout&gt; classes
 * implement it; b_2 caches one per layout id and inflates the layout itself when it returns null.
 */
public interface a_2 {
    View a(Context context);
}
