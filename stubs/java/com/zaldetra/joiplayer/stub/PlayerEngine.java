package com.zaldetra.joiplayer.stub;

import android.content.Context;

import com.zaldetra.joiplayer.player.NativePlayer;
import com.zaldetra.joiplayer.player.Visualizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the native FFmpeg library player-core, engine side: the JNI functions of
 * stubs/player-core/player_core.c forward NativePlayer's native methods here, with the
 * NativePlayer first. No sound is made: each player is a position clock in wall-clock time with
 * its own thread, which reports prepared, the end of the track (or of the trimmed range) and
 * errors to the PlaybackListener, and, while visualization is on and the clock runs, sends
 * spectrum frames of the file's own samples to Visualizer (for the files the JDK decodes: WAV,
 * AIFF, AU; other files give none).
 */
public final class PlayerEngine implements Runnable {

    private static final Map<NativePlayer, PlayerEngine> ENGINES = new IdentityHashMap<>();

    /** Samples per spectrum frame (giving FFT_SIZE / 2 bins), and ms between frames. */
    private static final int FFT_SIZE = 512;
    private static final int FRAME_MS = 50;
    private static final double[] COS = new double[FFT_SIZE];
    private static final double[] SIN = new double[FFT_SIZE];

    static {
        for (int i = 0; i < FFT_SIZE; i++) {
            COS[i] = Math.cos(2 * Math.PI * i / FFT_SIZE);
            SIN[i] = Math.sin(2 * Math.PI * i / FFT_SIZE);
        }
    }

    private final ArrayDeque<Runnable> events = new ArrayDeque<>();
    private NativePlayer.PlaybackListener listener;
    private boolean released;

    private String path;
    private boolean prepared;
    /** Where the range given to open() ends, in ms of the file. */
    private int end;
    private boolean playing;
    /** Position at clockStart (nanoTime) while playing; the position while not. */
    private long position;
    private long clockStart;

    private boolean visualization;
    /** Set by stopFftThread: no frames until play starts the clock again. */
    private boolean fftStopped;
    private long nextFrame;
    /** Mono samples of the open file, decoded at the first frame; an empty array if undecodable. */
    private short[] samples;
    private int sampleRate;

    private PlayerEngine() {
    }

    private static PlayerEngine of(NativePlayer player) {
        synchronized (ENGINES) {
            PlayerEngine engine = ENGINES.get(player);
            if (engine == null) {
                throw new IllegalStateException("initPlayer was not called");
            }
            return engine;
        }
    }

    // ---- NativePlayer's native methods ----

    public static void initPlayer(NativePlayer player, Context context) {
        PlayerEngine engine = new PlayerEngine();
        synchronized (ENGINES) {
            ENGINES.put(player, engine);
        }
        Thread thread = new Thread(engine, "player-core engine");
        thread.setDaemon(true);
        thread.start();
    }

