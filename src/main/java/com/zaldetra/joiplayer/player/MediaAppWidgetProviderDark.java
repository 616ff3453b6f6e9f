/*
 * Configures the widget base with the large dark layout, its album-art view, the light button
 * icons (dark is true) and the appwidgetupdate_dark command; getInstance lazily creates one shared
 * instance.
 */
package com.zaldetra.joiplayer.player;

import com.zaldetra.joiplayer.R;

/**
 * The large dark widget.
 */
public class MediaAppWidgetProviderDark extends MediaAppWidgetProviderBase {
    private static MediaAppWidgetProviderDark instance;

    public MediaAppWidgetProviderDark() {
        super(R.layout.appwidget_large_dark, R.id.iv_appwidget_album_art, true, "appwidgetupdate_dark");
    }

    public static synchronized MediaAppWidgetProviderDark getInstance() {
        if (instance == null) {
            instance = new MediaAppWidgetProviderDark();
        }
        return instance;
    }
}
