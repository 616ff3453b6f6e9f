/*
 * Declares a single callback for turning off click handling on a view's children.
 */
package com.zaldetra.joiplayer.ui.widget;

public interface ChildrenClickable {
    void setChildrenClickable(boolean disClickChildren);
}
