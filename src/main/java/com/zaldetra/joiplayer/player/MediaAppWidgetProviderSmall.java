/*
 * Configures the widget base with the small light layout, the small album-art view, the dark
 * button icons (dark is false) and the appwidgetupdate_small command; getInstance lazily creates
 * one shared instance.
 */
package com.zaldetra.joiplayer.player;

import com.zaldetra.joiplayer.R;

/**
 * The small light widget.
 */
public class MediaAppWidgetProviderSmall extends MediaAppWidgetProviderBase {
    private static MediaAppWidgetProviderSmall instance;

    public MediaAppWidgetProviderSmall() {
        super(R.layout.appwidget_small_light, R.id.iv_appwidget_small_album_art, false, "appwidgetupdate_small");
    }

    public static synchronized MediaAppWidgetProviderSmall getInstance() {
        if (instance == null) {
            instance = new MediaAppWidgetProviderSmall();
        }
        return instance;
    }
}
