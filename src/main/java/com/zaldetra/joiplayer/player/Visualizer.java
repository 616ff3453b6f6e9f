package com.zaldetra.joiplayer.player;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process singleton that fans the spectrum frames of the player engine (NativePlayer, while its
 * visualization is enabled) out to the registered listeners, on the main thread. release() only
 * drops the listeners: views still reach the same instance after the service is gone.
 */
public class Visualizer {

    /**
     * fft holds n bins of an unnormalised power spectrum from 0 to samplingRate / 2 (Hz).
     */
    public interface DataCaptureListener {
        void onDataCapture(float[] fft, int n, int samplingRate);
    }

    private static Visualizer instance;

    private final CopyOnWriteArrayList<DataCaptureListener> listeners = new CopyOnWriteArrayList<>();

    public static synchronized Visualizer getInstance() {
        if (instance == null) {
            instance = new Visualizer();
        }
        return instance;
    }

    /** A null listener, or one already added, is ignored. */
    public void addDataCaptureListener(DataCaptureListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeDataCaptureListener(DataCaptureListener listener) {
        listeners.remove(listener);
    }

    public void release() {
        listeners.clear();
    }

    /**
     * Called by the engine from its own thread with each frame; the listeners registered when the
     * frame reaches the main thread get it.
     */
    public void onFftDataCapture(final float[] fft, final int n, final int samplingRate) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (DataCaptureListener listener : listeners) {
                    listener.onDataCapture(fft, n, samplingRate);
                }
            }
        });
    }
}
