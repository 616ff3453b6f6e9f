/*
 * Configures the widget base with the large light layout, its album-art view, the dark button
 * icons and the appwidgetupdate command; getInstance lazily creates one shared instance.
 */
package com.zaldetra.joiplayer.player;

import com.zaldetra.joiplayer.R;

/**
 * The large light widget.
 */
public class MediaAppWidgetProvider extends MediaAppWidgetProviderBase {
    private static MediaAppWidgetProvider instance;

    public MediaAppWidgetProvider() {
        super(R.layout.appwidget_large_light, R.id.iv_appwidget_album_art, false, "appwidgetupdate");
    }

    public static synchronized MediaAppWidgetProvider getInstance() {
        if (instance == null) {
            instance = new MediaAppWidgetProvider();
        }
        return instance;
    }
}
