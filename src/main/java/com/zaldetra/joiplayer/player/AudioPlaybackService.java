/*
 * Keeps a playback queue and the current track, drives an AudioPlayer engine, and pushes each
 * state change out to the media session, the notification, four widget providers and the EventBus.
 * Requests arrive through PlaybackBinder, the command broadcast receiver, onStartCommand and media
 * session callbacks. Much of the work runs on the AsyncExecutor, a raw thread or the sleep Timer,
 * so queueTracks, queuePosition and tempTrack are shared across threads. play2, pause, next,
 * previous, loadTrack and getAlbumArt all lock the service instance. A non-null tempTrack takes
 * the place of the queue entry as the current track. The queue descriptor, current track and seek
 * position are saved so that loadQueue can restore them when the service is created again. A
 * delayed idle message stops the service once nothing is playing, no focus-loss pause is pending
 * and no client is bound.
 */
package com.zaldetra.joiplayer.player;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.lyrics.Lyrics;
import com.zaldetra.joiplayer.lyrics.LyricsDisplayer;
import com.zaldetra.joiplayer.lyrics.LyricsLoader;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.BitmapPalette;
import com.zaldetra.joiplayer.util.BitmapUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.NativeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * onCreate must run before anything else: it creates the engine, prefs, audio manager and media
 * session, and most methods below use these without null checks.
 */
public class AudioPlaybackService extends Service {
    /**
     * The last lyrics result from loadLyrics. It is null when nothing was found or loading failed,
     * and it is returned as-is by getLyrics.
     */
    private Lyrics lyrics;
    /**
     * The library singleton. It reads the queue and its tracks, persists queue descriptor and
     * order changes, and counts plays.
     */
    private LibraryManager queueRepository;
    private AudioManager audioManager;
    /**
     * The lock-screen remote control, registered with the media-button PendingIntent in onCreate
     * and unregistered in onDestroy.
     */
    private RemoteControlClient remoteControlClient;
    /**
     * Created only when DisplayUtils.isLollipop() holds, so on older platforms it stays null.
     * getMediaSession hands that null to the notifier.
     */
    private MediaSession mediaSession;
    private PlaybackNotification notifier;
    /**
     * Built in onCreate with playbackHandler. That handler is the target for the numeric messages
     * handled below.
     */
    private AudioPlayer playerEngine;

    /**
     * Partial wake lock without reference counting. Message 2 and onDestroy each drop it with a
     * single release call.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Repeating sleep-timer task. It is non-null exactly while a sleep is scheduled, which is all
     * isSleepScheduled checks.
     */
    private TimerTask sleepTask;
    private boolean stopAfterTrackWanted;// if to stop after playing current track
    /**
     * Set by the sleep task once the limit has passed with stopAfterTrackWanted on. The next track
     * end (message 7 or onTrackEnded) then stops in place instead of advancing, and clears it.
     */
    private boolean stopAfterTrack;
    /**
     * Sleep length in minutes. The task ticks once a minute and acts when sleepCounter first
     * exceeds this value.
     */
    private int sleepLimit;
    /**
     * Number of sleep-task ticks so far. The first tick runs as soon as the sleep is scheduled, so
     * the value is 1 right after scheduleSleep.
     */
    private int sleepCounter;

    /**
     * The autoPlay flag of the load in progress. isPlaying2 reports it while trackLoading is true.
     */
    private boolean loadingAutoPlay;
    /**
     * True from the moment loadTrack is called until engine.open returns on the executor. While it
     * is set, callers see the intended play state rather than the engine's half-loaded one.
     */
    private boolean trackLoading;
    /**
     * Keeps a second loadLyrics call from starting while one is still in flight. Both LyricsLoader
     * callbacks clear it.
     */
    private boolean lyricsLoading;
    /**
     * Set on a permanent focus loss that interrupted playback. A later focus gain resumes
     * playback, and while this is set the idle handler and onUnbind keep the service alive.
     */
    private boolean pausedByFocusLoss;
    /**
     * Set on a transient focus loss that interrupted playback. Focus gain resumes from silence and
     * fades in, and user pause and stop commands clear this flag together with pausedByFocusLoss.
     */
    private boolean pausedByTransientLoss;
    private boolean skipRequested = false;

    /**
     * True between onBind or onRebind and onUnbind. While true, the idle handler never stops the
     * service.
     */
    private boolean boundToClient = false;
    /**
     * Latest startId from onStartCommand. It is passed to stopSelf(int), which by the Service
     * contract stops the service only if no newer start has arrived since.
     */
    private int lastStartId = -1;
    /**
     * Created in onCreate, which runs on the main thread, so runnables posted to it run there.
     */
    private Handler uiHandler;

    /**
     * The queue's tracks. Code replaces the list wholesale (playQueue, replaceQueue, loadQueue).
     * Only updateTrack changes one entry in place. It is null until the first queue load
     * completes, and getQueueCopy and the binder treat that null as "not ready".
     */
    private List<Track> queueTracks;
    /**
     * Index into queueTracks, or -1 for no current entry. getCurrentTrack bounds-checks it, so a
     * stale index yields null instead of throwing.
     */
    private int queuePosition;
    /**
     * Queue descriptor holding queueAt and queueAtName. saveQueue persists it, and playQueue
     * compares it against the incoming one.
     */
    private Queue queue;
    /**
     * A track played outside the queue. While set, it is the current track and is never written to
     * prefs as curtrack or seekpos. playAt and playQueue clear it.
     */
    private Track tempTrack;
    /**
     * File path whose artwork is held in albumArtCache. Both slots always belong to this one path.
     */
    private String albumArtKey;

    /**
     * A single Timer thread that runs the sleep tasks. It is cancelled for good in onDestroy.
     */
    private final Timer timer = new Timer();
    /**
     * Only 0 or 1 are accepted (setShuffleMode). The value 1 makes nextIndex pick random entries
     * unless repeatMode is 2.
     */
    private int shuffleMode;
    /**
     * Accepts 0, 1 or 2. Traced through nextIndex: 0 stops at the last entry, 1 wraps to the
     * first, and 2 stays on the current entry.
     */
    private int repeatMode;
    /**
     * Two-slot artwork cache for albumArtKey. Slot 0 serves highQuality requests and slot 1 the
     * rest. Bitmaps are recycled when the key changes.
     */
    private BitmapPalette[] albumArtCache = new BitmapPalette[2];
    /**
     * Whether updateMediaMetadata attaches artwork. Read from settings in onCreate and changed
     * through setAlbumArtEnabled.
     */
    private boolean showAlbumArt;
    private boolean compactNotification;
    private int notificationTheme;

    /**
     * Each of the four widget provider singletons receives every notifyChange action string and
     * its own appwidgetupdate command.
     */
    private MediaAppWidgetProvider widgetProvider = MediaAppWidgetProvider.getInstance();
    private MediaAppWidgetProviderDark widgetProviderDark = MediaAppWidgetProviderDark.getInstance();
    private MediaAppWidgetProviderSmall widgetProviderSmall = MediaAppWidgetProviderSmall.getInstance();
    private MediaAppWidgetProviderSmallDark widgetProviderSmallDark = MediaAppWidgetProviderSmallDark.getInstance();
    /**
     * The "Music" preferences file. It stores shufflemode, repeatmode, curtrack, curtrack_offset
     * and seekpos, which loadQueue reads back at creation.
     */
    private SharedPreferences prefs;