    public static void setPlaybackListener(NativePlayer player, NativePlayer.PlaybackListener listener) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            engine.listener = listener;
        }
    }

    public static void open(NativePlayer player, String path, boolean autoPlay, int trimStart, int trimLength, int outputMode) {
        PlayerEngine engine = of(player);
        int duration = PlayerCore.duration(path);
        synchronized (engine) {
            engine.path = path;
            engine.samples = null;
            engine.playing = false;
            engine.position = 0;
            engine.prepared = duration >= 0;
            if (!engine.prepared) {
                engine.post(false);
                return;
            }
            engine.end = trimLength > 0 ? Math.min(trimStart + trimLength, duration) : duration;
            engine.post(true);
            if (autoPlay) {
                engine.setPlaying(true);
            }
        }
    }

    public static void play(NativePlayer player) {
        of(player).setPlaying(true);
    }

    public static void pause(NativePlayer player) {
        of(player).setPlaying(false);
    }

    public static void togglePlayState(NativePlayer player) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            engine.setPlaying(!engine.playing);
        }
    }

    public static void stop(NativePlayer player) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            engine.setPlaying(false);
            engine.position = 0;
        }
    }

    public static void seek(NativePlayer player, int position) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            if (!engine.prepared) {
                return;
            }
            engine.position = Math.max(0, Math.min(position, engine.end));
            engine.clockStart = System.nanoTime();
            engine.notifyAll();
        }
    }

    public static int getSeekPos(NativePlayer player) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            return (int) engine.position();
        }
    }

    public static boolean isPlaying(NativePlayer player) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            return engine.playing;
        }
    }

    public static void release(NativePlayer player) {
        PlayerEngine engine;
        synchronized (ENGINES) {
            engine = ENGINES.remove(player);
        }
        if (engine != null) {
            synchronized (engine) {
                engine.released = true;
                engine.notifyAll();
            }
        }
    }

    /** Volume, resampler and output settings shape only the sound, which the stand-in doesn't make. */
    public static void setVolume(NativePlayer player, float volume) {
    }

    public static void setResampler(NativePlayer player, int resampler) {
    }

    public static void setResamplerCutoff(NativePlayer player, float cutoff) {
    }

    public static void setResamplerDither(NativePlayer player, int dither) {
    }

    public static void setOutputBitDepth(NativePlayer player, int bitDepth) {
    }

    public static void setVisualizationEnabled(NativePlayer player, boolean enabled) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            engine.visualization = enabled;
            engine.notifyAll();
        }
    }

    public static void stopFftThread(NativePlayer player) {
        PlayerEngine engine = of(player);
        synchronized (engine) {
            engine.fftStopped = true;
        }
    }

    // ---- the clock ----

    private long position() {
        return playing ? position + (System.nanoTime() - clockStart) / 1000000 : position;
    }

    private synchronized void setPlaying(boolean play) {
        if (!prepared || play == playing || (play && position >= end)) {
            return;
        }
        position = position();
        clockStart = System.nanoTime();
        playing = play;
        fftStopped &= !play;
        notifyAll();
    }

    /** Queues prepared (true) or error (false) for the engine thread. Caller holds the lock. */
    private void post(final boolean ok) {
        final NativePlayer.PlaybackListener l = listener;
        if (l != null) {
            events.add(new Runnable() {
                @Override
                public void run() {
                    if (ok) {
                        l.onPrepared();
                    } else {
                        l.onError();
                    }
                }
            });
            notifyAll();
        }
    }

    /**
     * The engine thread: delivers queued events, ends the track when the clock reaches the end
     * of the range, and makes a spectrum frame every FRAME_MS while playing with visualization
     * on. Listeners are called without the lock held, so they may call back into the player.
     */
    @Override
    public void run() {
        while (true) {
            Runnable event = null;
            float[] frame = null;
            int rate = 0;
            synchronized (this) {
                if (released) {
                    return;
                }
                if (!events.isEmpty()) {
                    event = events.poll();
                } else if (playing && position() >= end) {
                    position = end;
                    playing = false;
                    final NativePlayer.PlaybackListener l = listener;
                    if (l != null) {
                        event = new Runnable() {
                            @Override
                            public void run() {
                                l.onTrackEnded();
                            }
                        };
                    }
                } else if (playing && visualization && !fftStopped && System.nanoTime() >= nextFrame) {
                    nextFrame = System.nanoTime() + FRAME_MS * 1000000L;
                    if (samples == null) {
                        decode();
                    }
                    frame = spectrum(position());
                    rate = sampleRate;
                } else {
                    long wait = 0;
                    if (playing) {
                        wait = Math.max(1, end - position());
                        if (visualization && !fftStopped) {
                            wait = Math.max(1, Math.min(wait, (nextFrame - System.nanoTime()) / 1000000));
                        }
                    }
                    try {
                        wait(wait);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
            }
            if (event != null) {
                event.run();
            }
            if (frame != null) {
                Visualizer.getInstance().onFftDataCapture(frame, frame.length, rate);
            }
        }
    }

    /** Decodes the open file to mono 16-bit samples through the JDK; none if it can't. */
    private void decode() {
        samples = new short[0];
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(path))) {
            AudioFormat source = in.getFormat();
            AudioFormat pcm = new AudioFormat(source.getSampleRate(), 16, source.getChannels(), true, false);
            AudioInputStream decoded = AudioSystem.getAudioInputStream(pcm, in);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            for (int n; (n = decoded.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            byte[] data = bytes.toByteArray();
            int channels = pcm.getChannels();
            short[] mono = new short[data.length / (2 * channels)];
            for (int i = 0; i < mono.length; i++) {
                int sum = 0;
                for (int c = 0; c < channels; c++) {
                    int at = (i * channels + c) * 2;
                    sum += (short) ((data[at] & 0xff) | (data[at + 1] << 8));
                }
                mono[i] = (short) (sum / channels);
            }
            samples = mono;
            sampleRate = (int) pcm.getSampleRate();
        } catch (Exception e) {
            // not a format the JDK decodes: no frames
        }
    }

    /**
     * Power spectrum (|X(k)|^2 of FFT_SIZE samples, unnormalised, k below FFT_SIZE / 2) at the
     * position, or null when there are no samples there.
     */
    private float[] spectrum(long positionMs) {
        int first = (int) (positionMs * sampleRate / 1000);
        if (first + FFT_SIZE > samples.length) {
            return null;
        }
        float[] power = new float[FFT_SIZE / 2];
        for (int k = 0; k < power.length; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < FFT_SIZE; i++) {
                int angle = k * i % FFT_SIZE;
                re += samples[first + i] * COS[angle];
                im -= samples[first + i] * SIN[angle];
            }
            power[k] = (float) (re * re + im * im);
        }
        return power;
    }
}
