package com.zaldetra.joiplayer.player;

import android.content.Context;

/**
 * Java binding of the playback engine in the native library player-core: FFmpeg decoding, output
 * through OpenSL ES or AudioTrack, resampling and a spectrum (FFT) thread that feeds Visualizer.
 * Positions are absolute milliseconds in the file. The engine reports to the PlaybackListener from
 * its own thread.
 */
public class NativePlayer {

    static {
        System.loadLibrary("player-core");
    }

    public interface PlaybackListener {
        /** The file opened by open() is ready to play. */
        void onPrepared();

        /** Playback reached the end of the file, or of the range given to open(). */
        void onTrackEnded();

        /** The file could not be opened or decoded. */
        void onError();
    }

    /** Sets up the engine and its thread; called once, before any other call. */
    public native void initPlayer(Context context);

    public native void setPlaybackListener(PlaybackListener listener);

    /**
     * Opens path at position 0, prepared but paused unless autoPlay. The range given by trimStart
     * and trimLength (ms; the caller passes the track's offset and duration, 0 for the whole
     * file) ends playback early. outputMode 0 plays through OpenSL ES, 1 through AudioTrack.
     */
    public native void open(String path, boolean autoPlay, int trimStart, int trimLength, int outputMode);

    public native void play();

    public native void pause();

    public native void togglePlayState();

    /** Stops playback and rewinds to 0. */
    public native void stop();

    public native void seek(int position);

    public native int getSeekPos();

    public native boolean isPlaying();

    /** Frees the engine; the object can't be used afterwards. */
    public native void release();

    public native void setVolume(float volume);

    public native void setResampler(int resampler);

    public native void setResamplerCutoff(float cutoff);

    public native void setResamplerDither(int dither);

    public native void setOutputBitDepth(int bitDepth);

    /** Starts or stops the spectrum frames sent to Visualizer while playing. */
    public native void setVisualizationEnabled(boolean enabled);

    /** Stops the spectrum thread; play() starts it again. */
    public native void stopFftThread();
}
