/*
 * Keeps one process-wide binder proxy to the playback service in the static field service and
 * wraps it in static methods. bind starts the service, binds it from an activity and records a
 * ConnectionForwarder under the wrapper context it created. The forwarder stores the proxy on
 * connect and clears it on disconnect, and unbind clears it once no binding is left. Most other
 * methods check service, make one binder call and catch RemoteException, answering false, null, 0
 * or -1 when unbound or failed. The queue editors run on AsyncExecutor, read the queue, edit that
 * list and write it back through setQueue, while the library-based ones first load tracks through
 * LibraryManager callbacks.
 */
package com.zaldetra.joiplayer.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.PathEntry;
import com.zaldetra.joiplayer.library.Playlist;
import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.lyrics.Lyrics;
import com.zaldetra.joiplayer.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers for binding to and controlling the {@link AudioPlaybackService}.
 */
public class AudioPlaybackController {

    private static final String TAG = "AudioPlaybackController";

    /**
     * Shared by every caller in the process. It is null until a ConnectionForwarder receives
     * onServiceConnected, and it goes back to null on disconnect or when unbind removes the last
     * entry of bindings. Calls made before the connection completes get the fallback values.
     */
    public static AudioPlaybackService2 service = null;
    /**
     * Maps the ContextWrapper created in each bind call to its forwarder; the ServiceToken hands
     * back that same wrapper object so unbind can look the entry up and release it.
     */
    private static HashMap<Context, AudioPlaybackController.ConnectionForwarder> bindings = new HashMap();

    /**
     * Bind to the player service
     *
     * @param context the {@link Context} to use
     * @param callback the {@link ServiceConnection} to use
     * @return The new instance of {@link ServiceToken}, or null if binding failed
     */
    public static AudioPlaybackController.ServiceToken bind(Activity context, ServiceConnection callback) {
        // An activity embedded in a parent binds through the parent; a top-level activity binds
        // through itself.
        Activity realActivity = context.getParent() == null ? context : context.getParent();
        ContextWrapper cw = new ContextWrapper(realActivity);
        // bindService below passes flags 0, without BIND_AUTO_CREATE, so the binding does not
        // create the service itself; this startService call is what brings it up, and a started
        // service keeps running after the last unbind.
        cw.startService(new Intent(cw, AudioPlaybackService.class));
        AudioPlaybackController.ConnectionForwarder cf = new AudioPlaybackController.ConnectionForwarder(callback);
        Intent intent = new Intent().setClass(cw, AudioPlaybackService.class);
        boolean succeed = cw.bindService(intent, cf, 0);
        if (succeed) {
            // Only successful bindings are recorded; on failure the caller gets null, and passing
            // that null to unbind just logs.
            bindings.put(cw, cf);
            return new AudioPlaybackController.ServiceToken(cw);
        } else {
            Log.e("Music", "Failed to bind to service");
            return null;
        }
    }

    /**
     * @param token The token received from {@link #bind}
     */
    public static void unbind(AudioPlaybackController.ServiceToken token) {
        if (token == null) {
            Log.e("MusicUtils", "Trying to unbind with null token");
        } else {
            ContextWrapper cw = token.context;
            // Removing the entry means a second unbind with the same token finds nothing and only
            // logs, instead of calling unbindService twice.
            AudioPlaybackController.ConnectionForwarder cf = bindings.remove(cw);
            if (cf == null) {
                Log.e("MusicUtils", "Trying to unbind for unknown Context");
            } else {
                cw.unbindService(cf);
                // Other activities may still be bound through the same proxy, so it is dropped
                // only when the map becomes empty.
                if (bindings.isEmpty()) {
                    service = null;
                }

            }
        }
    }

    /**
     * Sits between the system and the caller's ServiceConnection. On connect it stores the proxy
     * before calling the listener, so the listener's onServiceConnected can already use the static
     * methods. On disconnect it tells the listener first, while service still holds the old proxy,
     * and then clears it. A null listener is allowed.
     */
    private static class ConnectionForwarder implements ServiceConnection {
        ServiceConnection listener;

        ConnectionForwarder(ServiceConnection conn) {
            this.listener = conn;
        }

