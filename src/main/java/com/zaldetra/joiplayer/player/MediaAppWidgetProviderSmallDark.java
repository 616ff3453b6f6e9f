/*
 * Configures the widget base with the small dark layout, the small album-art view, the light
 * button icons (dark is true) and the appwidgetupdate_small_dark command; getInstance lazily
 * creates one shared instance under a class lock.
 */
package com.zaldetra.joiplayer.player;

import com.zaldetra.joiplayer.R;

/**
 * The small dark widget.
 */
public class MediaAppWidgetProviderSmallDark extends MediaAppWidgetProviderBase {
    private static MediaAppWidgetProviderSmallDark instance;

    public MediaAppWidgetProviderSmallDark() {
        super(R.layout.appwidget_small_dark, R.id.iv_appwidget_small_album_art, true, "appwidgetupdate_small_dark");
    }

    public static synchronized MediaAppWidgetProviderSmallDark getInstance() {
        if (instance == null) {
            instance = new MediaAppWidgetProviderSmallDark();
        }
        return instance;
    }
}
