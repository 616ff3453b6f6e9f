/*
 * Wraps two interchangeable playback engines behind one set of controls: the platform MediaPlayer,
 * driven through the inner MultiPlayer, and NativePlayer, chosen by an integer decoding mode read
 * from settings. Each public call branches on that mode and forwards to whichever engine exists,
 * returning quietly when that engine is null. Positions seen by callers are relative to a trim
 * start, so the trim offset is added on seek and subtracted on read. Switching mode or output
 * depth captures position and play state, tears down or reconfigures the engine, then reopens the
 * same path at that position. End-of-track and error events from both engines reach the service as
 * empty messages on the shared Handler.
 */
package com.zaldetra.joiplayer.player;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.util.AppSettings;

public class AudioPlayer {

    /**
     * After any setDecodingMode call only the engine for the current mode is kept, and the other
     * is released and nulled, so at most one of these is non-null.
     */
    private NativePlayer nativePlayer;
    private MultiPlayer multiPlayer;

    private AudioPlaybackService service;
    private Handler handler;
    /**
     * Floor for getPosition. It is set by seek and open, so a read right after a seek never
     * reports a point before the seek target.
     */
    private int minPosition;
    /**
     * Last opened path, kept so mode and bit-depth changes can reopen it. It stays null until open
     * runs, and the switch code then skips reopening.
     */
    private String path;
    // 0 = MediaPlayer, any other mode uses the native player
    private int decodingMode = -1;

    /**
     * Trim bounds in engine time. trimStart is the offset between the positions callers pass and
     * read and the positions the engines use. trimEnd is only handed to the native engine.
     */
    private int trimStart;
    private int trimEnd;

    /**
     * Forwards native end-of-track as message 7 and errors as message 8. These are the same codes
     * MultiPlayer sends when it promotes a chained next player and on non-server errors, so the
     * service handles both engines alike.
     */
    private NativePlayer.PlaybackListener playbackListener = new NativePlayer.PlaybackListener() {

        @Override
        public void onPrepared() {
        }

        @Override
        public void onTrackEnded() {
            handler.sendEmptyMessage(7);
        }

        @Override
        public void onError() {
            handler.sendEmptyMessage(8);
        }
    };


    /**
     * decodingMode starts at -1, so this first setDecodingMode call never hits the same-mode early
     * return and always builds an engine.
     */
    AudioPlayer(AudioPlaybackService service, Handler handler) {
        this.service = service;
        this.handler = handler;
        String dm = AppSettings.getDecodingMode(service);
        setDecodingMode(dm);
    }

    public void play() {
        if (decodingMode == 0) {
            if (multiPlayer == null) {
                return;
            }
            multiPlayer.start();
        } else {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.play();
        }
    }

    public void setVolume(float vol) {
        if (decodingMode == 0) {
            if (multiPlayer == null) {
                return;
            }
            multiPlayer.setVolume(vol);
        } else {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.setVolume(vol);
        }
    }

    /**
     * The engine gets trimStart + pos: with trimStart 1000, seek(3000) moves the engine to 4000.
     */
    public void seek(int pos) {
        if (decodingMode == 0) {
            if (multiPlayer != null) {
                multiPlayer.seekTo(trimStart + pos);
            }
        } else {
            if (nativePlayer == null){
                return;
            }
            nativePlayer.seek(trimStart + pos);
        }
        minPosition = pos;
    }