        public void onServiceConnected(ComponentName classname, IBinder obj) {
            service = AudioPlaybackService2.Stub.asInterface(obj);
            if (this.listener != null) {
                this.listener.onServiceConnected(classname, obj);
            }

        }

        public void onServiceDisconnected(ComponentName classname) {
            if (this.listener != null) {
                this.listener.onServiceDisconnected(classname);
            }

            service = null;
        }
    }

    /**
     * Opaque handle returned by bind; its only job is to carry the wrapper context back to unbind.
     */
    public static class ServiceToken {
        ContextWrapper context;

        ServiceToken(ContextWrapper context) {
            this.context = context;
        }
    }

    /**
     * Notices for the service. A new cover reaches binder stop(), which drops the cached art and
     * republishes the metadata, notification and widgets.
     */
    public static class PlayerRemote {
        /**
         * Does nothing while unbound; unlike the methods below, a RemoteException is not caught
         * here but thrown to the caller.
         */
        public static void notifyCoverChanged() throws RemoteException {
            if (service != null) {
                service.stop();
            }
        }
    }

    /**
     * Returns the binder's getRepeatMode() value. A failed call is caught without logging, so the
     * caller cannot tell it apart from an unbound service or a real 0.
     */
    public static int getPosition() {
        try {
            if (service != null) {
                return service.getRepeatMode();
            }
        } catch (RemoteException e) {
        }
        return 0; // Return 0 if the service is not available or an error occurs
    }

