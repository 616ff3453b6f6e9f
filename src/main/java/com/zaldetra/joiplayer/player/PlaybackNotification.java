/*
 * Builds and posts the media-playback notification, id 443, for AudioPlaybackService.
 * showNotification picks its look by notificationMode: mode 0 on Lollipop and later gets a
 * platform MediaStyle notification with three actions, mode 1 gets buildCompactViews layouts
 * tinted from the album art, and every other case gets buildExpandedViews layouts. Each button
 * sends a musicservicecommand action (previous, togglepause, next or exit) to
 * AudioPlaybackService. While playing, the notification is posted through startForeground; when
 * paused, the service leaves the foreground but the notification stays, and cancel removes it.
 * getInstance keeps one instance for the most recent service.
 */
package com.zaldetra.joiplayer.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.session.MediaSession;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.ui.activity.PlayerActivity;
import com.zaldetra.joiplayer.util.BitmapUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.PaletteUtils;

public class PlaybackNotification {

    /**
     * Shared instance, replaced whenever getInstance is called with a different service.
     */
    private static PlaybackNotification instance;

    private Service service;
    private NotificationManager notificationManager;
    private PendingIntent contentIntent;
    /**
     * Status icon that buildCompactViews tints for the small-icon slot. It stays null if the
     * resource fails to decode.
     */
    private Bitmap statusIcon;