    /**
     * Any string other than "0", "1" or "2" selects mode 0, including null or non-numeric text,
     * because parseInt throws and the catch falls back. For example, "5" and "abc" both pick
     * MediaPlayer.
     */
    public void setDecodingMode(String dm) {
        Log.d("AudioPlayer",  toString() + "setDecodingMode:" + dm);
        int requestedMode;
        try {
            requestedMode = Integer.parseInt(dm);
            if (requestedMode != 0 && requestedMode != 1 && requestedMode != 2) {
                requestedMode = 0;
            }
        } catch (Exception e) {
            requestedMode = 0;
        }
        // Re-selecting the current mode leaves the engine, position and play state untouched.
        if (decodingMode == requestedMode) {
            return;
        }
        decodingMode = requestedMode;
        String currentPath;
        int seekPos;
        boolean needPlay;
        if (decodingMode == 0) {
            multiPlayer = new MultiPlayer();
            multiPlayer.setHandler(handler);

            if (nativePlayer == null) {
                return;
            }
            // Read before release and reduced by trimStart, because open adds trimStart back when
            // it seeks.
            seekPos = nativePlayer.getSeekPos() - trimStart;
            if (nativePlayer.isPlaying()) {
                nativePlayer.stop();
                needPlay = true;
            } else {
                needPlay = false;
            }
            nativePlayer.release();
            nativePlayer = null;

            currentPath = path;
            if (currentPath == null) {
                return;
            }
            open(currentPath, trimStart, trimEnd, seekPos, needPlay);
            return;
        }
        // Modes 1 and 2 both use NativePlayer. If it already exists, the switch is between those
        // two, so the same engine is reopened at its current position; open then passes 1 as its
        // last argument for mode 2 and 0 for mode 1.
        if (nativePlayer == null) {
            nativePlayer = new NativePlayer();
            nativePlayer.initPlayer(service);
            nativePlayer.setPlaybackListener(playbackListener);
        } else if (path != null) {
            seekPos = nativePlayer.getSeekPos() - trimStart;
            needPlay = nativePlayer.isPlaying();
            open(path, trimStart, trimEnd, seekPos, needPlay);
            return;
        }
        // Reached when the native engine was just created, or when it existed but nothing was
        // opened. A live MultiPlayer hands over its position and play state before both its
        // current and next players are released.
        if (multiPlayer == null) {
            return;
        }
        seekPos = multiPlayer.getCurrentPosition() - trimStart;
        needPlay = multiPlayer.isPlaying();
        Log.d("AudioPlayer", "switch to ffmpeg -> opensl es needPlay:" + needPlay);
        multiPlayer.release();
        multiPlayer.releaseNext();
        multiPlayer = null;
        currentPath = path;
        if (currentPath == null) {
            return;
        }
        open(currentPath, trimStart, trimEnd, seekPos, needPlay);

    }

    /**
     * Records path and trim first so later mode or depth switches can reopen. pos is relative to
     * newTrimStart.
     */
    public void open(String newPath, int newTrimStart, int newTrimEnd, int pos, boolean needPlay) {
        Log.d("AudioPlayer", "path:" + newPath + " playAfterOpened:" + needPlay);
        path = newPath;
        minPosition = pos;
        trimStart = newTrimStart;
        trimEnd = newTrimEnd;
        if (decodingMode == 0) {
            if (multiPlayer == null) {
                return;
            }
            multiPlayer.initialize(newPath);
            // Preloads the service's next track into a second player for gapless chaining. Passing
            // null drops any previous next player.
            Track nextTrack = service.getNextTrack();
            if (nextTrack != null) {
                multiPlayer.setNextDataSource(nextTrack.path);
            } else {
                multiPlayer.setNextDataSource(null);
            }
            // Always seeks, even for pos 0, so with trimStart 1000 playback starts at engine time
            // 1000.
            seek(pos);
            if (needPlay) {
                multiPlayer.start();
                return;
            }
            return;
        }
        if (nativePlayer == null) {
            return;
        }
        // The false argument and the trim bounds go to the native engine as given; only the last
        // argument depends on the mode.
        nativePlayer.open(newPath, false, newTrimStart, newTrimEnd, decodingMode == 2 ? 1 : 0);
        // Skipped only when both values are zero. With trimStart 500 and pos 0 it still seeks, to
        // engine time 500.
        if (!(pos == 0 && trimStart == 0)) {
            seek(pos);
        }
        if (needPlay) {
            nativePlayer.play();
        }
    }

