/*
 * Long-press callback, where returning true marks the event as consumed.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.view.View;

public interface OnItemLongClickListener {
    boolean onItemLongClick(View view, int position);
}
