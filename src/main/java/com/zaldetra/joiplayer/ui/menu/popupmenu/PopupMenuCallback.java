package com.zaldetra.joiplayer.ui.menu.popupmenu;

/**
 * A host of an {@link OverflowMenu}, registered in its callback registry. The menu asks it which
 * items to show; a chosen item goes to the host's onOptionsItemSelected. The other hooks are
 * no-ops unless a host overrides them.
 */
public interface PopupMenuCallback {

    /**
     * Whether the long-press popup shows the item.
     */
    boolean onPopupItemSelected(int itemId);

    /**
     * Whether the title-bar overflow shows the item (layout and sort choices).
     */
    boolean isLayoutMenuItem(int itemId);

    /**
     * true hides the fast-scroll thumb and turns fast scrolling off; false turns it on again.
     */
    default void updateFastScroll(boolean immediate) {
    }

    default void setSelectionMode(boolean enable) {
    }

    default void refreshSongs2() {
    }

    default void onDetailVisibilityChanged(boolean isVisible) {
    }
}
