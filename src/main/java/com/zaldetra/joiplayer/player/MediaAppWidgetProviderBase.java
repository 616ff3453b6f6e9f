package com.zaldetra.joiplayer.player;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.util.BitmapPalette;

/**
 * The home-screen widgets: one layout each (large or small, light or dark) showing the current
 * track's art, title and artist with previous, play/pause and next buttons that send the service
 * commands. A new widget asks a running service for its content through the command broadcast
 * ("command" = the subclass's appwidgetupdate command), which the service answers with
 * performUpdate; afterwards the service pushes every metadata and play state change.
 */
abstract class MediaAppWidgetProviderBase extends AppWidgetProvider {
    private final int layout;
    private final int albumArtId;
    private final boolean dark;
    private final String command;

    MediaAppWidgetProviderBase(int layout, int albumArtId, boolean dark, String command) {
        this.layout = layout;
        this.albumArtId = albumArtId;
        this.dark = dark;
        this.command = command;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The empty look first, in case no service is running to answer.
        appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, null, false, null));
        Intent updateIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand");
        updateIntent.putExtra("command", command);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Called by the service for every change; only metadata and play state concern the widget, and
     * only while one of this kind is on the home screen.
     */
    public void notifyChange(AudioPlaybackService service, String what) {
        if (("com.zaldetra.joiplayer.metachagnged".equals(what) || "com.zaldetra.joiplayer.playstatechagnged".equals(what))
                && hasInstances(service)) {
            performUpdate(service, null);
        }
    }

    /**
     * Shows the service's current track on the given widgets, or on all of this kind when ids is
     * null.
     */
    public void performUpdate(AudioPlaybackService service, int[] appWidgetIds) {
        Track track = service.getCurrentTrack();
        Bitmap art = null;
        if (track != null) {
            BitmapPalette info = service.getAlbumArt(track.path, true);
            art = info == null ? null : info.getBitmap();
        }
        RemoteViews views = buildViews(service, track, service.isPlaying2(), art);
        AppWidgetManager manager = AppWidgetManager.getInstance(service);
        if (appWidgetIds == null) {
            appWidgetIds = manager.getAppWidgetIds(new ComponentName(service, getClass()));
        }
        manager.updateAppWidget(appWidgetIds, views);
    }

    private boolean hasInstances(Context context) {
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass()));
        return ids != null && ids.length > 0;
    }

    private RemoteViews buildViews(Context context, Track track, boolean playing, Bitmap art) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        if (track == null) {
            views.setTextViewText(R.id.title, context.getString(R.string.app_name));
            views.setTextViewText(R.id.artist, "");
        } else {
            views.setTextViewText(R.id.title, track.title);
            views.setTextViewText(R.id.artist, track.artist == null ? context.getString(R.string.unknown_artist) : track.artist);
        }
        if (art != null) {
            views.setImageViewBitmap(albumArtId, art);
        } else {
            views.setImageViewResource(albumArtId, R.drawable.appwidget_default_album_art);
        }
        views.setImageViewResource(R.id.control_play, playing ? R.drawable.ic_appwidget_playing : R.drawable.ic_appwidget_paused);
        views.setImageViewResource(R.id.control_prev, dark ? R.drawable.ic_appwidget_prev_light : R.drawable.ic_appwidget_prev);
        views.setImageViewResource(R.id.control_next, dark ? R.drawable.ic_appwidget_next_light : R.drawable.ic_appwidget_next);

        ComponentName serviceName = new ComponentName(context, AudioPlaybackService.class);
        views.setOnClickPendingIntent(R.id.control_prev, PendingIntent.getService(context, 0,
                new Intent("com.zaldetra.joiplayer.musicservicecommand.previous").setComponent(serviceName), 0));
        views.setOnClickPendingIntent(R.id.control_play, PendingIntent.getService(context, 0,
                new Intent("com.zaldetra.joiplayer.musicservicecommand.togglepause").setComponent(serviceName), 0));
        views.setOnClickPendingIntent(R.id.control_next, PendingIntent.getService(context, 0,
                new Intent("com.zaldetra.joiplayer.musicservicecommand.next").setComponent(serviceName), 0));
        views.setOnClickPendingIntent(R.id.album_appwidget, PendingIntent.getActivity(context, 0,
                new Intent(context, PlayerActivity.class), 0));
        return views;
    }
}