    /**
     * Only the native engine takes this setting; in mode 0 the call does nothing.
     */
    public void setVisualizationEnabled(boolean enable) {
        if (decodingMode != 0) {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.setVisualizationEnabled(enable);
        }
    }

    public void pause() {
        if (decodingMode == 0) {
            if (multiPlayer == null) {
                return;
            }
            multiPlayer.pause();
        } else {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.pause();
        }
    }

    /**
     * Native-only, like the resampler and dither setters below; ignored in mode 0.
     */
    public void setResamplerCutoff(float cutoff) {
        if (decodingMode != 0) {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.setResamplerCutoff(cutoff);
        }
    }

    /**
     * Applies only in mode 1, and takes effect by reopening. Position and play state are captured
     * before the depth change and restored through open.
     */
    public void setOutputBitDepth(int outputBitDepth) {
        if (decodingMode == 1) {
            if (nativePlayer == null) {
                return;
            }
            int seekPos = nativePlayer.getSeekPos() - trimStart;
            boolean isPlaying = nativePlayer.isPlaying();
            nativePlayer.setOutputBitDepth(outputBitDepth);
            if (path != null) {
                open(path, trimStart, trimEnd, seekPos, isPlaying);
            }
        }
    }

    /**
     * In mode 0 the branch depends on MultiPlayer's cached playing flag, not on a query to
     * MediaPlayer.
     */
    public void togglePlayState() {
        if (decodingMode == 0) {
            if (multiPlayer == null) {
                return;
            }
            if (multiPlayer.isPlaying()) {
                multiPlayer.pause();
            } else {
                multiPlayer.start();
            }
        } else {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.togglePlayState();
        }
    }

    public void setResampler(int resampler) {
        if (decodingMode != 0) {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.setResampler(resampler);
        }
    }

    public void setResamplerDither(int rt) {
        if (decodingMode != 0) {
            if (nativePlayer == null) {
                return;
            }
            nativePlayer.setResamplerDither(rt);
        }
    }

    /**
     * Falls to the native branch whenever no MultiPlayer exists, even in mode 0. In that case
     * nativePlayer is also null and false is returned.
     */
    public boolean isPlaying() {
        boolean isPlaying;
        if (decodingMode != 0 || multiPlayer == null) {
            NativePlayer player = nativePlayer;
            if (player == null) {
                return false;
            }
            isPlaying = player.isPlaying();
            Log.d("AudioPlayer", "isPlaying from native:" + isPlaying);
        } else {
            isPlaying = multiPlayer.isPlaying();
            Log.d("AudioPlayer", "isPlaying from multi:" + isPlaying);
        }
        return isPlaying;
    }

    /**
     * Returns engine position minus trimStart, floored at minPosition. With trimStart 1000 and
     * minPosition 5000, an engine reading of 5900 gives 4900, which is below the floor, so 5000 is
     * returned; a reading of 7000 gives 6000.
     */
    public int getPosition() {
        int pos = 0;
        if (decodingMode == 0) {
            if (multiPlayer != null) {
                pos = multiPlayer.getCurrentPosition() - trimStart;
            }
            Log.d("AudioPlayer", "position:" + pos);
        } else {
            pos = nativePlayer.getSeekPos() - trimStart;
            Log.d("AudioPlayer", "position:" + pos);
        }
        return minPosition > pos ? minPosition : pos;
    }

    public void stopFftThread() {
        if (decodingMode == 0) {
            return;
        }
        if (nativePlayer == null) {
            return;
        }
        nativePlayer.stopFftThread();
    }

    /**
     * Releases the engine for the current mode, then drops the handler, the service and both
     * engine references.
     */
    public void release() {
        if (decodingMode == 0) {
            multiPlayer.release();
            multiPlayer.releaseNext();
        } else {
            nativePlayer.release();
        }
        handler = null;
        service = null;
        multiPlayer = null;
        nativePlayer = null;
    }

