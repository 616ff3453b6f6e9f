/*
 * Reports which lyric line is current as playback runs, by calling the subclass's onLineChanged on
 * a background handler thread. Public calls post what codes to that thread: 1 only sets the
 * position, 2 sets it and starts timing, and 0 fires when the next line's time arrives and
 * schedules the one after it. setLyrics must come first, since the other posting methods return at
 * once while lyrics is null. setLyrics alone posts code 1, so lines advance only after seek or
 * after startAt with seek true.
 */
package com.zaldetra.joiplayer.lyrics;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.util.Log;

/**
 * 歌词显示
 */

public abstract class LyricsDisplayer implements Handler.Callback {


    private Lyrics lyrics;
    /**
     * Playback time in milliseconds, the same unit as the synced keys; scheduleNext moves it
     * forward to each key it waits for.
     */
    private long position;
    /**
     * currentLine is the working result of updatePosition, while currentIndex is the index last
     * reported and the one getCurrentIndex returns; -1 means before the first line.
     */
    private int currentLine = -1;
    private int currentIndex = -1;
    private Runnable noopTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    private HandlerThread thread;
    private Handler handler;

    public LyricsDisplayer() {
        thread = new HandlerThread("lrcDisplayer", Process.THREAD_PRIORITY_FOREGROUND);
        thread.start();
        // Binding the handler to the thread's looper makes handleMessage, and so onLineChanged,
        // run on that thread rather than on the caller's.
        handler = new Handler(thread.getLooper(), this);
    }

    /**
     * Finds the line in effect at position without scheduling. With keys 500, 5000, 9000: position
     * 100 gives -1, 600 gives 0, 6000 gives 1, and 10000 gives 2, the last line. Unsynced lyrics
     * only store the position.
     */
    private void updatePosition(int position) {
        this.position = position;
        if (lyrics == null) {
            return;
        }
        currentLine = -1;
        if (lyrics.synced) {
            // TreeMap keys come out in ascending order, so the first key past the position belongs
            // to the line after the current one.
            Long[] array = new Long[lyrics.lines.keySet().size()];
            lyrics.lines.keySet().toArray(array);
            int i = 0;
            for (; i < array.length; i++) {
                if (array[i] > this.position) {
                    currentLine = Math.max(i - 1, -1);
                    break;
                }
            }
            if (currentLine == -1 && i > 0) {
                currentLine = i - 1;
            }
            currentIndex = currentLine;
            onLineChanged(currentIndex);
        }
    }

    private void scheduleNext() {
        // Unsynced lyrics are keyed by line number, not time: like updatePosition, no line follows
        // the position.
        if (lyrics == null || !lyrics.synced) {
            return;
        }
        long next = 0;
        int index = 0;
        for (Long line : lyrics.lines.keySet()) {
            next = line;
            if (next > position) {
                currentIndex = index - 1;
                break;
            }
            index++;
        }
        if (index == lyrics.lines.size()) {
            onLineChanged(index-1);
            return;
        }
        onLineChanged(currentIndex);
        Log.d("LyricsDisplayer","index:" + currentIndex +" current:"+position +" next:"+next);
        handler.sendEmptyMessageDelayed(0, next - position);
        // Setting position to the awaited key, not to real playback time, lets the next run start
        // from that line; any drift from playback is corrected only by a new seek or startAt.
        position = next;
    }

    public void stop() {
        if (lyrics == null) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
    }

    /**
     * Message 2 sets the position and restarts scheduling, dropping any pending next-line message.
     */
    public void seek(int position) {
        if (lyrics == null) {
            return;
        }
        Message message = Message.obtain();
        message.what = 2;
        // The int is boxed to Integer here and unboxed by the (int) cast in handleMessage.
        message.obj = position;
        handler.sendMessage(message);
    }

    public void startAt(int position, boolean seek) {
        if (lyrics == null) {
            return;
        }
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        Message message = Message.obtain();
        if (seek) {
            message.what = 2;
        } else {
            message.what = 1;
        }
        message.obj = position;
        handler.sendMessage(message);
    }

    public void setLyrics(Lyrics lyrics,int position) {
        this.lyrics = lyrics;
        startAt(position,false);
    }

    /**
     * Clears pending messages and the indices but keeps the lyrics, so seek and startAt still work
     * afterwards.
     */
    public void reset() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        handler.removeMessages(2);
        position = 0;
        currentLine = -1;
        currentIndex = -1;
    }

    public abstract void onLineChanged(int index);

    /**
     * Sets handler to null and stops the thread, so no method that uses the handler may run after
     * it; a second call does nothing because thread is already null.
     */
    public void release() {
        if (thread != null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler = null;
            thread.quit();
            thread = null;
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 0:
                scheduleNext();
                return true;
            case 1:
                updatePosition((int) message.obj);
                return true;
            case 2:
                handler.removeMessages(0);
                updatePosition((int) message.obj);
                scheduleNext();
                return true;
        }
        // Returning false for an unknown code leaves the message to the Handler's own
        // handleMessage.
        return false;
    }
}