    /**
     * Created while the service is constructed on the main thread, so engine messages, focus
     * changes and the volume ramps are all handled there, one at a time.
     */
    private Handler playbackHandler = new Handler() {
        // Current ramp level, shared by the duck steps (message 5) and the fade-in steps (message
        // 6). Each handler removes the other's pending message first so that the two ramps never
        // interleave.
        float volume = 1.0f;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Track finished. In repeatMode 2 the same track restarts from 0. Otherwise
                // next(false) applies the automatic-advance rules, which always autoplay the
                // chosen entry.
                case 1:
                    Log.d("AudioPlaybackService", "TRACK_ENDED");
                    if (repeatMode == 2) {
                        seekTo(0);
                        play2(true);
                    } else {
                        next(false);
                    }
                    break;
                // In the stop-after-track case, the current queue entry is reloaded paused from
                // its start. The paused state is then published and the 60-second idle countdown
                // begins. The play is still counted.
                case 7:
                    Log.d("AudioPlaybackService", "WENT_TO_NEXT");
                    if (stopAfterTrack) {
                        cancelSleep();
                        // The handed-over player is already playing the next track: stop it first.
                        pause(false);
                        loadTrackAt(getCurrentTrack().path, false, false);
                        notifyChange("com.zaldetra.joiplayer.playstatechagnged", true);
                        gotoIdleState();
                        queueRepository.incrementPlayCount(getCurrentTrack());
                        stopAfterTrack = false;
                    } else {
                        // The play count is taken before next(false) moves queuePosition, so the
                        // finished track is the one counted.
                        queueRepository.incrementPlayCount(getCurrentTrack());
                        next(false);
                    }
                    break;
                case 2:
                    // No acquire is done here; the lock only has to be let go when this message
                    // arrives.
                    wakeLock.release();
                    break;
                case 4:
                    // audio focus change, arg1 holds the focus change code
                    switch (msg.arg1) {
                        // Duck: any pending fade-in is dropped before the step-down starts.
                        // Otherwise the two ramps would fight over volume.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            playbackHandler.removeMessages(6);
                            playbackHandler.sendEmptyMessage(5);
                            break;
                        // The flag is set only if something was actually playing. A track the user
                        // had already paused is therefore not resumed when focus comes back.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            Log.v("AudioPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
                            if (isPlaying2()) {
                                pausedByTransientLoss = true;
                            }
                            pause(true);
                            break;
                        // A permanent loss overrides an earlier transient one, so the next gain
                        // takes the plain-resume branch instead of the fade-from-silence branch.
                        case AudioManager.AUDIOFOCUS_LOSS:
                            Log.v("AudioPlaybackService", "AudioFocus: received AUDIOFOCUS_LOSS");
                            if (isPlaying2()) {
                                pausedByFocusLoss = true;
                                pausedByTransientLoss = false;
                            }
                            pause(true);
                            break;
                        // After a transient loss, volume drops to 0 before play2. play2 itself
                        // queues message 6, so the sound climbs back in 0.01 steps from silence.
                        case AudioManager.AUDIOFOCUS_GAIN:
                            Log.v("AudioPlaybackService", "AudioFocus: received AUDIOFOCUS_GAIN");
                            if (!isPlaying2() && pausedByTransientLoss) {
                                Log.d("AudioPlaybackService", "play() mPausedByTransientLossOfFocus");
                                pausedByTransientLoss = false;
                                // Because the ramp starts at 0, it takes about 100 steps of 10 ms,
                                // roughly one second plus handler latency, to reach full volume.
                                volume = 0f;
                                playerEngine.setVolume(volume);
                                play2(true);
                            } else {
                                // Any other gain ends a duck: the volume fades back up.
                                if (pausedByFocusLoss) {
                                    pausedByFocusLoss = false;
                                    play2(true);
                                }
                                playbackHandler.removeMessages(5);
                                playbackHandler.sendEmptyMessage(6);
                            }
                            break;
                        default:
                            Log.e("AudioPlaybackService", "Unknown audio focus change code");
                    }
                    break;
                case 6:
                    // fade the volume back up
                    volume += 0.01f;
                    if (volume < 1.0f) {
                        playbackHandler.sendEmptyMessageDelayed(6, 10);
                        playerEngine.setVolume(volume);
                    } else {
                        volume = 1.0f;
                        playerEngine.setVolume(volume);
                    }
                    break;
                case 5:
                    // duck the volume
                    volume -= 0.05f;
                    if (volume > 0.2f) {
                        playbackHandler.sendEmptyMessageDelayed(5, 10);
                        playerEngine.setVolume(volume);
                    } else {
                        volume = 0.2f;
                        playerEngine.setVolume(volume);
                    }
                    break;
                // Shows the failure toast and pauses, publishing the paused state. Nothing
                // advances to another track here.
                case 8:
                    Toast.makeText(getApplicationContext(), R.string.failed_to_play, Toast.LENGTH_SHORT).show();
                    pause(true);
                    break;
                // Either skips ahead with a user-style next(true) or replays the entry at
                // queuePosition through playAt. playAt's own check avoids a reload when that entry
                // is already loaded.
                case 3:
                    if (skipRequested) {
                        next(true);
                    } else {
                        playAt(queuePosition, true);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Forwards the value to the engine's setResamplerCutoff. It does nothing until onCreate has
     * built the engine.
     */
    @SuppressWarnings("deprecation")
    private void setVolume(final float vol) {
        if (playerEngine != null) {
            playerEngine.setResamplerCutoff(vol);
        }
    }

    /**
     * Focus callbacks are forwarded as message 4 with the change code in arg1. This way they are
     * handled on playbackHandler's thread in order with the engine's messages.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            playbackHandler.obtainMessage(4, focusChange, 0).sendToTarget();
        }
    };
    /**
     * Fires after the delay set by whoever scheduled it. It stops the service only when nothing is
     * playing or loading with autoplay, no focus-loss pause is pending and no client is bound. The
     * queue descriptor is saved first.
     */
    private Handler idleHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // isPlaying2 counts a load started with autoPlay as playing, so a track that is still
            // opening does not let the service stop.
            if ((!isPlaying2() && !pausedByFocusLoss && !pausedByTransientLoss && !boundToClient)) {
                saveQueue();
                stopSelf(lastStartId);
            } else {
                Log.d("AudioPlaybackService", "mPausedByTransientLossOfFocus:" + pausedByTransientLoss);
            }
        }
    };
    private NativePlayer.PlaybackListener nativePlayerListener = new NativePlayer.PlaybackListener() {
        @Override
        public void onPrepared() {
        }

        @Override
        public void onError() {
            // Errors are acted on only while playback is (or is about to be) running. The toast is
            // posted to the main thread, and the skip follows one second later, also on uiHandler.
            if (isPlaying2()) {
                Log.e("AudioPlaybackService", "native player onError()");
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AudioPlaybackService.this, "PLAY ERROR", Toast.LENGTH_SHORT).show();
                    }
                });
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        next(false);
                        Log.d("AudioPlaybackService", "isPlaying():" + isPlaying2());
                    }
                }, 1000);
            }
        }

        @Override
        public void onTrackEnded() {
            Log.d("AudioPlaybackService", "native player onComplete()");
            // Mirrors message 7's stop-after-track handling: cancel the sleep, clear the flag,
            // reload the current entry paused, publish, and start the idle countdown.
            if (stopAfterTrack && getCurrentTrack() != null) {
                Log.d("AudioPlaybackService", "stop play");
                cancelSleep();
                stopAfterTrack = false;
                loadTrackAt(getCurrentTrack().path, false, false);
                notifyChange("com.zaldetra.joiplayer.playstatechagnged", true);
                gotoIdleState();
            } else {
                Log.d("AudioPlaybackService", "next track");
                next(false);
            }
        }
    };

    /**
     * Re-arms a single 60-second idle timer and leaves the foreground state; stopForeground(true)
     * also removes the notification. Whether the service then stops is decided by idleHandler's
     * conditions.
     */
    private void gotoIdleState() {
        Log.d("AudioPlaybackService", "gotoIdleState()");
        // Earlier pending idle messages are removed first, so only this latest timer counts.
        idleHandler.removeCallbacksAndMessages(null);
        Message msg = idleHandler.obtainMessage();
        idleHandler.sendMessageDelayed(msg, 60000);
        stopForeground(true);
    }

    /**
     * Only the engine's FFT thread is stopped here. The engine itself stays open.
     */
    private void releaseEngine() {
        playerEngine.stopFftThread();
    }

    /**
     * Releases the engine itself. onDestroy calls it, as does the binder's skipForward through the
     * executor.
     */
    private void stopEngine() {
        playerEngine.release();
    }

    /**
     * The lyric timeline restarts at the new position. Synced lyrics only run on if playback is
     * active. The new position is saved right away so that a restart resumes there.
     */
    private void seekTo(final int position) {
        Log.d("AudioPlaybackService", "seek() in audio service: " + position);
        playerEngine.seek(position);
        // isPlaying2 is passed so that a seek while paused positions the lyrics without starting
        // them.
        lyricsController.startAt(position, isPlaying2());
        saveSeekPosition();
    }

    /**
     * Only negative indexes and a missing queue are rejected up front. The rest of the work runs
     * on the executor.
     */
    private void playAt(final int position, final boolean needPlay) {
        Log.d("AudioPlaybackService", "playPosition(): " + position);
        if (position < 0 || queueTracks == null) {
            return;
        }

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("AudioPlaybackService", "playPosition()");
                // The entry is already current and no temp track overrides it, so nothing is
                // reloaded and the playback position is kept. Playback resumes only if asked.
                if (tempTrack == null && queuePosition == position) {
                    if (needPlay) {
                        play2(true);
                    }
                } else {
                    // tempTrack and queuePosition must be updated before loadTrackAt. loadTrack
                    // reads offset and duration from getCurrentTrack when its task runs.
                    tempTrack = null;
                    queuePosition = position;
                    pause(false);
                    loadTrackAt(queueTracks.get(position).path, true, needPlay);
                }
            }
        });
    }

    /**
     * Builds the session metadata from the current track. Position -1 clears the metadata
     * entirely, and a missing track leaves the old metadata untouched.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateMediaMetadata(Bitmap albumArt) {
        if (DisplayUtils.isLollipop()) {
            // This check comes before getCurrentTrack, so a temp track played while queuePosition
            // is -1 also clears the metadata.
            if (queuePosition == -1) {
                mediaSession.setMetadata(null);
                return;
            }

            Track track = getCurrentTrack();
            if (track == null)
                return;

            MediaMetadata.Builder builder = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, track.artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST, track.artist)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, track.album)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, track.title);

            // A null bitmap is stored explicitly, so artwork from a previous track or from before
            // album art was turned off does not linger.
            if (albumArt != null && showAlbumArt) {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumArt);
            } else {
                builder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, null);
            }

            // The track count is the queue size, even while a temp track is current.
            builder.putLong(MediaMetadata.METADATA_KEY_NUM_TRACKS, queueTracks.size());
            mediaSession.setMetadata(builder.build());
        }
    }

    /**
     * Replaces the queue and starts playing at position. Only negative positions are rejected
     * before the executor task runs.
     */
    private void playQueue(final Queue queue, final List<Track> newQueue, final int position) {
        Log.d("AudioPlaybackService", "playQueue() 00");
        if (position < 0) {
            return;
        }
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("AudioPlaybackService", "playQueue() 01");
                tempTrack = null;
                boolean needSaveQueue;
                // First estimate of needSaveQueue: it is true when there was no queue before or
                // when the descriptor's queueAt or queueAtName differs.
                if (AudioPlaybackService.this.queue == null || AudioPlaybackService.this.queue.queueAt != queue.queueAt ||
                        !equalsNullSafe(AudioPlaybackService.this.queue.queueAtName, queue.queueAtName)) {
                    needSaveQueue = true;
                } else {
                    needSaveQueue = false;
                }
                // When both lists exist, their contents override that estimate. containsAll
                // ignores order and counts, so [A,B] against [B,A] counts as the same queue and is
                // not saved again.
                if (queueTracks != null && newQueue != null) {
                    if (queueTracks.containsAll(newQueue) && newQueue.containsAll(queueTracks)) {
                        needSaveQueue = false;
                    } else {
                        needSaveQueue = true;
                    }
                }
                AudioPlaybackService.this.queue = queue;
                if (newQueue != null) {
                    // The caller's list is copied, so later changes the caller makes to it do not
                    // reach the live queue.
                    queueTracks = new ArrayList<>(newQueue);
                } else {
                    queueTracks = new ArrayList<>();
                }
                queuePosition = position;
                // The new track is loaded with notifications and autoplay before any saving, so
                // playback starts without waiting on the repository.
                loadTrackAt(queueTracks.get(queuePosition).path, true, true);
                if (needSaveQueue) {
                    saveQueue();
                }
                // For a queue whose queueAt is already 5, a changed track set also goes through
                // replaceQueue. That renumbers customOrder and stores the order.
                if (queue.queueAt == 5 && needSaveQueue) {
                    replaceQueue(queueTracks);
                    Log.d("AudioPlaybackService", "updateQueue()");
                }
                Log.d("AudioPlaybackService", "needSaveQueue()" + needSaveQueue);
            }
        });
    }

    /**
     * tempTrack is assigned at once, on the caller's thread. Passing null therefore simply clears
     * the temp track, and nothing else happens.
     */
    private void playTempTrack(final Track track) {
        tempTrack = track;
        // With an empty but loaded queue, the temp track is loaded right here, without a search
        // and without the executor.
        if (tempTrack != null && queueTracks != null && queueTracks.size() == 0) {
            pause(true);
            loadTrackAt(tempTrack.path, true, true);
            Log.d("AudioPlaybackService", "playTempTrack() empty queue");
        } else if (tempTrack != null && queueTracks != null) {
            // The queue is searched on the executor. A match needs both path and offset, because
            // queue entries that share a path differ by offset.
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    boolean containsTrack = false;
                    int trackIndex = 0;
                    for (int i = 0; i < queueTracks.size(); i++) {
                        Track curTrack = queueTracks.get(i);
                        // First match wins. playAt then clears tempTrack, so the track continues
                        // as an ordinary queue entry.
                        if (curTrack.path.equals(track.path) && curTrack.offset == track.offset) {
                            containsTrack = true;
                            trackIndex = i;
                            break;
                        }
                    }
                    String msg;
                    if (containsTrack) {
                        playAt(trackIndex, true);
                        msg = "playTempTrack() temp track in queue";
                    } else {
                        pause(true);
                        loadTrackAt(tempTrack.path, true, true);
                        msg = "playTempTrack() temp track not in queue";
                    }
                    Log.d("AudioPlaybackService", msg);
                }
            });
        }
    }

    /**
     * Forwards the path to the engine's setDecodingMode when an engine exists.
     */
    private void setAudioSource(String file) {
        if (playerEngine != null) {
            playerEngine.setDecodingMode(file);
        }
    }

    /**
     * seekPos is the start offset handed to engine.open. loadQueue uses it to resume at the saved
     * position, and every other caller passes 0 through loadTrackAt.
     */
    @SuppressWarnings("deprecation")
    private synchronized void loadTrack(final String path, final int seekPos, final boolean notify, final boolean autoPlay) {
        // These flags are set before the task is queued. isPlaying2 therefore reports the
        // requested state during the gap before open runs.
        trackLoading = true;
        loadingAutoPlay = autoPlay;
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Offset and duration come from getCurrentTrack at the moment the task runs, not
                // from path. Callers must make the loaded track current first.
                Track track = getCurrentTrack();
                int offset = 0;
                int duration = 0;
                if (track != null) {
                    offset = track.offset;
                    duration = track.duration;
                }
                // open receives autoPlay itself, so a paused load leaves the engine paused at
                // seekPos.
                playerEngine.open(path, offset, duration, seekPos, autoPlay);

                trackLoading = false;
                if (autoPlay) {
                    // Focus, the media-button and the noisy receivers are claimed only when the
                    // load starts playback; a paused load leaves them alone.
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
                    if (!noisyReceiverRegistered) {
                        registerReceiver(noisyReceiver, noisyFilter);
                        noisyReceiverRegistered = true;
                    }
                }
                // Lyrics are reloaded for whatever track is current once the engine has opened.
                loadLyrics();
            }
        });
        // Notifications are sent as a separate executor task. Widgets and listeners may hear about
        // the change before the engine has finished opening.
        if (notify) {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    notifyChange("com.zaldetra.joiplayer.metachagnged", false);
                    notifyChange("com.zaldetra.joiplayer.playstatechagnged", true);
                }
            });
        }
    }

    /**
     * Loads from the start of the track, with no seek offset.
     */
    private synchronized void loadTrackAt(final String filename, final boolean notify, final boolean autoPlay) {
        loadTrack(filename, 0, notify, autoPlay);
    }

    /**
     * Installs a reordered or edited list as the queue while trying to keep the current track
     * playing where it is.
     */
    private void replaceQueue(final List<Track> newQueue) {
        // An empty list is ignored entirely. The descriptor is not changed and the queue stays as
        // it was.
        if (newQueue.size() == 0) {
            return;
        }
        // The descriptor is switched to queueAt 5 with no name and persisted straight away, on the
        // caller's thread.
        if (queue.queueAt != 5) {
            queue.queueAt = 5;
            queue.queueAtName = null;
            queueRepository.updateQueue(queue);
        }
        // customOrder is written onto the passed Track objects themselves, and updateQueueOrder
        // persists that numbering.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Track currTrack = getCurrentTrack();
                if (currTrack != null) {
                    Log.d("AudioPlaybackService", "currTrack:" + currTrack.title);
                    int newPos = 0;
                    boolean foundPos = false;
                    int newSize = newQueue.size();

                    // The loop does not break because every entry's customOrder must be renumbered.
                    // If the current track appears more than once, the last match wins.
                    for (int i = 0; i < newSize; i++) {
                        Track track = newQueue.get(i);
                        track.customOrder = i;
                        if (currTrack.path.equals(track.path) && currTrack.offset == track.offset) {
                            Log.d("AudioPlaybackService", "newPos:" + i);
                            foundPos = true;
                            newPos = i;
                        }
                    }
                    // Current track not found: the old index is kept, clamped to the new size, and
                    // that entry is loaded in the current play state. Found at the same index:
                    // nothing moves. Found elsewhere: only the index changes and no reload
                    // happens.
                    if (!foundPos || getQueuePosition() == newPos) {
                        if (!foundPos) {
                            // Example: the old queue had 10 entries at position 7, and the new
                            // list has 5 entries without the current track. Position becomes 4,
                            // and newQueue entry 4 is loaded playing only if playback was running.
                            int pos = getQueuePosition();
                            if (pos < newSize) {
                                queuePosition = pos;
                            } else {
                                queuePosition = newSize - 1;
                            }
                            boolean needPlay = isPlaying2();
                            loadTrackAt(newQueue.get(queuePosition).path, true, needPlay);
                            Log.d("AudioPlaybackService", "not in queue new pos: " + queuePosition);
                        }
                    } else {
                        queuePosition = newPos;
                    }
                } else {
                    // With no current track at all, the position simply resets to the first entry.
                    queuePosition = 0;
                }
                // At this point queueTracks still holds the previous list, so saveCurrentTrack
                // resolves the new position against the old entries.
                saveCurrentTrack();
                queueTracks = new ArrayList<>(newQueue);
                notifyChange("com.zaldetra.joiplayer.queuechagnged", false);
                queueRepository.updateQueueOrder(newQueue);
            }
        });
    }

    /**
     * Loads the stored queue on a new thread. The repository answers through a callback, and that
     * callback decides between keeping the running track and restoring the saved one.
     */
    private void loadQueue(final boolean notify) {
        Log.d("AudioPlaybackService", "loadQueue() " + Thread.currentThread().getName());
        // A plain Thread is used, not the executor, so this load is not ordered with executor
        // tasks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d("AudioPlaybackService", "loadQueue() " + Thread.currentThread().getName());
                // Without a stored queue descriptor, the load stops here without notifying anyone.
                queue = queueRepository.getQueue();
                if (queue == null) {
                    Log.d("AudioPlaybackService", "queue null");
                    return;
                }
                Log.d("AudioPlaybackService", "queue at:" + queue.queueAt + " queue at name:" + queue.queueAtName);

                // The branch depends on whether a queue was already loaded. A reload keeps the
                // playing track. A first load restores the track and seek position saved in prefs.
                queueRepository.getQueueTracks(queue, new LibraryManager.ResultCallback<Track>() {

                    @Override
                    public void onResult(List<Track> tracks) {
                        Log.d("AudioPlaybackService", "tracks:" + (tracks == null ? "null" : tracks.hashCode()) + " mQueueTracks:" + (queueTracks == null ? "null" : queueTracks.hashCode()));

                        // Reload while running: the new list replaces the old one, and the current
                        // track is looked up in it by path only, without comparing offset.
                        if (tracks != null && queueTracks != null) {
                            Log.d("AudioPlaybackService", "oldQueue:" + queueTracks.hashCode() + " newQueue:" + tracks.hashCode());
                            Track currentTrack = getCurrentTrack();
                            queueTracks = tracks;
                            Log.d("AudioPlaybackService", currentTrack != null ? "current track:" + currentTrack.path : "current track is null");
                            boolean foundPos = false;
                            // An empty new list or no current track sets the position to -1, which
                            // getCurrentTrack reports as no track.
                            if (queueTracks.size() > 0 && currentTrack != null) {
                                for (int i = 0; i < queueTracks.size(); i++) {
                                    Track track = queueTracks.get(i);
                                    Log.d("AudioPlaybackService", "track path:" + track.path);
                                    if (track.path.equals(currentTrack.path)) {
                                        foundPos = true;
                                        queuePosition = i;
                                        break;
                                    }
                                }
                            } else {
                                queuePosition = -1;
                            }

                            // The playing track vanished and no temp track covers it, so playback
                            // pauses. The index is clamped to the new size, that entry is loaded
                            // paused, and the position is reset to 0.
                            if (!foundPos && tempTrack == null) {
                                if (isPlaying2()) {
                                    pause(false);
                                }
                                // Example: the position was 9 and the reloaded list has 4 entries,
                                // so the position becomes 3. An empty list gives -1, and loading
                                // is skipped.
                                if (queuePosition > queueTracks.size() - 1) {
                                    queuePosition = queueTracks.size() - 1;
                                }
                                if (queuePosition != -1) {
                                    loadTrackAt(getCurrentTrack().path, true, false);
                                }
                                seekTo(0);
                            }
                            saveCurrentTrack();
                        } else {
                            // First load with no tracks returned: nothing changes and no
                            // notifications go out.
                            if (tracks == null) {
                                return;
                            }
                            queueTracks = tracks;
                            // The saved track is matched on both path and offset, the same pair
                            // saveCurrentTrack writes. If nothing matches, queuePosition keeps its
                            // previous value.
                            String currTrackPath = prefs.getString("curtrack", null);
                            int currTrackOffset = prefs.getInt("curtrack_offset", 0);
                            if (currTrackPath != null) {
                                int size = queueTracks.size();
                                Log.d("AudioPlaybackService", "queue size:" + size);
                                for (int i = 0; i < size; i++) {
                                    Track track = queueTracks.get(i);
                                    if (track.path.equals(currTrackPath) && track.offset == currTrackOffset) {
                                        queuePosition = i;
                                        break;
                                    }
                                }
                            }
                            Log.d("AudioPlaybackService", "queue" + queue.queueAt + " list size:" + queueTracks.size() + "position:" + queuePosition);
                            Track currentTrack = getCurrentTrack();
                            if (currentTrack != null && tempTrack == null) {
                                // The saved seek position is capped at the track's duration.
                                // Example: seekpos 500000 with a duration of 240000 resumes at
                                // 240000. The track is loaded paused with no notifications.
                                int pos = prefs.getInt("seekpos", 0);
                                if (pos > currentTrack.duration) {
                                    pos = currentTrack.duration;
                                }
                                loadTrack(currentTrack.path, pos, false, false);
                                Log.d("AudioPlaybackService", "seek pos in pref:" + pos);
                            }
                        }
                        // Both reload paths end by announcing new metadata and a queue change. The
                        // queue change saves the descriptor, and only notify decides whether the
                        // notification is redrawn.
                        notifyChange("com.zaldetra.joiplayer.metachagnged", false);
                        notifyChange("com.zaldetra.joiplayer.queuechagnged", notify);
                    }
                });
            }
        }).start();
    }

    /**
     * Both null counts as equal, exactly one null as different, and otherwise String.equals
     * decides.
     */
    private boolean equalsNullSafe(String a, String b) {
        if (a == null && b != null) {
            return false;
        }
        if (a != null && b == null) {
            return false;
        }
        if (a != null && !a.equals(b)) {
            return false;
        }
        return true;
    }

    /**
     * Forwards the value to the engine's setOutputBitDepth when an engine exists.
     */
    private void setBufferSize(final int size) {
        if (playerEngine != null) {
            playerEngine.setOutputBitDepth(size);
        }
    }

    /**
     * Replaces any running sleep with a new one. stopAfterCurrentTrack decides whether reaching
     * the limit pauses at once or waits for the current track to end.
     */
    private void scheduleSleep(final int minute, boolean stopAfterCurrentTrack) {
        if (isSleepScheduled()) {
            sleepTask.cancel();
            sleepTask = null;
        }
        // Clearing this means that a stop-after-track already armed by an earlier sleep no longer
        // applies.
        stopAfterTrack = false;
        // 1 = 1 minute
        sleepLimit = minute;
        stopAfterTrackWanted = stopAfterCurrentTrack;
        sleepCounter = 0;
        sleepTask = createIdleTask();
        // The first tick runs immediately, and then one runs every minute. Example: minute 30
        // gives ticks at 0 through 30 minutes, and at the 30-minute tick the counter reaches 31,
        // exceeding the limit, so the sleep acts then.
        timer.schedule(sleepTask, 0, 60000);
    }

    /**
     * Runs on the Timer thread, so the pause and idle calls it makes happen off the main thread.
     */
    private TimerTask createIdleTask() {
        return new TimerTask() {
            @Override
            public void run() {
                // The limit check uses a strict greater-than, so a limit of 0 acts on the very
                // first, immediate tick.
                sleepCounter++;
                if (sleepCounter > sleepLimit) {
                    // In stop-after-track mode, the task keeps running and sets the flag again
                    // every minute. The track-end handlers stop it through cancelSleep.
                    if (stopAfterTrackWanted) {
                        stopAfterTrack = true;
                    } else {
                        // cancel() stops this task from repeating. sleepTask is cleared after the
                        // pause, so isSleepScheduled stays true until the pause has gone through.
                        cancel();
                        pause(true);
                        gotoIdleState();
                        sleepTask = null;
                    }
                }
            }
        };
    }

    /**
     * Refreshes tags for a file that may have changed, on the executor.
     */
    private void updateTrack(final String file) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A temp track with this path gets its tags re-read through NativeUtils and
                // replaces the old object. Its metadata is then re-announced.
                if (tempTrack != null && tempTrack.path.equals(file)) {
                    tempTrack = NativeUtils.getTrack(file);
                    notifyChange("com.zaldetra.joiplayer.metachagnged", true);
                } else {
                    Track oldTrack = getCurrentTrack();
                    Log.d("AudioPlaybackService", "current track in updateTrack:" + (oldTrack == null ? null : oldTrack.path));
                    // The file is rescanned in the library. The current track is logged before and
                    // after the rescan only for comparison; only oldTrack drives the decision.
                    Track newTrack = LibraryManager.getInstance(getApplicationContext()).rescanTrack(file);
                    Track currentTrack = getCurrentTrack();
                    Log.d("AudioPlaybackService", "current track in updateTrack 2:" + (currentTrack == null ? null : currentTrack.path));
                    if (oldTrack != null) {
                        // If title, artist and album are unchanged, the first queue entry with
                        // this path (offset not compared) is swapped for the fresh Track in place.
                        if (newTrack.title.equals(oldTrack.title) && newTrack.artist.equals(oldTrack.artist)
                                && newTrack.album.equals(oldTrack.album)) {
                            int index = -1;
                            for (int i = 0; i < queueTracks.size(); i++) {
                                Track track = queueTracks.get(i);
                                if (file.equals(track.path)) {
                                    index = i;
                                    break;
                                }
                            }
                            if (index != -1) {
                                queueTracks.set(index, newTrack);
                                notifyChange("com.zaldetra.joiplayer.metachagnged", true);
                            }
                        } else {
                            Log.d("AudioPlaybackService", "title or artist or album has changed, reload queue");
                            // If any of the three changed, the whole queue is reloaded. The
                            // current play state picks the notify flag, so the notification is
                            // redrawn only while playing.
                            boolean needPlay = isPlaying2();
                            loadQueue(needPlay);
                            saveCurrentTrack();
                        }
                    }
                }
            }
        });
    }

    /**
     * Handles one of three action strings: play state, metadata or queue. It does that action's
     * own work and then notifies the notification, widgets and EventBus subscribers.
     */
    private void notifyChange(String what, boolean updateNotification) {
        Log.d("AudioPlaybackService", "notifyChange: " + what + " updateNotification:" + updateNotification);
        MessageEvent e = null;
        // Play state: the session state is refreshed and the seek position saved. Event 70 is then
        // posted.
        if ("com.zaldetra.joiplayer.playstatechagnged".equals(what)) {
            updatePlaybackState();
            saveSeekPosition();
            e = new MessageEvent(70);
        } else if ("com.zaldetra.joiplayer.metachagnged".equals(what)) {
            // Metadata: the current track is saved at once. Artwork lookup and session metadata
            // follow on the executor, and event 71 is posted.
            saveCurrentTrack();
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    Track track = getCurrentTrack();

                    if (track == null) {
                        return;
                    }
                    BitmapPalette info = getAlbumArt(track.path, true);

                    updateMediaMetadata(info == null ? null : info.getBitmap());
                }
            });
            e = new MessageEvent(71);
        } else if ("com.zaldetra.joiplayer.queuechagnged".equals(what)) {
            // Queue: the descriptor is saved and event 72 is posted. Any other action string
            // reaches only the widgets.
            saveQueue();
            e = new MessageEvent(72);
        }

        if (updateNotification) {
            updateNotification();
        }

        // Every provider receives the raw action string, whatever it is.
        widgetProvider.notifyChange(this, what);
        widgetProviderDark.notifyChange(this, what);
        widgetProviderSmall.notifyChange(this, what);
        widgetProviderSmallDark.notifyChange(this, what);

        if (e != null) {
            // EventBus keeps one sticky event per event class. A later MessageEvent of any type
            // therefore replaces the one a late subscriber would have received.
            EventBus.getDefault().postSticky(e);
        }
    }

    /**
     * While a load is pending, this returns the autoplay flag that load was started with. After
     * that it asks the engine.
     */
    protected boolean isPlaying2() {
        if (trackLoading) {
            return loadingAutoPlay;
        }
        return playerEngine.isPlaying();
    }

    /**
     * Resumes the engine. It claims focus and the media-button and noisy receivers again each
     * time, and fades the volume in from its current level.
     */
    @SuppressWarnings("deprecation")
    private void play2(boolean updateMediaState) {
        synchronized (this) {
            // Focus is requested on every play. The result is not checked, so playback starts even
            // if the request was refused.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            audioManager.registerMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
            // The flag makes sure the noisy receiver is registered only once. onDestroy reads the
            // same flag to decide whether to unregister.
            if (!noisyReceiverRegistered) {
                registerReceiver(noisyReceiver, noisyFilter);
                noisyReceiverRegistered = true;
            }

            Log.d("AudioPlaybackService", "play");

            // The engine starts before the fade-in is queued. A ducked 0.2 volume then climbs to
            // 1.0 over about 80 steps of 10 ms.
            playerEngine.play();
            playbackHandler.removeMessages(5);
            playbackHandler.sendEmptyMessage(6);

            if (updateMediaState) {
                notifyChange("com.zaldetra.joiplayer.playstatechagnged", true);
            }
            // Lyrics are realigned to wherever the engine actually is after resuming.
            lyricsController.seek(getSeekPosition());
        }
    }

    /**
     * Forwards the value to the engine's setResampler when an engine exists.
     */
    private void setVolumeBoost(int size) {
        if (playerEngine != null) {
            playerEngine.setResampler(size);
        }
    }

    /**
     * Pauses the engine and the lyric timeline. Focus and the media-button and noisy receivers
     * stay claimed.
     */
    private void pause(boolean updateMediaState) {
        synchronized (this) {
            Log.d("AudioPlaybackService", "pause");
            // The engine pauses before the state is published, so updatePlaybackState reads the
            // paused state.
            playerEngine.pause();
            if (updateMediaState) {
                notifyChange("com.zaldetra.joiplayer.playstatechagnged", true);
            }
            // The lyric timer stops so that no line events are posted while paused.
            lyricsController.stop();
        }
    }

    /**
     * Forwards the value to the engine's setResamplerDither when an engine exists.
     */
    private void setBalance(int value) {
        if (playerEngine != null) {
            playerEngine.setResamplerDither(value);
        }
    }

    /**
     * needPlay true means a user skip, which wraps around at the end. False means an automatic
     * advance after a track ends, which follows repeat mode and always autoplays the next entry.
     */
    private void next(boolean needPlay) {
        long startTime = System.currentTimeMillis();

        synchronized (this) {
            Log.d("AudioPlaybackService", "next");
            if (queuePosition == -1) {
                return;
            }
            if (queueTracks == null || queueTracks.size() == 0) {
                return;
            }
            if (getCurrentTrack() == null) {
                return;
            }
            // With a temp track, the temp track itself is reloaded. An automatic advance with
            // repeat and shuffle both off loads it paused, which ends playback.
            if (tempTrack != null) {
                boolean playing = isPlaying2();
                // Example: the temp track ends (needPlay false) with repeat 0 and shuffle 0, so it
                // is reloaded paused. A user skip keeps whatever play state it had.
                if (repeatMode == 0 && shuffleMode == 0 && playing && !needPlay) {
                    playing = false;
                }
                pause(false);

                loadTrackAt(tempTrack.path, true, playing);
                return;
            } else {
                boolean playing = isPlaying2();
                // The play state is read before anything is paused. After pause(false) it would
                // always be false.
                int newPos = nextIndex(needPlay);
                // -1 happens only at the last entry in repeat mode 0 without a forced skip. The
                // current entry is reloaded paused from its start, and the stop is published.
                if (newPos == -1) {
                    pause(false);

                    loadTrackAt(getCurrentTrack().path, false, false);
                    notifyChange("com.zaldetra.joiplayer.playstatechagnged", true);
                    return;
                }
                queuePosition = newPos;
                pause(false);

                Log.d("AudioPlaybackService", "mlist: " + queueTracks.size() + " needPlay:" + (playing || !needPlay));
                // playing || !needPlay: an automatic advance always autoplays, and a user skip
                // keeps the previous state. Example: paused, user presses next, and the next entry
                // loads paused.
                loadTrackAt(queueTracks.get(newPos).path, true, playing || !needPlay);
                Log.d("AudioPlaybackService", "mlist: " + queueTracks.size() + " needPlay:" + (playing || !needPlay));
            }
        }
        long endTime = System.currentTimeMillis();
        Log.d("AudioPlaybackService", "next take: " + (endTime - startTime) + " ms");
    }

    /**
     * Values other than 0 and 1 are ignored without error. Accepted values are persisted at once,
     * so onCreate restores them.
     */
    private void setShuffleMode(final int shuffleMode) {
        if (shuffleMode == 1 || shuffleMode == 0) {
            this.shuffleMode = shuffleMode;
            prefs.edit().putInt("shufflemode", this.shuffleMode).apply();
        }
    }

    /**
     * Forwards the flag to the engine's setVisualizationEnabled when an engine exists.
     */
    @SuppressWarnings("deprecation")
    private void setMute(final boolean enable) {
        if (playerEngine != null) {
            playerEngine.setVisualizationEnabled(enable);
        }
    }

    /**
     * Chooses the index next() should load, or -1 for "stop here". queueTracks must be non-null on
     * entry.
     */
    private int nextIndex(boolean force) {
        int newpos;
        // Shuffle applies unless repeatMode is 2. Every call draws a fresh random index, so two
        // calls need not agree.
        if (shuffleMode == 1 && repeatMode != 2) {
            if (queueTracks.size() == 1) {
                newpos = 0;
            } else {
                // The loop redraws until the pick differs from the current index. With at least
                // two entries it ends almost at once; a single entry is handled above.
                while (true) {
                    newpos = (int) (Math.random() * queueTracks.size());
                    if (newpos != queuePosition) {
                        break;
                    }
                }
            }
        } else {
            // A forced (user) skip wraps from the last entry to the first, whatever the repeat
            // mode. Example: 5 entries at position 4 gives 0.
            if (force) {
                if (queuePosition == queueTracks.size() - 1) {
                    newpos = 0;
                } else {
                    newpos = queuePosition + 1;
                }
            } else {
                // Without force, on the last of 5 entries (position 4): mode 2 stays at 4, mode 1
                // wraps to 0, and mode 0 returns -1. Any other mode value also returns -1.
                if (repeatMode == 2) {
                    newpos = queuePosition;
                } else if (repeatMode == 1) {
                    if (queuePosition == queueTracks.size() - 1) {
                        newpos = 0;
                    } else {
                        newpos = queuePosition + 1;
                    }
                } else if (repeatMode == 0) {
                    if (queuePosition == queueTracks.size() - 1) {
                        return -1;
                    } else {
                        newpos = queuePosition + 1;
                    }
                } else {
                    return -1;
                }
            }
        }
        return newpos;
    }

    /**
     * Only 0, 1 and 2 are stored and persisted. Other values leave the mode unchanged.
     */
    private void setRepeatMode(final int repeatMode) {
        if ((repeatMode == 0 || repeatMode == 2) || repeatMode == 1) {
            this.repeatMode = repeatMode;
            prefs.edit().putInt("repeatmode", this.repeatMode).apply();
        }
    }

    /**
     * Reloads the stored queue without redrawing the notification for the queue change. It runs at
     * creation, when a scan finishes (event 52), and through the binder.
     */
    private void reloadQueue() {
        loadQueue(false);
    }

    /**
     * The notification is rebuilt only when the theme actually changes.
     */
    private void setNotificationTheme(final int theme) {
        if (notificationTheme != theme) {
            notificationTheme = theme;
            updateNotification();
        }
    }

    /**
     * The flag is updated first. When enabling finds no track or no artwork, it returns without
     * pushing metadata, and the art appears on the next metadata change.
     */
    private void setAlbumArtEnabled(final boolean show) {
        if (showAlbumArt != show) {
            showAlbumArt = show;
            Bitmap bitmap = null;
            // Disabling always pushes null artwork. updateMediaMetadata would drop it anyway,
            // because showAlbumArt is now false.
            if (show) {
                Track track = getCurrentTrack();
                if (track == null)
                    return;

                BitmapPalette info = getAlbumArt(track.path, true);
                if (info == null) {
                    return;
                }
                bitmap = info.getBitmap();
            }
            updateMediaMetadata(bitmap);
        }
    }

    /**
     * Persists the queue descriptor on the executor. Nothing is saved before a queue is loaded.
     * Track order is stored separately by replaceQueue.
     */
    private void saveQueue() {
        if (queue == null) {
            return;
        }

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Log.d("AudioPlaybackService", "save queue");
                queueRepository.updateQueue(queue);
            }
        });
    }

    /**
     * The notification is rebuilt only when the setting actually changes.
     */
    private void setCompactNotification(final boolean compact) {
        if (compactNotification != compact) {
            compactNotification = compact;
            updateNotification();
        }
    }

    /**
     * Stops the repeating sleep task if there is one. stopAfterTrack keeps its current value; the
     * track-end handlers clear it themselves.
     */
    private void cancelSleep() {
        if (isSleepScheduled()) {
            sleepTask.cancel();
            sleepTask = null;
        }

    }

    private boolean isSleepScheduled() {
        return sleepTask != null;
    }

    /**
     * Returns -1 when no sleep is scheduled. Example: just after scheduleSleep(30, …), the
     * immediate tick has made the counter 1, so 29 is returned.
     */
    private int getSleepRemaining() {
        if (sleepTask == null) {
            return -1;
        }
        return sleepLimit - sleepCounter;
    }

    /**
     * Temp tracks are never saved, so the restored curtrack always names a queue entry. Path and
     * offset are saved together because loadQueue matches on both.
     */
    private void saveCurrentTrack() {
        if (tempTrack != null || getCurrentTrack() == null) {
            Log.d("AudioPlaybackService", "save cur track return");
            return;
        }

        Log.d("AudioPlaybackService", "save cur track:" + getCurrentTrack().path);
        prefs.edit().putString("curtrack", getCurrentTrack().path).putInt("curtrack_offset", getCurrentTrack().offset).apply();
        saveSeekPosition();
    }

    /**
     * Skipped for temp tracks, so the stored seekpos always belongs to the stored curtrack.
     */
    private void saveSeekPosition() {
        if (tempTrack != null) {
            return;
        }

        int pos = getSeekPosition();
        Log.d("AudioPlaybackService", "seek pos to save:" + pos);
        prefs.edit().putInt("seekpos", pos).apply();
    }

    /**
     * On Lollipop and newer, creates the media session. Button events go to
     * MediaButtonIntentReceiver.handleIntent, and transport controls go to the service's own play,
     * pause, seek and skip methods.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupMediaSession() {
        if (DisplayUtils.isLollipop()) {
            ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonIntentReceiver.class);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.setComponent(mediaButtonReceiver);
            // The PendingIntent targets MediaButtonIntentReceiver explicitly, so buttons still
            // reach the app through setMediaButtonReceiver when the service is not running.
            PendingIntent mbrIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);

            mediaSession = new MediaSession(this, "joiplayer");
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    Log.d("AudioPlaybackService", "mediabutton:" + mediaButtonEvent.getAction());
                    // Raw button intents go through the same static handler the broadcast receiver
                    // uses, so both paths act alike.
                    return MediaButtonIntentReceiver.handleIntent(AudioPlaybackService.this, mediaButtonEvent);
                }

                @Override
                public void onPause() {
                    Log.d("AudioPlaybackService", "pause in media session callback");
                    pause(true);
                }

                @Override
                public void onPlay() {
                    play2(true);
                    Log.d("AudioPlaybackService", "mediasession: onPlay()");
                }

                @Override
                public void onSeekTo(long pos) {
                    AudioPlaybackService.this.seekTo((int) pos);
                }

                @Override
                public void onSkipToNext() {
                    next(true);
                }

                @Override
                public void onSkipToPrevious() {
                    previous();
                }

                // Stop pauses and removes the notification but leaves the session active. The
                // track and its position stay loaded.
                @Override
                public void onStop() {
                    pause(true);
                    notifier.cancel();
                    Log.d("AudioPlaybackService", "mediasession: onStop()");
                }
            });

            // The handling flags and activation come after the callback is set, so no event
            // arrives without a handler.
            mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setMediaButtonReceiver(mbrIntent);
            mediaSession.setActive(true);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private MediaSession getMediaSession() {
        return mediaSession;
    }

    /**
     * Publishes only playing or paused with a fixed set of actions. The position is always
     * reported as 0 at speed 1.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updatePlaybackState() {
        if (DisplayUtils.isLollipop()) {
            // isPlaying2 is read here, so a pending autoplay load already reports as playing.
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY
                            | PlaybackState.ACTION_PAUSE
                            | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT
                            | PlaybackState.ACTION_SKIP_TO_PREVIOUS
                            | PlaybackState.ACTION_SEEK_TO
                            | PlaybackState.ACTION_STOP).setState(isPlaying2() ? PlaybackState.STATE_PLAYING
                            : PlaybackState.STATE_PAUSED, 0, 1).build());
        }
    }

    /**
     * Steps back one entry in the current play state. Temp tracks, an invalid position and a
     * missing queue make it a no-op.
     */
    private void previous() {
        synchronized (this) {
            if (queuePosition == -1) {
                return;
            }
            if (queueTracks == null) {
                return;
            }
            // Checked against the size so that a stale index left by a shrunk queue is not used.
            if (queuePosition >= queueTracks.size()) {
                return;
            }

            if (tempTrack != null) {
                return;
            }

            boolean playing = isPlaying2();
            // At index 0 the first entry is reloaded from its start, since there is nowhere
            // earlier to go.
            if (queuePosition != 0) {
                // In shuffle mode, going back restarts the current track in place and always
                // resumes playback.
                if (shuffleMode == 1) {
                    pause(false);
                    seekTo(0);
                    play2(true);
                    return;
                }
                // Example: position 3 without shuffle loads entry 2, playing only if playback was
                // already running.
                queuePosition--;
            }
            pause(false);

            loadTrackAt(queueTracks.get(queuePosition).path, true, playing);
        }
    }

    /**
     * Tracks whether noisyReceiver is registered. play2 and loadTrack register it once, and
     * onDestroy unregisters only when this is set.
     */
    private boolean noisyReceiverRegistered = false;
    /**
     * Posts MessageEvent 83 with the line position whenever the displayed lyric line changes.
     * onDestroy nulls it, so only getLyricIndex guards against null.
     */
    private LyricsDisplayer lyricsController = new LyricsDisplayer() {
        @Override
        public void onLineChanged(int pos) {
            Log.d("AudioPlaybackService", "lyrics next sentence, pos:" + pos);
            EventBus.getDefault().post(new MessageEvent(83, pos));
        }
    };

    /**
     * Starts an asynchronous lyric load for the current track unless one is already running. Event
     * 80 means lyrics were found, and event 81 means none were found or loading failed.
     */
    private void loadLyrics() {
        // A call made while a load is in flight is dropped, not queued.
        if (lyricsLoading)
            return;
        lyricsController.reset();
        // The displayer is reset before the flag is set, so lines from the previous track stop at
        // once.
        lyricsLoading = true;
        new LyricsLoader() {
            @Override
            public void onLyricsLoaded(Lyrics info) {
                lyrics = info;
                lyricsLoading = false;
                if (info != null) {
                    lyricsController.setLyrics(info, getSeekPosition());
                    Log.d("AudioPlaybackService", "lyrics loaded curSeekPos: " + getSeekPosition());
                    // Synced lyrics are seeded with the position only while playing. play2 seeks
                    // them again on resume.
                    if (isPlaying2() && info.synced) {
                        lyricsController.seek(getSeekPosition());
                    }
                    EventBus.getDefault().post(new MessageEvent(80));

                } else {
                    EventBus.getDefault().post(new MessageEvent(81));
                }
            }

            @Override
            public void onError(String message) {
                Log.d("AudioPlaybackService", "lyrics load failed: " + message);
                lyrics = null;
                lyricsLoading = false;
                EventBus.getDefault().post(new MessageEvent(81));
            }
        }.loadAsync(this, getCurrentTrack());
    }

    /**
     * Returns artwork for file from a two-slot cache, loading it if needed. The lock on the
     * service keeps concurrent callers from recycling a bitmap mid-swap.
     */
    public BitmapPalette getAlbumArt(String file, boolean highQuality) {
        synchronized (this) {
            long startTime = System.currentTimeMillis();
            // highQuality only picks the slot. The loading path below is the same for both, always
            // scaled to at most 1024.
            int col = highQuality ? 0 : 1;
            if ((file.equals(albumArtKey) && albumArtCache[col] != null)) {
                return albumArtCache[col];
            }
            Bitmap albumArt;
            int dominantColor;

            // The path's hashCode is handed to BitmapPalette as the colour value, and nothing is
            // computed from the bitmap.
            albumArt = AlbumArtLoader.getArtworkFromPath(this, file, true);
            int hc = String.valueOf(file).hashCode();
            albumArt = BitmapUtils.scaleDown(albumArt, 1024);
            dominantColor = hc;
            long endTime = System.currentTimeMillis();
            Log.d("AudioPlaybackService", "getAlbumArt() " + (endTime - startTime) + "ms");
            BitmapPalette info = new BitmapPalette(albumArt, dominantColor);

            if (info.getBitmap() != null) {
                Log.d("AudioPlaybackService", "art bitmap:" + info.getBitmap() + " size:" + info.getBitmap().getByteCount() / 1024 + "KB");
            }
            // A new file recycles both old bitmaps. Callers still holding those BitmapPalettes
            // then see recycled bitmaps, which is why updateNotification checks isRecycled.
            if (!file.equals(albumArtKey)) {
                if (albumArtCache[0] != null && albumArtCache[0].getBitmap() != null) {
                    albumArtCache[0].getBitmap().recycle();
                }
                if (albumArtCache[1] != null && albumArtCache[1].getBitmap() != null) {
                    albumArtCache[1].getBitmap().recycle();
                }
                albumArtCache[0] = null;
                albumArtCache[1] = null;
            }

            albumArtKey = file;
            albumArtCache[col] = info;
            return info;
        }
    }


    /**
     * The binder handed to clients. Each method calls the service member shown in its body, which
     * does not always match the method's own name, so read the body.
     */
    static class PlaybackBinder extends AudioPlaybackService2.Stub {
        /**
         * A weak reference, so clients holding the binder do not keep the service object
         * reachable.
         */
        WeakReference<AudioPlaybackService> serviceRef;

        PlaybackBinder(AudioPlaybackService service) {
            serviceRef = new WeakReference<AudioPlaybackService>(service);
        }

        /**
         * Runs on the executor. It is skipped until a queue list exists, and then calls the
         * service's previous().
         */
        @Override
        public void next() throws RemoteException {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (serviceRef.get().getQueueCopy() == null) {
                        return;
                    }
                    serviceRef.get().previous();
                }
            });
        }

        /**
         * Runs playTempTrack on the binder thread. The queue search inside it moves to the
         * executor.
         */
        @Override
        public void enqueue(Track track) throws RemoteException {
            serviceRef.get().playTempTrack(track);
        }

        /**
         * Hands the descriptor, list and start index to playQueue, which copies the list.
         */
        @Override
        public void setQueue(Queue queue, List<Track> list, int pos) throws RemoteException {
            serviceRef.get().playQueue(queue, list, pos);
        }

        /**
         * Triggers updateTrack, which rescans the given path on the executor.
         */
        @Override
        public void loadFile(final String path) throws RemoteException {
            serviceRef.get().updateTrack(path);
        }

        /**
         * Passes the list to replaceQueue, which renumbers customOrder on those Track objects.
         */
        @Override
        public void addTracks(List<Track> ids) throws RemoteException {
            serviceRef.get().replaceQueue(ids);
        }

        /**
         * These setters forward straight to the engine setters on the binder thread.
         */
        @Override
        public void setSource(String file) throws RemoteException {
            serviceRef.get().setAudioSource(file);
        }

        @Override
        public void setPlaybackMode(int mode) throws RemoteException {
            serviceRef.get().setVolumeBoost(mode);
        }

        @Override
        public void setBalance(int mode) throws RemoteException {
            serviceRef.get().setBalance(mode);
        }

        /**
         * Reports whether a sleep timer is scheduled.
         */
        @Override
        public boolean isPlaying() throws RemoteException {
            return serviceRef.get().isSleepScheduled();
        }

        /**
         * Returns the sleep minutes remaining, or -1 when none is scheduled.
         */
        @Override
        public int getDuration() throws RemoteException {
            return serviceRef.get().getSleepRemaining();
        }

        @Override
        public void setVolume(float vol) throws RemoteException {
            serviceRef.get().setVolume(vol);
        }

        /**
         * Runs play2 on the executor once a queue list exists. Before that the call is dropped.
         */
        @Override
        public void play() throws RemoteException {
            AsyncExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    if (serviceRef.get().getQueueCopy() == null) {
                        return;
                    }
                    serviceRef.get().play2(true);
                }
            });
        }

        /**
         * Runs pause(true) on the executor once a queue list exists. Before that the call is
         * dropped.
         */
        @Override
        public void pause() throws RemoteException {
            AsyncExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    if (serviceRef.get().getQueueCopy() == null) {
                        return;
                    }
                    serviceRef.get().pause(true);
                }

            });

        }

        @Override
        public void playAt(final int position, final boolean needPlay) throws RemoteException {
            serviceRef.get().playAt(position, needPlay);
        }

        /**
         * Ignored while there is no current queue position. Otherwise it seeks on the binder
         * thread.
         */
        @Override
        public void seekTo(int position) throws RemoteException {
            if (serviceRef.get().getQueuePosition() == -1) {
                return;
            }
            serviceRef.get().seekTo(position);
        }

        /**
         * Runs a user-style next(true) on the executor once a queue list exists.
         */
        @Override
        public void previous() throws RemoteException {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (serviceRef.get().getQueueCopy() == null) {
                        return;
                    }
                    serviceRef.get().next(true);
                }
            });
        }

        /**
         * Reloads the stored queue through reloadQueue.
         */
        @Override
        public void toggleRepeat() throws RemoteException {
            serviceRef.get().reloadQueue();
        }

        /**
         * Returns only the temp track, which is null while a queue entry is playing.
         */
        @Override
        public Track getCurrentTrack() throws RemoteException {
            return serviceRef.get().getTempTrack();
        }

        /**
         * Returns getCurrentTrack, meaning the temp track if set, otherwise the queue entry.
         */
        @Override
        public Track getNextTrack() throws RemoteException {
            return serviceRef.get().getCurrentTrack();
        }

        /**
         * Returns the service's getNextTrack prediction.
         */
        @Override
        public Track getPreviousTrack() throws RemoteException {
            return serviceRef.get().getNextTrack();
        }

        /**
         * Returns a copy of the queue, or null before the first load.
         */
        @Override
        public List<Track> getQueue() throws RemoteException {
            return serviceRef.get().getQueueCopy();
        }

        /**
         * Returns the current queue index, or -1.
         */
        @Override
        public int getQueueSize() throws RemoteException {
            return serviceRef.get().getQueuePosition();
        }

        @Override
        public Lyrics getLyrics() throws RemoteException {
            return serviceRef.get().getLyrics();
        }

        /**
         * Releases the engine on the executor.
         */
        @Override
        public void skipForward() throws RemoteException {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    serviceRef.get().stopEngine();
                }
            });
        }

        /**
         * Stops only the engine's FFT thread, on the binder thread.
         */
        @Override
        public void skipBack() throws RemoteException {
            serviceRef.get().releaseEngine();
        }

        /**
         * Reports isPlaying2, which includes a pending autoplay load.
         */
        @Override
        public boolean isShuffling() {
            return serviceRef.get().isPlaying2();
        }

        @Override
        public void setShuffle(boolean enable) {
            serviceRef.get().setMute(enable);
        }

        /**
         * Returns the stored shuffle mode.
         */
        @Override
        public int getVolume() throws RemoteException {
            return serviceRef.get().getShuffleMode();
        }

        /**
         * Sets the shuffle mode; values other than 0 and 1 are ignored.
         */
        @Override
        public void setEqualizerBand(int mode) throws RemoteException {
            serviceRef.get().setShuffleMode(mode);
        }

        @Override
        public int getRepeatMode() {
            return serviceRef.get().getRepeatMode();
        }

        @Override
        public void setRepeatMode(int mode) {
            serviceRef.get().setRepeatMode(mode);
        }

        /**
         * Cancels the sleep timer.
         */
        @Override
        public void clearQueue() throws RemoteException {
            serviceRef.get().cancelSleep();
        }

        /**
         * Returns the displayed lyric index, or -1 after onDestroy.
         */
        @Override
        public int getAudioSessionId() throws RemoteException {
            return serviceRef.get().getLyricIndex();
        }

        /**
         * Toggles the engine's play state and re-announces the metadata.
         */
        @Override
        public void shutdown() throws RemoteException {
            serviceRef.get().refreshTrackMeta();
        }

        /**
         * Sets the notification theme.
         */
        @Override
        public void setSpeed(int speed) throws RemoteException {
            serviceRef.get().setNotificationTheme(speed);
        }

        /**
         * Sets the compact notification flag.
         */
        @Override
        public void setMute(boolean enable) throws RemoteException {
            serviceRef.get().setCompactNotification(enable);
        }

        /**
         * Drops cached artwork and re-announces the metadata.
         */
        @Override
        public void stop() throws RemoteException {
            serviceRef.get().clearAlbumArt();
        }

        /**
         * Starts a lyric load unless one is running.
         */
        @Override
        public void release() throws RemoteException {
            serviceRef.get().loadLyrics();
        }

        /**
         * Schedules the sleep timer with the given minutes and stop-after-track choice.
         */
        @Override
        public void skipTo(int minutes, boolean stopAfterTrack) throws RemoteException {
            serviceRef.get().scheduleSleep(minutes, stopAfterTrack);
        }

        /**
         * Forwards the value to setBufferSize.
         */
        @Override
        public void setPitch(int size) throws RemoteException {
            serviceRef.get().setBufferSize(size);
        }

        /**
         * Returns the engine's current position.
         */
        @Override
        public int getPosition() throws RemoteException {
            return serviceRef.get().getSeekPosition();
        }

        /**
         * Turns session artwork on or off.
         */
        @Override
        public void setRepeat(boolean show) throws RemoteException {
            serviceRef.get().setAlbumArtEnabled(show);
        }
    }


    /**
     * Returns true in every case, which by the Service contract makes later binds arrive through
     * onRebind. That path cancels the idle timer again.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("AudioPlaybackService", "onUnbind()");
        // Cleared before the checks, so the idle handler can stop the service once the timer below
        // fires.
        boundToClient = false;
        saveQueue();
        // While playing, or paused only by a focus loss, the notification stays and no stop timer
        // is armed.
        if ((isPlaying2() || pausedByFocusLoss || pausedByTransientLoss)) {
            return true;
        }

        // Idle and unbound: the notification is removed before the stop countdown starts.
        notifier.cancel();

        // A non-empty queue or a pending track-end message gets 60 seconds. Earlier idle messages
        // are not removed on this branch.
        if ((queueTracks != null && queueTracks.size() > 0)
                || playbackHandler.hasMessages(1)) {
            Message msg = idleHandler.obtainMessage();
            idleHandler.sendMessageDelayed(msg, 60000);
        } else {
            // queue is empty
            idleHandler.removeCallbacksAndMessages(null);
            Message msg = idleHandler.obtainMessage();
            idleHandler.sendMessageDelayed(msg, 30000);
        }
        return true;
    }

    /**
     * Sets up audio routing, the engine, saved modes, the media session, the receivers and the
     * wake lock, then loads the queue. The idle timer is armed so that an unused service stops
     * after 60 seconds.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AudioPlaybackService", "oncreaete()");
        // Registered this early so the scan-finished event (52) can trigger a reload as soon as
        // one arrives.
        EventBus.getDefault().register(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName rec = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        // The legacy media-button registration and RemoteControlClient share one component, so
        // both routes deliver to MediaButtonIntentReceiver.
        audioManager.registerMediaButtonEventReceiver(rec);
        Intent buttonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        buttonIntent.setComponent(rec);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, buttonIntent, 0);
        remoteControlClient = new RemoteControlClient(pendingIntent);
        audioManager.registerRemoteControlClient(remoteControlClient);
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        queueRepository = LibraryManager.getInstance(getApplicationContext());
        uiHandler = new Handler();
        // The engine is created before the saved modes and the queue load, which call into it.
        playerEngine = new AudioPlayer(this, playbackHandler);
        prefs = getSharedPreferences("Music", 0);

        // The modes are restored before reloadQueue, so the first next() after a restart follows
        // the saved shuffle and repeat choices.
        shuffleMode = prefs.getInt("shufflemode", 0);
        repeatMode = prefs.getInt("repeatmode", 0);

        // Settings are read once here. Later changes arrive through the binder setters.
        showAlbumArt = AppSettings.isLockscreenAlbumArtEnabled(this);
        notificationTheme = AppSettings.getNotificationStyle(this);
        compactNotification = AppSettings.isReverseNotificationTitleColor(this);
        setupMediaSession();

        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.zaldetra.joiplayer.musicservicecommand");
        commandFilter.addAction("com.zaldetra.joiplayer.musicservicecommand.togglepause");
        commandFilter.addAction("com.zaldetra.joiplayer.musicservicecommand.pause");
        commandFilter.addAction("com.zaldetra.joiplayer.musicservicecommand.next");
        commandFilter.addAction("com.zaldetra.joiplayer.musicservicecommand.previous");
        // The same receiver serves both filters, and its onReceive tells command and package
        // broadcasts apart by action.
        registerReceiver(commandReceiver, commandFilter);
        // The package actions get a filter of their own: with a data scheme set, a filter matches
        // only intents whose data uses that scheme, which the command broadcasts have not.
        commandFilter = new IntentFilter();
        commandFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        commandFilter.addAction(Intent.ACTION_PACKAGE_RESTARTED);
        commandFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        commandFilter.addDataScheme("package");

        registerReceiver(commandReceiver, commandFilter);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        }
        // Without reference counting, one release() drops the lock however many acquires came
        // before it.
        wakeLock.setReferenceCounted(false);

        notifier = PlaybackNotification.getInstance(this);
        // This first idle timer stops a service that was created but never bound, started again or
        // played, after 60 seconds.
        Message msg = idleHandler.obtainMessage();
        idleHandler.sendMessageDelayed(msg, 60000);

        // The queue load is last because it needs prefs, the engine and the repository, all set up
        // above.
        reloadQueue();
    }

    /**
     * Registered only when playback starts (play2 or an autoplay load), not here.
     */
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Pauses when output is about to switch to the speaker. Nothing happens if playback was
     * already stopped.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (isPlaying2()) {
                    pause(true);
                }
                Log.d("AudioPlaybackService", "onReceive() AudioManager.ACTION_AUDIO_BECOMING_NOISY");
            }
        }
    };

    /**
     * Toggles the engine's play state, then publishes metadata and redraws the notification.
     */
    private void refreshTrackMeta() {
        playerEngine.togglePlayState();
        notifyChange("com.zaldetra.joiplayer.metachagnged", true);
    }

    private int getShuffleMode() {
        return shuffleMode;
    }

    private int getRepeatMode() {
        return repeatMode;
    }

    private int getQueuePosition() {
        return queuePosition;
    }

    /**
     * Gives a copy, so binder callers cannot change the live queue. It returns null before the
     * first load, and several binder methods read that null as "not ready".
     */
    private List<Track> getQueueCopy() {
        if (queueTracks != null) {
            return new ArrayList<>(queueTracks);
        } else {
            return null;
        }
    }

    /**
     * The position comes straight from the engine, so it holds the seekPos given to open until
     * playback moves.
     */
    private int getSeekPosition() {
        return playerEngine.getPosition();
    }

    private Track getTempTrack() {
        return tempTrack;
    }

    /**
     * Only the cache references are dropped: the bitmaps are not recycled and albumArtKey is kept.
     * The next getAlbumArt for the same file reloads without recycling anything.
     */
    private void clearAlbumArt() {
        albumArtCache[0] = null;
        albumArtCache[1] = null;
        notifyChange("com.zaldetra.joiplayer.metachagnged", true);
    }

    /**
     * Matches a command either by its action or by the "command" extra, so one intent format
     * serves widgets and other senders.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String command = intent.getStringExtra("command");
            Log.d("AudioPlaybackService", "mIntentReceiver onReceive(), action:{" + intent.getAction() + "} cmd:{" + command + "}");
            // These run on the main thread where the receiver is called. next and previous take
            // the service lock there.
            if ("next".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.next".equals(action)) {
                next(true);
            } else if ("previous".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.previous".equals(action)) {
                previous();
            } else if ("togglepause".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.togglepause".equals(action)) {
                // Toggle-pause clears both focus-loss flags only when pausing, so a user pause is
                // not undone by the next focus gain.
                if (isPlaying2()) {
                    pause(true);
                    pausedByFocusLoss = false;
                    pausedByTransientLoss = false;
                } else {
                    play2(true);
                }
            } else if ("pause".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.pause".equals(action)) {
                // Here pause runs only when playing, but the focus-loss flags are always cleared,
                // which cancels any pending auto-resume.
                if (isPlaying2()) {
                    pause(true);
                }
                pausedByFocusLoss = false;
                pausedByTransientLoss = false;
            } else if ("play".equals(command)) {
                play2(true);
            } else if ("stop".equals(command)) {
                pause(true);
                pausedByFocusLoss = false;
                pausedByTransientLoss = false;
                seekTo(0);
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (isPlaying2()) {
                    pause(true);
                }
                pausedByFocusLoss = false;
                pausedByTransientLoss = false;
            } else if ("appwidgetupdate".equals(command)) {
                // Each widget variant refreshes only the widget ids carried in the intent.
                final int[] small = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                widgetProvider.performUpdate(AudioPlaybackService.this, small);
            } else if ("appwidgetupdate_dark".equals(command)) {
                final int[] small = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                widgetProviderDark.performUpdate(AudioPlaybackService.this, small);
            } else if ("appwidgetupdate_small".equals(command)) {
                final int[] small = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                widgetProviderSmall.performUpdate(AudioPlaybackService.this, small);
            } else if ("appwidgetupdate_small_dark".equals(command)) {
                final int[] small = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
                widgetProviderSmallDark.performUpdate(AudioPlaybackService.this, small);
            } else if ("com.zaldetra.joiplayer.musicservicecommand.exit".equals(action)) {
                Log.d("AudioPlaybackService", "action: exit");
                pause(true);
                notifier.cancel();
                gotoIdleState();
            } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // only the selected skin package matters here
                String skinPackageName = AppSettings.getSkinPackageName(getApplicationContext());
                // The data string has the form "package:" followed by the name. The prefix is
                // stripped before comparing it with the saved skin package.
                String packageName = intent.getDataString();
                if (packageName != null) {
                    packageName = packageName.replace("package:", "");
                }
                if (!TextUtils.isEmpty(skinPackageName) && !TextUtils.isEmpty(packageName) && skinPackageName.equals(packageName)) {
                    // A removal that is part of a replace is skipped here; the later
                    // PACKAGE_REPLACED reloads the same skin. A real removal clears the skin
                    // setting, and event 8 announces either change.
                    if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                        AppResourcesLoader.getInstance().setSkinPackage(getApplicationContext(), null);
                        AppSettings.setSkinPackageName(getApplicationContext(), (String) null);
                    } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                        AppResourcesLoader.getInstance().setSkinPackage(getApplicationContext(), skinPackageName);
                    }
                    EventBus.getDefault().post(new MessageEvent(8));
                }
                Log.d("AudioPlaybackService", "action:" + action + " package:" + packageName
                        + " replacing:" + intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));
            }
        }
    };

    /**
     * Binding cancels any pending idle stop and marks the service as bound until onUnbind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("AudioPlaybackService", "onBind");
        idleHandler.removeCallbacksAndMessages(null);
        boundToClient = true;
        return binder;
    }

    /**
     * Later binds arrive here because onUnbind returns true. They cancel the idle stop just as
     * onBind does.
     */
    @Override
    public void onRebind(Intent intent) {
        idleHandler.removeCallbacksAndMessages(null);
        boundToClient = true;
    }

    /**
     * Built while the service is constructed. The same binder instance serves every client.
     */
    private final IBinder binder = new PlaybackBinder(this);

    /**
     * Tears everything down: the session, focus, handlers, the timer, the wake lock, the
     * receivers, the repository, artwork, lyrics, the visualizer and finally the engine.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("AudioPlaybackService", "onDestroy()");
        // Guarded by the same check that created the session, since it is null on older platforms.
        if (DisplayUtils.isLollipop()) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        EventBus.getDefault().unregister(this);
        // Focus is given up only here. pause never abandons it.
        audioManager.abandonAudioFocus(audioFocusListener);
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        playbackHandler.removeCallbacksAndMessages(null);
        // The Timer thread ends for good, so no sleep task can fire after destruction.
        timer.cancel();
        wakeLock.release();
        notifier.cancel();
        if (noisyReceiverRegistered) {
            unregisterReceiver(noisyReceiver);
        }
        unregisterReceiver(commandReceiver);
        queueRepository.release();
        ThemeTintManager.getInstance(getApplicationContext()).release();
        // The queue and temp track are nulled, so getCurrentTrack reports no track to anything
        // still calling in.
        queueTracks = null;
        queue = null;
        tempTrack = null;

        // Artwork bitmaps are recycled to free their memory at once rather than waiting for
        // collection.
        for (int i = 0; i < albumArtCache.length; i++) {
            BitmapPalette info = albumArtCache[i];
            if (info != null && info.getBitmap() != null) {
                info.getBitmap().recycle();
            }
            albumArtCache[i] = null;
        }
        lyricsController.release();
        // Nulled after release. getLyricIndex checks for null, but play2, pause and seekTo would
        // fail if called after this.
        lyricsController = null;
        Visualizer visualizer = Visualizer.getInstance();
        visualizer.release();
        stopEngine();
        stopSelf();
    }

    /**
     * Delivered on the main thread. Event 52 (scan finished) reloads the queue so rescanned tracks
     * replace the loaded ones.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        if (event.getType() == 52) {
            reloadQueue();
            Log.d("AudioPlaybackService", "scan finished");
        }
    }

    /**
     * Handles start intents with the same commands as the receiver, then re-arms the idle timer.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        long startTime = System.currentTimeMillis();
        // Saved so that the idle handler's stopSelf(int) ignores stops once a newer start has
        // arrived.
        lastStartId = startId;
        // Pending idle stops are cancelled before the command runs, so a stop cannot land in the
        // middle of it.
        idleHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String action = intent.getAction();
            String command = intent.getStringExtra("command");
            if ("next".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.next".equals(action)) {
                next(true);
            } else if ("previous".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.previous".equals(action)) {
                previous();
            } else if ("togglepause".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.togglepause".equals(action)) {
                if (isPlaying2()) {
                    pause(true);
                    pausedByFocusLoss = false;
                    pausedByTransientLoss = false;
                } else {
                    play2(true);
                }
            } else if ("pause".equals(command) || "com.zaldetra.joiplayer.musicservicecommand.pause".equals(action)) {
                // Unlike the receiver, pause here runs even when nothing is playing, and it always
                // publishes the paused state.
                pause(true);
                pausedByFocusLoss = false;
                pausedByTransientLoss = false;
            } else if ("play".equals(command)) {
                play2(true);
            } else if ("stop".equals(command)) {
                pause(true);
                pausedByFocusLoss = false;
                pausedByTransientLoss = false;
                seekTo(0);
            } else if ("com.zaldetra.joiplayer.musicservicecommand.exit".equals(action)) {
                Log.d("AudioPlaybackService", "action: exit");
                pause(false);
                notifier.cancel();
                gotoIdleState();
            }
        }

        // Every start re-arms one 60-second idle timer. A play command keeps the service alive
        // because the idle handler checks isPlaying2 when the timer fires.
        idleHandler.removeCallbacksAndMessages(null);
        Message msg = idleHandler.obtainMessage();
        idleHandler.sendMessageDelayed(msg, 60000);

        long endTime = System.currentTimeMillis();
        if (intent != null)
            Log.d("AudioPlaybackService", "onStartCommand() action:" + intent.getAction() + " " + (endTime - startTime) + "ms");

        // Without a sticky restart, a killed service comes back only through a new bind or start.
        return START_NOT_STICKY;
    }

    /**
     * Redraws the playback notification on the executor. It shows the cached artwork first and
     * loads new artwork only when the track has changed.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void updateNotification() {
        long start = System.currentTimeMillis();

        // No current track means no notification update at all. The check is repeated inside the
        // task, because the track can change before the task runs.
        if (getCurrentTrack() == null) {
            return;
        }

        Log.d("AudioPlaybackService", "updateNotification()");
        long end = System.currentTimeMillis();
        Log.d("AudioPlaybackService", "updateNotification() take:" + (end - start) + " ms");
        // Artist and album fall back to the unknown labels. A null title is passed through as-is.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                String[] trackInfo = new String[3];
                Track track = getCurrentTrack();
                if (track == null) {
                    return;
                }
                String title = track.title;
                String artist = track.artist;
                String album = track.album;

                if (artist == null) {
                    artist = getString(R.string.unknown_artist);
                }
                if (album == null) {
                    album = getString(R.string.unknown_album);
                }

                trackInfo[0] = title;
                trackInfo[1] = artist;
                trackInfo[2] = album;

                // show the cached art first, reload it only if the track has changed
                if (albumArtCache[0] != null && albumArtCache[0].getBitmap() != null
                        && !albumArtCache[0].getBitmap().isRecycled()) {
                    try {
                        notifier.showNotification(getMediaSession(), notificationTheme,
                                isPlaying2(), compactNotification, trackInfo[0], trackInfo[1], trackInfo[2],
                                albumArtCache[0].getBitmap(), albumArtCache[0].getVibrantColor());
                        // When the cached art already belongs to this track, the first drawing is
                        // final. Otherwise getAlbumArt loads the new art and the notification is
                        // drawn again.
                        if (getCurrentTrack().path.equals(albumArtKey)) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.e("AudioPlaybackService", "failed: " + e.toString());
                    }
                }

                // getAlbumArt may recycle the bitmap just shown above when the file has changed.
                BitmapPalette info = getAlbumArt(track.path, true);
                try {
                    notifier.showNotification(getMediaSession(), notificationTheme,
                            isPlaying2(), compactNotification, trackInfo[0], trackInfo[1], trackInfo[2],
                            info.getBitmap(), info.getVibrantColor());
                } catch (Exception e) {
                    Log.e("AudioPlaybackService", e.toString());
                }
            }
        });
        end = System.currentTimeMillis();
        Log.d("AudioPlaybackService", "updateNotification() take:" + (end - start) + " ms");
    }

    /**
     * A temp track wins over the queue. Otherwise the index is bounds-checked, so -1 or a stale
     * index gives null.
     */
    public Track getCurrentTrack() {
        if (tempTrack != null) {
            return tempTrack;
        } else if (queuePosition != -1 && queueTracks != null
                && queuePosition < queueTracks.size()) {
            return queueTracks.get(queuePosition);
        } else {
            return null;
        }
    }

    /**
     * Predicts the entry an automatic advance would load. With a temp track it is null when repeat
     * and shuffle are both off, and otherwise the temp track itself, matching next()'s reload.
     */
    public Track getNextTrack() {
        if (tempTrack != null) {
            // Mirrors next(): with repeat and shuffle both off, the temp track is reloaded paused,
            // so nothing follows it.
            if (repeatMode == 0 && shuffleMode == 0) {
                return null;
            } else {
                return tempTrack;
            }
        }
        // nextIndex(false) applies the automatic-advance rules. -1 (end of queue in repeat 0)
        // becomes null.
        int pos = nextIndex(false);
        if (pos != -1 && queueTracks != null && pos < queueTracks.size()) {
            return queueTracks.get(pos);
        }
        return null;
    }

    public Lyrics getLyrics() {
        return lyrics;
    }

    /**
     * Returns the displayer's current line index, or -1 once onDestroy has nulled the displayer.
     */
    public int getLyricIndex() {
        if (lyricsController != null) {
            return lyricsController.getCurrentIndex();
        } else {
            return -1;
        }
    }
}