    /**
     * Hands the track to the binder's enqueue. True only means the call went through; false covers
     * both an unbound service and a RemoteException.
     */
    public static boolean playTrack(Track track) {
        try {
            if (service != null) {
                service.enqueue(track);
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Loads the album's tracks through LibraryManager and, in the callback, replaces the queue
     * with them starting at index 0. The Queue is labelled with type 1 and the album name;
     * playArtist, playFolder and playPlaylist follow the same pattern with types 2, 3 and 4. The
     * boolean from playQueue is dropped, so if the service is gone when the callback runs, nothing
     * happens and nobody is told.
     */
    public static void playAlbum(NamedItem items) {
        LibraryManager.getInstance(null).getAlbumTracks(items, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                playQueue(new Queue(1, items.name), tracks, 0);
            }
        });
    }

    public static void playArtist(NameSortItem artist) {
        LibraryManager.getInstance(null).getArtistTracks(artist, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                playQueue(new Queue(2, artist.name), tracks, 0);
            }
        });
    }

    public static void playFolder(PathEntry folder) {
        LibraryManager.getInstance(null).getFolderTracksAsync(folder, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                playQueue(new Queue(3, folder.path), tracks, 0);
            }
        });
    }

    public static void playPlaylist(Playlist playlist) {
        LibraryManager.getInstance(null).getPlaylistTracks(playlist, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                // A playlist's queue is labelled by its creation time converted to a string, not
                // by a name.
                playQueue(new Queue(4, String.valueOf(playlist.createdAt)), tracks, 0);
            }
        });
    }

    /**
     * Replaces the whole queue in one binder call, with startIndex picking the first entry; the
     * four play* loaders above pass index 0.
     */
    public static boolean playQueue(Queue queue, List<Track> tracks, int startIndex) {
        try {
            if (service != null) {
                service.setQueue(queue, tracks, startIndex);
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Forwards to the binder's toggleRepeat() and returns true once the call has been made.
     */
    public static boolean stopPlayback() {
        try {
            if (service != null) {
                service.toggleRepeat();
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Forwards to the binder's previous(). The try sits inside the null check here, but the
     * results match the other forwarders: false when unbound or on failure.
     */
    public static boolean playPause() {
        if (service != null) {
            try {
                service.previous();
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return false;
    }

    /**
     * Moves or inserts the track so it sits right after the current queue position. It runs on the
     * executor thread because it makes several blocking binder calls, and each read is a separate
     * call, so the queue can change between them. If a track is current, it first re-issues playAt
     * with the values of getQueueIndex() and isPlaying(). It stops early when the next track
     * already has the same path; otherwise it edits the list returned by getQueue and writes it
     * back whole through setQueue. Tracks are matched by path only.
     */
    public static void playNext(Track track) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // playing marks whether the track was found in the queue, not playback state;
                // oldPos becomes the insertion index.
                boolean playing = false;
                int oldPos = -1;

                if (getCurrentTrack() != null) {
                    playIndex(getQueueIndex(), isPlaying());
                }

                Track next = getNextTrack();
                if (next != null && next.path.equals(track.path)) {
                    return;
                }

                List<Track> currentQueue = getQueue();
                // With no queue (unbound or failed call) the result is a one-track list; setQueue
                // then does nothing if the service is still unbound.
                if (currentQueue == null) {
                    currentQueue = new ArrayList<>();
                    currentQueue.add(track);
                } else if (currentQueue.size() == 0) {
                    currentQueue.add(track);
                } else {
                    // pos is -1 when the index call fails, and the range checks below send that
                    // case to index 0.
                    int pos = getQueueIndex();
                    int trackPos = -1;
                    for (int i = 0; i < currentQueue.size(); i++) {
                        if (currentQueue.get(i).path.equals(track.path)) {
                            trackPos = i;
                            playing = true;
                            break;
                        }
                    }
                    // Example with queue [A,B,C,D] and pos 1: moving D (trackPos 3) gives oldPos
                    // 2, removal leaves [A,B,C], and insertion gives [A,B,D,C]. Moving A with pos
                    // 2 gives oldPos 2, because removing index 0 shifts the current track C down
                    // to 1, so [B,C,D] becomes [B,C,A,D], again right after C.
                    if (playing) {
                        if (pos >= 0 && pos < currentQueue.size()) {
                            if (trackPos < pos) {
                                oldPos = pos;
                            } else {
                                oldPos = pos + 1;
                            }
                        } else {
                            oldPos = 0;
                        }
                        currentQueue.remove(trackPos);
                        currentQueue.add(oldPos, track);
                    } else {
                        // A track not yet queued is inserted after the current one, so [A,B,C]
                        // with pos 1 becomes [A,B,X,C]; a position outside the list puts it at the
                        // front.
                        if (pos >= 0 && pos < currentQueue.size()) {
                            oldPos = pos + 1;
                        } else {
                            oldPos = 0;
                        }
                        currentQueue.add(oldPos, track);
                    }
                }
                // The full edited list goes back through setQueue, which calls the binder's
                // addTracks.
                setQueue(currentQueue);
            }
        });
    }

    /**
     * Returns the binder's getQueueSize() value, or -1 when unbound or failed. playNext, addTracks
     * and deleteTrack use this as the current position and pass it to playAt.
     */
    public static int getQueueIndex() {
        try {
            if (service != null) {
                return service.getQueueSize();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }

    /**
     * Sends the list to the binder's addTracks; every read-edit-write path in this class ends
     * here.
     */
    public static boolean setQueue(List<Track> queueNames) {
        try {
            if (service != null) {
                service.addTracks(queueNames);
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * These getters return null when unbound or on a RemoteException, and callers such as playNext
     * and deleteTrack treat null as no track and carry on.
     */
    public static Track getCurrentTrack() {
        try {
            if (service != null) {
                return service.getCurrentTrack();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static List<Track> getQueue() {
        try {
            if (service != null) {
                return service.getQueue();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static Track getNextTrack() {
        try {
            if (service != null) {
                return service.getNextTrack();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Returns the binder's getPreviousTrack(), or null.
     */
    public static Track getQueueTrack() {
        try {
            if (service != null) {
                return service.getPreviousTrack();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static Lyrics getLyrics() {
        try {
            if (service != null) {
                return service.getLyrics();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    public static void setVolume(float volume) {
        try {
            if (service != null) {
                service.setVolume(volume);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Passes the int to the binder's setSpeed.
     */
    public static void setPlaybackMode(int position) {
        try {
            if (service != null) {
                service.setSpeed(position);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Passes the flag to the binder's setMute.
     */
    public static void setRepeat(boolean repeatAll) {
        try {
            if (service != null) {
                service.setMute(repeatAll);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public static void setShuffle(boolean shuffle) {
        try {
            if (service != null) {
                service.setShuffle(shuffle);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The add* loaders fetch tracks the same way as the play* ones, but they append them through
     * addTracks instead of replacing the queue.
     */
    public static void addPlaylist(Playlist playlist) {
        LibraryManager.getInstance(null).getPlaylistTracks(playlist, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                addTracks(tracks);
            }
        });
    }
    public static void addAlbum(NamedItem items) {
        LibraryManager.getInstance(null).getAlbumTracks(items, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                addTracks(tracks);
            }
        });
    }

    public static void addArtist(NameSortItem artist) {
        LibraryManager.getInstance(null).getArtistTracks(artist, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                addTracks(tracks);
            }
        });
    }

    public static void addFolder(PathEntry folder) {
        LibraryManager.getInstance(null).getFolderTracksAsync(folder, new LibraryManager.ResultCallback<Track>() {
            @Override
            public void onResult(List<Track> tracks) {
                addTracks(tracks);
            }
        });
    }

    /**
     * Appends only the tracks not already queued, on the executor thread. Like playNext, it first
     * re-issues playAt with the current index and isPlaying() when a track is current.
     */
    public static void addTracks(List<Track> tracks) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {

                if (getCurrentTrack() != null) {
                    playIndex(getQueueIndex(), isPlaying());
                }

                List<Track> currentQueue = getQueue();
                if (currentQueue == null) {
                    currentQueue = new ArrayList<>();
                }
                // removeAll uses Track.equals and modifies the caller's list in place. Example:
                // queue [A,B] and tracks [B,C] leave tracks [C], so the queue written back is
                // [A,B,C].
                tracks.removeAll(currentQueue);
                // When every track was already queued, nothing is written back.
                if (tracks.size() > 0) {
                    currentQueue.addAll(tracks);
                    setQueue(currentQueue);
                }
            }
        });
    }

    /**
     * Passes the int to the binder's setBalance.
     */
    public static void setRepeatMode(int repeatMode) {
        try {
            if (service != null) {
                service.setBalance(repeatMode);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Passes the value to the binder's setPlaybackMode.
     */
    public static void seekTo(int value) {
        try {
            if (service != null) {
                service.setPlaybackMode(value);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns the binder's getAudioSessionId(), or -1 when unbound or failed.
     */
    public static int getDuration() {
        try {
            if (service != null) {
                return service.getAudioSessionId();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return -1;
    }

    /**
     * Calls the binder's release(); errors are only logged.
     */
    public static void clearQueue() {
        try {
            if (service != null) {
                service.release();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Logs the value, then passes it to the binder's setPitch.
     */
    public static void setOutputBitDepth(int outputBitDepth) {
        try {
            if (service != null) {
                Log.d(TAG, "setOutputBitDepth:" + outputBitDepth);
                service.setPitch(outputBitDepth);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Passes the flag to the binder's setRepeat.
     */
    public static void setCrossfade(boolean crossFade) {
        try {
            if (service != null) {
                service.setRepeat(crossFade);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Calls the binder's playAt with the index and play flag; true only means the call was
     * delivered.
     */
    public static boolean playIndex(int i, boolean play) {
        try {
            if (service != null) {
                service.playAt(i, play);
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
    /**
     * Calls the binder's pause().
     */
    public static boolean previous() {
        try {
            if (service != null) {
                service.pause();
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
    /**
     * Returns the binder's isShuffling(), or false when unbound or failed; playNext and addTracks
     * pass this value on to playAt.
     */
    public static boolean isPlaying () {
        try {
            if (service != null) {
                return service.isShuffling();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
    public static boolean play() {
        try {
            if (service != null) {
                service.play();
                return true;
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }
    /**
     * Forwards to the binder's next() and returns false when unbound or on failure.
     */
    public static boolean next() {
        if (service != null) {
            try {
                service.next();
                return true;
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return false;
    }
    /**
     * Calls the binder's skipBack(); it returns nothing, so callers cannot see a failure.
     */
    public static void pause() {
        try {
            if (service != null) {
                service.skipBack();
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }
    /**
     * Calls the binder's clearQueue(); an unbound service and a RemoteException are both ignored
     * without logging.
     */
    public static void prepare() {
        if (service == null) return;
        try {
            service.clearQueue();
        } catch (RemoteException ignored) {
        }
    }
    /**
     * Returns the binder's isPlaying(), with false for no service or a failed call.
     */
    public static boolean isPrepared() {
        if (service == null) return false;
        try {
            return service.isPlaying();
        } catch (RemoteException ignored) {
            return false;
        }
    }
    public static int getRepeatMode() {
        // -1 stands for no service, a failed call or no sleep timer.
        if (service == null) return -1;
        try {
            // The value comes from the binder's getDuration().
            return service.getDuration();
        } catch (RemoteException ignored) {
            return -1;
        }
    }
    public static void addAndPlay(Track track) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Play the track if it is already queued, otherwise append it and play it
                final AudioPlaybackService2 s = service;
                if (s == null) {
                    return;
                }
                int position = -1;
                List<Track> queue = getQueue();
                if (queue != null && queue.size() > 0) {
                    for (int i = 0; i < queue.size(); i++) {
                        // Matching uses both path and offset, so entries of one cue file that
                        // share a path are told apart.
                        if (track.path.equals(queue.get(i).path) && track.offset == queue.get(i).offset) {
                            position = i;
                            break;
                        }
                    }
                }
                if (position != -1) {
                    try {
                        s.playAt(position, true);
                    } catch (RemoteException e) {
                        // Failures here go to printStackTrace rather than Log.
                        e.printStackTrace();
                    }
                } else {
                    // Example: queue [A,B] without the track becomes [A,B,C] and is set with start
                    // index 2, type 5 and a null label.
                    if (queue == null) {
                        queue = new ArrayList<>();
                    }
                    queue.add(track);
                    try {
                        s.setQueue(new Queue(5, null), queue, queue.size() - 1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Deletes the track's file, then removes the track from the library and the queue, on the
     * executor thread. Nothing else happens if File.delete fails, and a null or empty library list
     * ends the work after the file is already gone. When the deleted track is next in the queue,
     * playback is moved first. Then the matching library entries are removed, the queue is
     * rewritten without them, and MessageEvent(63) is posted.
     */
    public static void deleteTrack(Track track) {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(track.path);
                if (!file.delete()) return;

                List<Track> files = LibraryManager.getInstance(null).getTracks();
                if (files == null || files.size() == 0) {
                    return;
                }

                Track next = getNextTrack();
                // If the current track also has this path, playAt is re-issued at the current
                // index with play false; otherwise playPause() is called, which forwards to the
                // binder's previous().
                if (next != null && next.path.equals(track.path)) {
                    Track current = getCurrentTrack();
                    if (current != null && current.path.equals(track.path)) {
                        playIndex(getQueueIndex(), false);
                        Log.d(TAG, "delete temp track:"+ track.path );
                    } else {
                        playPause();
                    }
                }

                List<Track> toDelete = new ArrayList<>();
                for (int i = 0; i < files.size(); i++) {
                    if (track.path.equals(files.get(i).path)) {
                        toDelete.add(files.get(i));
                        // A cue file (fromCue) holds several entries sharing one path, so all of them
                        // are collected. Otherwise the first match is enough.
                        if (!track.fromCue) {
                            break;
                        }
                    }
                }
                for (Track item : toDelete) {
                    Log.d(TAG, "to remove track"+item.path + item.offset);
                }
                // removeTracks receives the collected entries.
                LibraryManager.getInstance(null).removeTracks(toDelete);
                List<Track> current = getQueue();
                // The queue's removeAll matches by Track.equals, and nothing is written back when
                // the queue is empty or no library entry matched.
                if (current != null && current.size() > 0 && toDelete.size() > 0) {
                    current.removeAll(toDelete);
                    setQueue(current);
                }
                // Posted whenever the file was deleted and the library list was not empty, even if
                // no entry matched.
                EventBus.getDefault().post(new MessageEvent(63));
            }
        });
    }

    /**
     * Logs the string, then passes it to the binder's setSource.
     */
    public static void setDecodingMode(String sampleSource) {
        try {
            if (service != null) {
                Log.d(TAG, "setDecodingMode:"+sampleSource);
                service.setSource(sampleSource);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Passes the path to the binder's loadFile.
     */
    public static void setDataSource(String path) {
        try {
            if (service != null) {
                service.loadFile(path);
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Calls the binder's skipTo; an unbound service and a failure are both ignored, so callers get
     * no result.
     */
    public static void setQueueIndex(int i, boolean play) {
        if (service == null) return;
        try {
            service.skipTo(i, play);
        } catch (RemoteException ignored) {
        }
    }
}
