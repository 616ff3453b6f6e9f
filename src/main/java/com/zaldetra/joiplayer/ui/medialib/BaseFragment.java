package com.zaldetra.joiplayer.ui.medialib;

import android.app.Fragment;
import android.os.Bundle;

import com.zaldetra.joiplayer.ui.menu.popupmenu.OverflowMenu;
import com.zaldetra.joiplayer.ui.menu.popupmenu.PopupMenuCallback;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.util.AppSettings;

/**
 * Base for media library pages. It owns the overflow popup menu and holds the theme and layout
 * flags that subclasses read.
 */
public abstract class BaseFragment extends Fragment implements PopupMenuCallback {

    private boolean darkTheme;
    private boolean paused;
    private boolean highContrast;
    private boolean tablet;

    private OverflowMenu popupMenuHelper;


    public void clearPaused() {
        paused = false;
    }


    public boolean isDarkTheme() {
        return darkTheme;
    }

    public boolean isTablet() {
        return tablet;
    }

    public boolean isHighContrast() {
        return highContrast;
    }

    public OverflowMenu getPopupMenuHelper() {
        return popupMenuHelper;
    }

    /**
     * Empty hook that subclasses may override.
     */
    public void onFirstLayout() {

    }

    /**
     * Apply window insets to views within this fragment.
     */
    public abstract void setWindowInsets(ContainerLayout.WindowInsets windowInsets);

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    /**
     * Returns true if this fragment handles the given popup menu item.
     */
    public abstract boolean onPopupItemSelected(int itemId);

    /**
     * Reload the content of this fragment.
     */
    public abstract void loadFolders();

    /**
     * Animate the fragment out.
     */
    public abstract void animateOut();

    public void setHighContrast(boolean highContrast) {
        this.highContrast = highContrast;
    }

    /**
     * Returns true if the menu item changes the layout type.
     */
    public abstract boolean isLayoutMenuItem(int itemId);

    /**
     * Returns whether the sub(songs/albums etc) fragment is being shown for this fragment.
     */
    public abstract boolean hasSongsPanel();

    /**
     * Refresh the songs of the subfragment.
     */
    public abstract void refreshSongs();

    /**
     * Hide the subfragment, if being shown.
     */
    public abstract void hideSongsPanel();

    /**
     * Clear (any selections on the) selections.
     *
     * (This may act on the subfragment, if being shown).
     */
    public abstract void clearSelection();

    /**
     * Show a view to indicate no content is found.
     */
    public abstract void showEmptyView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is built per create and dropped in onDestroy, so getPopupMenuHelper() returns
        // null outside that span.
        popupMenuHelper = new OverflowMenu(this);
        popupMenuHelper.getCallbackRegistry().register(this);

        // These reads replace any values given to the setters before onCreate, such as the dark
        // theme flag passed to a newInstance factory.
        highContrast = AppSettings.isCustomBg(getActivity());
        darkTheme = AppSettings.isNightModeEnabled(getActivity());
        tablet = AppSettings.isSlidingUpPanelUiStyle(getActivity());
        // The popup menu goes dark if either the night mode or the dark mode setting is on, not
        // only the stored theme flag.
        popupMenuHelper.setDarkMode(darkTheme || AppSettings.isDarkModeActive(getActivity()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister before dropping the reference, pairing the register call in onCreate.
        popupMenuHelper.getCallbackRegistry().unregister(this);
        popupMenuHelper = null;
    }

    public boolean isPaused(){
        return paused;
    }
}