    private PlaybackNotification(Service service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent contentIntent = new Intent(service, PlayerActivity.class);
        // Tapping the notification opens PlayerActivity. This PendingIntent uses request code 0
        // and no flags, and isNotificationShowing probes for exactly that combination before
        // Marshmallow.
        this.contentIntent = PendingIntent.getActivity(service, 0, contentIntent, 0);
        try {
            statusIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.ic_notification_status_icon);
        } catch (Exception ignored) {
        }
    }

    public static PlaybackNotification getInstance(Service service) {
        // The cached instance is reused only when it was made for the same service object. Any
        // other service gets a new instance that replaces the old one.
        if (instance != null && instance.service == service) {
            return instance;
        }
        instance = new PlaybackNotification(service);
        return instance;
    }

    /**
     * Builds the mode-1 layout, collapsed or expanded according to compact. The dominant Palette
     * swatch of albumArt sets the background and foreground tint, and its text color is applied to
     * the texts, arrow, small icon and all three buttons so they stay readable on the art's color.
     */
    private RemoteViews buildCompactViews(boolean compact, boolean playing, String title, String subtitle, Bitmap albumArt) {
        RemoteViews remoteViews = new RemoteViews(service.getPackageName(),
                compact ? R.layout.layout_notification_collapsed : R.layout.layout_notification_expanded);

        // Texts.
        remoteViews.setTextViewText(R.id.appName, service.getString(R.string.app_name));
        remoteViews.setTextViewText(R.id.title, title);
        remoteViews.setTextViewText(R.id.subtitle, subtitle);
        remoteViews.setViewVisibility(R.id.largeIcon, View.VISIBLE);
        remoteViews.setImageViewBitmap(R.id.largeIcon, albumArt);

        // Colors.
        android.support.v7.graphics.Palette.Swatch swatch = PaletteUtils.getDominantSwatch(albumArt);
        int textColor = PaletteUtils.getSwatchColor(swatch);
        remoteViews.setInt(R.id.image, "setBackgroundColor", swatch.getRgb());
        remoteViews.setInt(R.id.foregroundImage, "setColorFilter", swatch.getRgb());
        remoteViews.setInt(R.id.arrow, "setColorFilter", textColor);
        remoteViews.setImageViewBitmap(R.id.smallIcon, BitmapUtils.tintBitmap(statusIcon, textColor));
        remoteViews.setTextColor(R.id.appName, textColor);
        remoteViews.setTextColor(R.id.title, textColor);
        remoteViews.setTextColor(R.id.subtitle, textColor);

        // Ripple.
        TypedArray typedArray = service.obtainStyledAttributes(new int[]{
                DisplayUtils.isLollipop() ? android.R.attr.selectableItemBackgroundBorderless
                        : android.R.attr.selectableItemBackground});
        // Resolves the theme's selectable-background attribute to a resource id, borderless on
        // Lollipop and later, or 0 when the theme lacks it. The TypedArray is recycled once the id
        // is read.
        int rippleResId = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        remoteViews.setInt(R.id.content, "setBackgroundResource", rippleResId);

        // Playback actions.
        ComponentName serviceName = new ComponentName(service, AudioPlaybackService.class);

        // All three buttons use request code 0, yet their PendingIntents stay separate because the
        // intents differ by action.
        Intent previousIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.previous").setComponent(serviceName);
        PendingIntent previousPendingIntent = PendingIntent.getService(this.service, 0, previousIntent, 0);
        remoteViews.setViewVisibility(R.id.first, View.VISIBLE);
        remoteViews.setImageViewBitmap(R.id.first, BitmapUtils.tintBitmap(BitmapUtils.drawableToBitmap(this.service,
                R.drawable.ic_skip_previous), textColor));
        remoteViews.setInt(R.id.first, "setBackgroundResource", rippleResId);
        remoteViews.setOnClickPendingIntent(R.id.first, previousPendingIntent);

        Intent playPauseIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.togglepause").setComponent(serviceName);
        PendingIntent playPausePendingIntent = PendingIntent.getService(this.service, 0, playPauseIntent, 0);
        remoteViews.setViewVisibility(R.id.second, View.VISIBLE);
        remoteViews.setImageViewBitmap(R.id.second, BitmapUtils.tintBitmap(BitmapUtils.drawableToBitmap(this.service,
                playing ? R.drawable.ic_pause : R.drawable.ic_play), textColor));
        remoteViews.setInt(R.id.second, "setBackgroundResource", rippleResId);
        remoteViews.setOnClickPendingIntent(R.id.second, playPausePendingIntent);

        Intent nextIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.next").setComponent(serviceName);
        PendingIntent nextPendingIntent = PendingIntent.getService(this.service, 0, nextIntent, 0);
        remoteViews.setViewVisibility(R.id.third, View.VISIBLE);
        remoteViews.setImageViewBitmap(R.id.third, BitmapUtils.tintBitmap(BitmapUtils.drawableToBitmap(this.service,
                R.drawable.ic_skip_next), textColor));
        remoteViews.setInt(R.id.third, "setBackgroundResource", rippleResId);
        remoteViews.setOnClickPendingIntent(R.id.third, nextPendingIntent);

        return remoteViews;
    }

    private RemoteViews buildExpandedViews(boolean isCollapsed, boolean isPlaying, boolean isLightTheme, String title, String artistName, String albumName, Bitmap albumArt) {
        RemoteViews views = new RemoteViews(service.getPackageName(), isCollapsed ? R.layout.notification : R.layout.notification_expanded);
        // Flips the text color by platform. On Lollipop and later a light theme gives white, and
        // before Lollipop it gives black; for example, isLightTheme true on API 23 gives
        // Color.WHITE. Only the track name takes this color.
        int targetColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                isLightTheme ? Color.WHITE : Color.BLACK
                :
                isLightTheme ? Color.BLACK : Color.WHITE;
        views.setTextColor(R.id.trackname, targetColor);
        // Without album art, the bundled default image is shown.
        if (albumArt != null) {
            views.setImageViewBitmap(R.id.iv_albumart_notif, albumArt);
        } else {
            views.setImageViewResource(R.id.iv_albumart_notif, R.drawable.default_album_art);
        }

        ComponentName serviceName = new ComponentName(service, AudioPlaybackService.class);
        attachControlIntents(serviceName, views, isPlaying);
        // Only the expanded layout gets a previous button. Play, next and close are wired for both
        // layouts by attachControlIntents.
        if (!isCollapsed) {
            Intent prevIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.previous").setComponent(serviceName);
            PendingIntent prevPending = PendingIntent.getService(service, 0, prevIntent, 0);
            views.setOnClickPendingIntent(R.id.btn_notification_prev, prevPending);
        }

        views.setImageViewResource(R.id.btn_notification_play,
                isPlaying ? R.drawable.ic_notification_player_playing : R.drawable.ic_notification_player_pause);

        // title
        views.setTextViewText(R.id.trackname, title);

        String artist = artistName;
        // MediaStore reports unknown tags as the literal <unknown>, so both that value and null
        // become the localized unknown strings.
        if (artist == null || artist.equals("<unknown>")) {
            artist = service.getString(R.string.unknown_artist);
        }

        String album = albumName;
        if (album == null || album.equals("<unknown>")) {
            album = service.getString(R.string.unknown_album);
        }
        // Artist and album share one text view, on two lines.
        views.setTextViewText(R.id.artistalbum, artist + "\n" + album);
        return views;
    }

    private void attachControlIntents(ComponentName serviceName, RemoteViews rv, boolean isPlaying) {
        // Wires the play, next and close buttons found in both custom layouts, and close sends the
        // exit command.
        Intent toggleIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.togglepause");
        toggleIntent.setComponent(serviceName);
        PendingIntent togglePending = PendingIntent.getService(service, 0,
                toggleIntent, 0);
        rv.setOnClickPendingIntent(R.id.btn_notification_play, togglePending);


        Intent nextIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.next");
        nextIntent.setComponent(serviceName);
        PendingIntent nextPending = PendingIntent.getService(service, 0,
                nextIntent, 0);
        rv.setOnClickPendingIntent(R.id.btn_notification_next, nextPending);

        Intent closeIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.exit");
        closeIntent.setComponent(serviceName);
        PendingIntent closePending = PendingIntent.getService(service, 0,
                closeIntent, 0);
        rv.setOnClickPendingIntent(R.id.btn_notification_close, closePending);
    }

    public synchronized void cancel() {
        // Takes the service out of the foreground and removes its notification. It then also
        // cancels id 443, which covers a notification posted with notify while paused.
        service.stopForeground(true);
        notificationManager.cancel(443);
    }

    public void showNotification(MediaSession session, int notificationMode, boolean isPlaying, boolean isLightTheme, String trackName, String artistName, String albumName, Bitmap albumArt, int notificationColor) {
        // The whole body locks this instance, the same lock cancel uses, so a cancel cannot
        // interleave with building and posting.
        synchronized (this) {
            ComponentName serviceName = new ComponentName(service, AudioPlaybackService.class);
            Intent closeIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.exit").setComponent(serviceName);
            // Swiping the notification away sends the exit command. The notification is ongoing,
            // and so not swipeable, only while playing.
            Notification.Builder builder = new Notification.Builder(service)
                    .setSmallIcon(R.drawable.ic_notification_status_icon)
                    .setContentTitle(trackName)
                    .setContentText(artistName)
                    .setDeleteIntent(PendingIntent.getService(service, 0, closeIntent, 0))
                    .setOngoing(isPlaying)
                    .setShowWhen(false)
                    .setContentIntent(contentIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            }
            // Oreo and later require a channel. Creating the music channel on every call does not
            // add a second channel with the same id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("music", "Music", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                builder.setChannelId(notificationChannel.getId());
            }
            Notification notification;
            // Mode 0 uses the platform MediaStyle only on Lollipop and later; earlier versions
            // fall through to the buildExpandedViews layouts.
            if (notificationMode == 0 && DisplayUtils.isLollipop()) {
                Intent prevIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.previous").setComponent(serviceName);
                PendingIntent prevPending = PendingIntent.getService(this.service, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification.Action prevAction = new Notification.Action.Builder(R.drawable.ic_skip_previous, "PERV", prevPending).build();
                Intent toggleIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.togglepause").setComponent(serviceName);
                PendingIntent togglePending = PendingIntent.getService(this.service, 0, toggleIntent, 0);
                Notification.Action toggleAction = new Notification.Action.Builder(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play, "TOGG", togglePending).build();
                Intent nextIntent = new Intent("com.zaldetra.joiplayer.musicservicecommand.next").setComponent(serviceName);
                PendingIntent nextPending = PendingIntent.getService(this.service, 0, nextIntent, 0);
                Notification.Action nextAction = new Notification.Action.Builder(R.drawable.ic_skip_next, "NEXT", nextPending).build();

                // The session token links the notification to the media session. Compact indices
                // 0, 1 and 2 show previous, toggle and next, in the order they are added, in the
                // collapsed view.
                builder.setStyle(new Notification.MediaStyle().
                        setMediaSession(session.getSessionToken())
                        .setShowActionsInCompactView(0, 1, 2))
                        .setColor(notificationColor).setLargeIcon(albumArt)
                        .addAction(prevAction).addAction(toggleAction)
                        .addAction(nextAction);
                notification = builder.build();
            } else {
                RemoteViews collapsed;
                RemoteViews expanded;
                // Mode 1 gets the Palette-tinted layouts, and every other mode gets the
                // theme-colored ones.
                if (notificationMode == 1) {
                    collapsed = buildCompactViews(true, isPlaying, trackName, artistName, albumArt);
                    expanded = buildCompactViews(false, isPlaying, trackName, artistName, albumArt);
                } else {
                    collapsed = buildExpandedViews(true, isPlaying, isLightTheme, trackName, artistName, albumName, albumArt);
                    expanded = buildExpandedViews(false, isPlaying, isLightTheme, trackName, artistName, albumName, albumArt);
                }
                // Before Nougat the custom views are set on the built notification's contentView
                // and bigContentView fields. From Nougat on, the builder setters are used instead.
                if (!DisplayUtils.isNougat()) {
                    notification = builder.build();
                    notification.contentView = collapsed;
                    notification.bigContentView = expanded;
                } else {
                    builder.setCustomContentView(collapsed).setCustomBigContentView(expanded);
                    notification = builder.build();
                }
            }
            Log.d("notification", "isPlaying:" + isPlaying);
            // While playing, startForeground with id 443 posts or updates the notification and
            // keeps the service in the foreground. While paused, stopForeground(false) leaves the
            // notification in place, and notify with the same id then updates it as dismissible.
            if (isPlaying)
                service.startForeground(443, notification);
            else {
                service.stopForeground(false);
                notificationManager.notify(443, notification);
            }
        }
    }

    /**
     * From Marshmallow this counts any active notification of this app. Earlier versions probe for
     * the content intent's PlayerActivity PendingIntent, request code 0. FLAG_NO_CREATE makes the
     * call return null instead of creating one.
     */
    public boolean isNotificationShowing(Context context) {
        if (DisplayUtils.isMarshmallow()) {
            return notificationManager.getActiveNotifications().length > 0;
        } else {
            Intent intent = new Intent(context, PlayerActivity.class);
            PendingIntent pi = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_NO_CREATE);
            return pi != null;
        }
    }
}