    /**
     * Pairs a current MediaPlayer with an optional preloaded next one. prepared and playing are
     * tracked here rather than queried from MediaPlayer. start, stop, pause, seekTo and the
     * position and play-state reads do nothing, or return 0 or false, until a source has prepared.
     */
    private class MultiPlayer {
        private GaplessMediaPlayer currentPlayer;
        private GaplessMediaPlayer nextPlayer;
        /**
         * Set by AudioPlayer right after construction; both listeners below send through it.
         */
        private Handler handler;

        /**
         * True only after setSource succeeds on the current player. It is cleared by stop and by a
         * server-died error.
         */
        private boolean prepared;
        private boolean playing;


        public MultiPlayer() {
            this.currentPlayer = new GaplessMediaPlayer();
            this.prepared = false;
            // A partial wake lock keeps the CPU running during playback while the screen is off.
            this.currentPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
        }

        OnCompletionListener completionListener = new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.d("AudioPlayer", "onCompletion()");
                // When the finished player is the current one and a next player is ready, the next
                // player is promoted and message 7 is sent, the same code the native engine uses
                // on track end. Otherwise messages 1 then 2 are sent.
                if (mp == currentPlayer && nextPlayer != null) {
                    currentPlayer.release();
                    currentPlayer = nextPlayer;
                    nextPlayer = null;
                    handler.sendEmptyMessage(7);
                    return;
                }
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(2);
            }
        };

        OnErrorListener errorListener = new OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("AudioPlayer", "OnError, what:" + what);
                // Returning true marks every error as handled, so MediaPlayer does not go on to
                // call the completion listener.
                if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                    handler.sendEmptyMessage(8);
                    Log.d("AudioPlayer", "Error: " + what + "," + extra);
                    return true;
                }
                // A dead media server invalidates the player. prepared is cleared first so calls
                // made meanwhile are ignored, then a fresh unprepared player replaces it and
                // message 3 is posted after 2000 ms.
                prepared = false;
                currentPlayer.release();
                currentPlayer = new GaplessMediaPlayer();
                currentPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
                handler.sendMessageDelayed(handler.obtainMessage(3), 2000);
                return true;
            }
        };

        // Chains to a next player by hand when MediaPlayer.setNextMediaPlayer is unavailable
        class GaplessMediaPlayer extends MediaPlayer implements OnCompletionListener {
            /**
             * Used only under manual chaining: the app's completion listener and the queued next
             * player are held here instead of being passed to MediaPlayer.
             */
            private OnCompletionListener completionListener;
            private MediaPlayer nextPlayer;
            /**
             * True selects manual chaining. The constructor sets it false when MediaPlayer
             * declares setNextMediaPlayer.
             */
            private boolean gaplessSupported = true;

            public GaplessMediaPlayer()
            {
                // Reflection probes for the platform method. When it is absent, this player
                // registers itself with super as completion listener, so onCompletion below can
                // start the next player.
                try {
                    MediaPlayer.class.getMethod("setNextMediaPlayer", new Class[]{MediaPlayer.class});
                    this.gaplessSupported = false;
                } catch (NoSuchMethodException e) {
                    this.gaplessSupported = true;
                    super.setOnCompletionListener(this);
                }
            }

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (nextPlayer != null) {
                    SystemClock.sleep(50);
                    nextPlayer.start();
                }
                completionListener.onCompletion(this);
            }

            @Override
            public void setNextMediaPlayer(MediaPlayer next) {
                // With platform support, both this and setOnCompletionListener pass straight to
                // MediaPlayer; otherwise they only store the value.
                if (gaplessSupported) {
                    nextPlayer = next;
                } else {
                    super.setNextMediaPlayer(next);
                }
            }

            @Override
            public void setOnCompletionListener(OnCompletionListener listener) {
                if (gaplessSupported) {
                    completionListener = listener;
                } else {
                    super.setOnCompletionListener(listener);
                }
            }
        }

        public void setHandler(Handler handler) {
            this.handler = handler;
        }

        /**
         * On success any earlier next player is dropped, leaving open to queue a new one. On
         * failure message 8 is sent and prepared stays false, so later controls are ignored.
         */
        public void initialize(String path) {
            prepared = setSource(currentPlayer, path);
            if (prepared) {
                setNextDataSource(null);
            } else {
                handler.sendEmptyMessage(8);
            }
            Log.d("AudioPlayer", "is initialized:" + prepared);
        }

        private boolean setSource(MediaPlayer player, String path) {
            try {
                player.reset();
                player.setOnPreparedListener(null);
                if (path.startsWith("content://")) {
                    player.setDataSource(service, Uri.parse(path));
                } else {
                    player.setDataSource(path);
                }
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                player.prepare();
            } catch (Exception e) {
                return false;
            }
            // Listeners are attached only after prepare succeeds.
            player.setOnCompletionListener(completionListener);
            player.setOnErrorListener(errorListener);
            // Announces the session to audio effect apps through the standard open-session
            // broadcast. The id comes from currentPlayer, which a next player shares because
            // setNextDataSource copies the id before calling here.
            Intent intent = new Intent("android.media.action.OPEN_AUDIO_EFFECT_CONTROL_SESSION");
            intent.putExtra("android.media.extra.AUDIO_SESSION", getAudioSessionId());
            intent.putExtra("android.media.extra.PACKAGE_NAME", service.getPackageName());
            service.sendBroadcast(intent);
            return true;
        }

        /**
         * Returns -1 when the player throws instead of returning an id.
         */
        public int getAudioSessionId() {
            try {
                return currentPlayer.getAudioSessionId();
            } catch (Exception e) {
                return -1;
            }
        }

        public void start() {
            if (!prepared) {
                return;
            }
            currentPlayer.start();
            playing = true;
            Log.d("AudioPlayer", "start:" + playing);
        }

        /**
         * Resets rather than stopping, so the source must be set again through initialize before
         * start works.
         */
        public void stop() {
            if (!prepared) {
                return;
            }
            currentPlayer.reset();
            prepared = false;
            playing = false;
            Log.d("AudioPlayer", "stop:" + playing);
        }

        public void release() {
            stop();
            currentPlayer.release();
        }

        public void pause() {
            if (!prepared) {
                return;
            }
            currentPlayer.pause();
            playing = false;
            Log.d("AudioPlayer", "pause:" + isPlaying());
        }

        /**
         * Gives 0 when unprepared or on an exception; AudioPlayer then subtracts trimStart from
         * it.
         */
        public int getCurrentPosition() {
            if (!prepared) {
                return 0;
            }
            try {
                return currentPlayer.getCurrentPosition();
            } catch (Exception e) {
                return 0;
            }
        }

        public void seekTo(int whereto) {
            if (prepared) {
                currentPlayer.seekTo(whereto);
            }
        }


        /**
         * Unlinks the current player first and releases any old next player. It then builds a new
         * one sharing the current session id and links it only if it prepares. A null path or a
         * failed prepare leaves no next player.
         */
        public void setNextDataSource(String path) {
            currentPlayer.setNextMediaPlayer(null);
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            if (path == null) {
                return;
            }
            nextPlayer = new GaplessMediaPlayer();
            nextPlayer.setWakeMode(service, 1);
            nextPlayer.setAudioSessionId(getAudioSessionId());
            if (setSource(nextPlayer, path)) {
                currentPlayer.setNextMediaPlayer(nextPlayer);
            } else {
                nextPlayer.release();
                nextPlayer = null;
            }
        }

        public void setVolume(float vol) {
            currentPlayer.setVolume(vol, vol);
        }

        /**
         * Reports the cached flag set by start and cleared by pause and stop; it is always false
         * while unprepared.
         */
        public boolean isPlaying() {
            if (!prepared) {
                return false;
            }
            Log.d("AudioPlayer", toString() + " isPlaying:" + playing);
            return playing;
        }

        public void releaseNext() {
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
        }

    }

}
