/*
 * Defines the remote-control contract of the playback service and the Binder stub that unpacks
 * calls to it. A caller in another process sends a transaction code and a Parcel. Stub.onTransact
 * checks the interface token, reads arguments in a fixed order, calls the matching abstract method
 * on the concrete service, and writes a no-exception marker followed by any result. Each method
 * has its own code from FIRST_CALL_TRANSACTION + 0 to + 40, and a client must use the same code,
 * token and argument order or it reads the wrong data. Booleans cross as ints, and the one object
 * result carries a presence flag.
 */
package com.zaldetra.joiplayer.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zaldetra.joiplayer.model.NextTrack;

public interface MediaPlaybackInterface extends IInterface {

    /**
     * Code +2, no arguments; the int result follows the no-exception marker.
     */
    int getQueueIndex();



    /**
     * Code +19. from is read before to, so a client must write them in that order.
     */
    void moveQueueItem(int from,int to);

    /**
     * Code +20; the single int read from the parcel is passed through unchanged.
     */
    void setRepeatMode(final int repeatmode);

    /**
     * Code +35. type is read first, then an int in which any nonzero value becomes true.
     */
    void setAudioEffect(int type,boolean param);

    /**
     * Code +3; the result crosses as 1 for true and 0 for false.
     */
    boolean isInitialized();

    /**
     * Code +4, with no arguments and no result beyond the marker.
     */
    void stop();

    /**
     * Code +27; one int argument.
     */
    void setAudioSession(int id);

    /**
     * Code +34; any nonzero int sent by the client means true.
     */
    void setMute(boolean mute);

    /**
     * Code +6, while next below uses +5, so codes do not follow declaration order.
     */
    void previous();

    void next();

    /**
     * Code +7; pause and playPause (+8) take no arguments and return only the marker.
     */
    void pause();

    void playPause();

    /**
     * Code +10; getPosition below uses +9. Both results are written as longs.
     */
    long getDuration();

    long getPosition();

    /**
     * Code +14; getTrackId below uses +16. Both return one long.
     */
    long getAlbumId();

    long getTrackId();

    /**
     * Code +18; the result is written with writeLongArray after the marker.
     */
    long[] getQueue();

    /**
     * Code +30; one int result.
     */
    int getQueueSize();

    /**
     * Code +33; stopService on the next line uses +36. Neither takes arguments.
     */
    void clearQueue();
    void stopService();

    /**
     * Code +11. The one long read from the parcel is this method's argument, and the long result
     * is written back.
     */
    long getAlbumIdForTrack(long l);

    /**
     * Code +12; getArtistName uses +13 and getAlbumName +15. Each string goes back through
     * writeString.
     */
    String getTrackTitle();

    String getArtistName();

    String getAlbumName();

    /**
     * Served under the code named getPath (+21).
     */
    String getFilePath();

    /**
     * Code +28; one int result.
     */
    int getAudioSessionIdOf();

    /**
     * Code +37; crosses as 1 or 0.
     */
    boolean isPlayingNow();

    /**
     * Code +24; getShuffleMode below uses +29. Both return an int.
     */
    int getRepeatMode();

    int getShuffleMode();

    /**
     * Code +31; setRepeat below uses +32. Each reads one int and treats nonzero as true.
     */
    void setShuffle(boolean shuffle);

    void setRepeat(boolean repeat);

    /**
     * Code +38; one int result.
     */
    int getPlaybackState();

    /**
     * Served under the code named seekPos (+22); one long result.
     */
    long getSeekPosition();

    /**
     * Code +0; reads one string argument.
     */
    void openFile(String str);

    /**
     * Code +25. i is read before playOrder, and one int is returned.
     */
    int getQueueItemAt(int i, int playOrder);

    /**
     * Code +17. The long array is read before the int flag.
     */
    void addNextTracks(long[] triks, int flag);

    /**
     * Code +26. It reads a long and returns an int.
     */
    int indexOfTrack(long trackId);

    /**
     * Code +40; the array is the only argument.
     */
    void enqueue(long[] list);

    /**
     * Code +23; one int argument.
     */
    void removeFromQueue(int position);

    /**
     * Code +1. The array is read before the int action.
     */
    void enqueueWithAction(long[] list, int action);

    /**
     * Code +39. The reply carries a presence int before the parcelled object.
     */
    NextTrack getNextTrack();


    /**
     * Server-side base: the service extends it and supplies the interface methods. Binder hands
     * incoming transactions to onTransact on a binder thread, so implementations can run alongside
     * the main thread.
     */
    abstract class Stub extends Binder implements MediaPlaybackInterface {

        /**
         * Interface token that callers write first and enforceInterface checks. It must match the
         * client's token exactly, and it is also the reply to INTERFACE_TRANSACTION queries.
         */
        private static final String DESCRIPTOR = "com.zaldetra.joiplayer.player.IMediaPlaybackService";

        public Stub() {
            // attachInterface lets queryLocalInterface return this object for the same token, so
            // callers in the same process reach the stub directly without marshalling.
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for every code listed here; any other code falls through to
         * Binder.onTransact.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query without enforceInterface, since that query
                    // carries no token.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_openFile:
                    // enforceInterface throws SecurityException when the token in the parcel
                    // differs from DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    this.openFile(data.readString());
                    // The marker comes before any result, so the client's readException sees
                    // success before it reads values.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_enqueueWithAction:
                    data.enforceInterface(DESCRIPTOR);
                    // createLongArray rebuilds the array from the length-prefixed data the client
                    // wrote.
                    long[] trislk = data.createLongArray();
                    int action = data.readInt();
                    this.enqueueWithAction(trislk,action);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getQueueIndex:
                    data.enforceInterface(DESCRIPTOR);
                    int curIndex = this.getQueueIndex();
                    reply.writeNoException();
                    reply.writeInt(curIndex);
                    return true;
                case TRANSACTION_isInitialized:
                    data.enforceInterface(DESCRIPTOR);
                    boolean is = this.isInitialized();
                    reply.writeNoException();
                    // Booleans cross as ints, 1 for true and 0 for false; every boolean result in
                    // this switch follows the same rule.
                    reply.writeInt(is?1:0);
                    return true;
                case TRANSACTION_stop:
                    data.enforceInterface(DESCRIPTOR);
                    this.stop();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_next:
                    data.enforceInterface(DESCRIPTOR);
                    this.next();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_previous:
                    data.enforceInterface(DESCRIPTOR);
                    this.previous();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_pause:
                    data.enforceInterface(DESCRIPTOR);
                    this.pause();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_playPause:
                    data.enforceInterface(DESCRIPTOR);
                    this.playPause();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPosition:
                    data.enforceInterface(DESCRIPTOR);
                    long position = this.getPosition();
                    reply.writeNoException();
                    reply.writeLong(position);
                    return true;
                case TRANSACTION_getDuration:
                    data.enforceInterface(DESCRIPTOR);
                    long duration = this.getDuration();
                    reply.writeNoException();
                    reply.writeLong(duration);
                    return true;
                case TRANSACTION_getAlbumIdForTrack:
                    data.enforceInterface(DESCRIPTOR);
                    long albumId = data.readLong();
                    // The long read here is passed straight through as the method's only argument.
                    long resultId = this.getAlbumIdForTrack(albumId);
                    reply.writeNoException();
                    reply.writeLong(resultId);
                    return true;
                case TRANSACTION_getTrackTitle:
                    data.enforceInterface(DESCRIPTOR);
                    String trackTitle = this.getTrackTitle();
                    reply.writeNoException();
                    reply.writeString(trackTitle);
                    return true;
                case TRANSACTION_getArtistName:
                    data.enforceInterface(DESCRIPTOR);
                    String artistName = this.getArtistName();
                    reply.writeNoException();
                    reply.writeString(artistName);
                    return true;
                case TRANSACTION_getAlbumId:
                    data.enforceInterface(DESCRIPTOR);
                    long getALbumId = this.getAlbumId();
                    reply.writeNoException();
                    reply.writeLong(getALbumId);
                    return true;
                case TRANSACTION_getAlbumName:
                    data.enforceInterface(DESCRIPTOR);
                    String getAlbumName = this.getAlbumName();
                    reply.writeNoException();
                    reply.writeString(getAlbumName);
                    return true;
                case TRANSACTION_getTrackId:
                    data.enforceInterface(DESCRIPTOR);
                    long trackId = this.getTrackId();
                    reply.writeNoException();
                    reply.writeLong(trackId);
                    return true;
                case TRANSACTION_addNextTracks:
                    data.enforceInterface(DESCRIPTOR);
                    long[] tricks = data.createLongArray();
                    int flag = data.readInt();
                    this.addNextTracks(tricks,flag);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getQueue:
                    data.enforceInterface(DESCRIPTOR);
                    long[] resultList = this.getQueue();
                    reply.writeNoException();
                    reply.writeLongArray(resultList);
                    return true;
                case TRANSACTION_moveQueueItem:
                    data.enforceInterface(DESCRIPTOR);
                    int from = data.readInt();
                    int to = data.readInt();
                    this.moveQueueItem(from,to);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setRepeatMode:
                    data.enforceInterface(DESCRIPTOR);
                    // The int read here is handed to setRepeatMode unchanged.
                    int positionIndex = data.readInt();
                    this.setRepeatMode(positionIndex);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPath:
                    data.enforceInterface(DESCRIPTOR);
                    // This code serves getFilePath.
                    String path = this.getFilePath();
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                case TRANSACTION_seekPos:
                    data.enforceInterface(DESCRIPTOR);
                    // This code serves getSeekPosition.
                    long seekPos = this.getSeekPosition();
                    reply.writeNoException();
                    reply.writeLong(seekPos);
                    return true;
                case TRANSACTION_removeFromQueue:
                    data.enforceInterface(DESCRIPTOR);
                    int queuePosition = data.readInt();
                    this.removeFromQueue(queuePosition);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getRepeatMode:
                    data.enforceInterface(DESCRIPTOR);
                    int repeatMode = this.getRepeatMode();
                    reply.writeNoException();
                    reply.writeInt(repeatMode);
                    return true;
                case TRANSACTION_getQueueItemAt:
                    data.enforceInterface(DESCRIPTOR);
                    int posiotn = data.readInt();
                    int playOrder = data.readInt();
                    int playerPosition =  this.getQueueItemAt(posiotn,playOrder);
                    reply.writeNoException();
                    reply.writeInt(playerPosition);
                    return true;
                case TRANSACTION_indexOfTrack:
                    data.enforceInterface(DESCRIPTOR);
                    long indexTrackId = data.readLong();
                    int deisiredResult = this.indexOfTrack(indexTrackId);
                    reply.writeNoException();
                    reply.writeInt(deisiredResult);
                    return true;
                case TRANSACTION_setAudioSessionId:
                    data.enforceInterface(DESCRIPTOR);
                    int desiredSessionId = data.readInt();
                    this.setAudioSession(desiredSessionId);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getAudioSessionIdOf:
                    data.enforceInterface(DESCRIPTOR);
                    int audioSession = this.getAudioSessionIdOf();
                    reply.writeNoException();
                    reply.writeInt(audioSession);
                    return true;
                case TRANSACTION_getShuffleMode:
                    data.enforceInterface(DESCRIPTOR);
                    int shuffleNode = this.getShuffleMode();
                    reply.writeNoException();
                    reply.writeInt(shuffleNode);
                    return true;
                case TRANSACTION_getQueueSize:
                    data.enforceInterface(DESCRIPTOR);
                    int size = this.getQueueSize();
                    reply.writeNoException();
                    reply.writeInt(size);
                    return true;
                case TRANSACTION_setShuffle:
                    data.enforceInterface(DESCRIPTOR);
                    int shuffle = data.readInt();
                    // Any nonzero int counts as true, so a client writing 1 or -1 enables shuffle
                    // either way.
                    this.setShuffle(shuffle!=0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setRepeat:
                    data.enforceInterface(DESCRIPTOR);
                    int repeat = data.readInt();
                    this.setRepeat(repeat!=0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_clearQueue:
                    data.enforceInterface(DESCRIPTOR);
                    this.clearQueue();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setMute:
                    data.enforceInterface(DESCRIPTOR);
                    int mute = data.readInt();
                    this.setMute(mute!=0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setAudioEffect:
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    int param = data.readInt();
                    // type is read before param, and param is turned into a boolean by a nonzero
                    // test.
                    this.setAudioEffect(type,param!=0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stopService:
                    data.enforceInterface(DESCRIPTOR);
                    this.stopService();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_isPlayingNow:
                    data.enforceInterface(DESCRIPTOR);
                    boolean isPlaying = this.isPlayingNow();
                    reply.writeNoException();
                    reply.writeInt(isPlaying?1:0);
                    return true;
                case TRANSACTION_getPlaybackState:
                    data.enforceInterface(DESCRIPTOR);
                    int playState = this.getPlaybackState();
                    reply.writeNoException();
                    reply.writeInt(playState);
                    return true;
                case TRANSACTION_getNextTrack:
                    data.enforceInterface(DESCRIPTOR);
                    NextTrack nextTrack = this.getNextTrack();
                    reply.writeNoException();
                    // A client must read this int first and unparcel a NextTrack only when it is
                    // 1; 0 means the method returned null.
                    if(nextTrack != null) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                        // call result.
                        nextTrack.writeToParcel(reply,Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else{
                        reply.writeInt(0);
                    }
                    return true;
                case TRANSACTION_enqueue:
                    data.enforceInterface(DESCRIPTOR);
                    long[] listEnqueue = data.createLongArray();
                    this.enqueue(listEnqueue);
                    reply.writeNoException();
                    return true;
            }
            // Codes not handled above, including system ones, go to the base Binder handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Offsets run from 0 through 40 with no gaps or repeats, though they are listed out of
         * order. A repeat would fail compilation as a duplicate case label, and a client must use
         * the same offsets for each method.
         */
        private static final  int TRANSACTION_openFile = (IBinder.FIRST_CALL_TRANSACTION + 0);
        private static final  int TRANSACTION_getQueueIndex = (IBinder.FIRST_CALL_TRANSACTION + 2);
        private static final  int TRANSACTION_getQueueSize = (IBinder.FIRST_CALL_TRANSACTION + 30);
        private static final  int TRANSACTION_isInitialized = (IBinder.FIRST_CALL_TRANSACTION + 3);
        private static final  int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 4);
        private static final  int TRANSACTION_previous = (IBinder.FIRST_CALL_TRANSACTION + 6);
        private static final  int TRANSACTION_next = (IBinder.FIRST_CALL_TRANSACTION + 5);
        private static final  int TRANSACTION_pause = (IBinder.FIRST_CALL_TRANSACTION + 7);
        private static final  int TRANSACTION_playPause = (IBinder.FIRST_CALL_TRANSACTION + 8);
        private static final  int TRANSACTION_getPosition = (IBinder.FIRST_CALL_TRANSACTION + 9);
        private static final  int TRANSACTION_getDuration = (IBinder.FIRST_CALL_TRANSACTION + 10);
        private static final  int TRANSACTION_getAlbumIdForTrack = (IBinder.FIRST_CALL_TRANSACTION + 11);
        private static final  int TRANSACTION_getTrackTitle = (IBinder.FIRST_CALL_TRANSACTION + 12);
        private static final  int TRANSACTION_getArtistName = (IBinder.FIRST_CALL_TRANSACTION + 13);
        private static final  int TRANSACTION_getAlbumId = (IBinder.FIRST_CALL_TRANSACTION + 14);
        private static final  int TRANSACTION_getAlbumName = (IBinder.FIRST_CALL_TRANSACTION + 15);
        private static final  int TRANSACTION_getTrackId = (IBinder.FIRST_CALL_TRANSACTION + 16);
        private static final  int TRANSACTION_addNextTracks = (IBinder.FIRST_CALL_TRANSACTION + 17);
        private static final  int TRANSACTION_getQueue = (IBinder.FIRST_CALL_TRANSACTION + 18);
        private static final  int TRANSACTION_moveQueueItem = (IBinder.FIRST_CALL_TRANSACTION + 19);
        /**
         * getPath and seekPos name the codes for getFilePath and getSeekPosition.
         */
        private static final  int TRANSACTION_getPath = (IBinder.FIRST_CALL_TRANSACTION + 21);
        private static final  int TRANSACTION_seekPos = (IBinder.FIRST_CALL_TRANSACTION + 22);
        private static final  int TRANSACTION_removeFromQueue = (IBinder.FIRST_CALL_TRANSACTION + 23);
        private static final  int TRANSACTION_getRepeatMode = (IBinder.FIRST_CALL_TRANSACTION + 24);
        private static final  int TRANSACTION_getQueueItemAt = (IBinder.FIRST_CALL_TRANSACTION + 25);
        private static final  int TRANSACTION_setAudioSessionId = (IBinder.FIRST_CALL_TRANSACTION + 27);
        private static final  int TRANSACTION_getAudioSessionIdOf = (IBinder.FIRST_CALL_TRANSACTION + 28);
        private static final  int TRANSACTION_getShuffleMode = (IBinder.FIRST_CALL_TRANSACTION + 29);
        private static final  int TRANSACTION_setShuffle = (IBinder.FIRST_CALL_TRANSACTION + 31);
        private static final  int TRANSACTION_setRepeat = (IBinder.FIRST_CALL_TRANSACTION + 32);
        private static final  int TRANSACTION_clearQueue = (IBinder.FIRST_CALL_TRANSACTION + 33);
        private static final  int TRANSACTION_setMute = (IBinder.FIRST_CALL_TRANSACTION + 34);
        private static final  int TRANSACTION_setAudioEffect = (IBinder.FIRST_CALL_TRANSACTION + 35);
        private static final  int TRANSACTION_stopService = (IBinder.FIRST_CALL_TRANSACTION + 36);
        private static final  int TRANSACTION_isPlayingNow = (IBinder.FIRST_CALL_TRANSACTION + 37);
        private static final  int TRANSACTION_getPlaybackState = (IBinder.FIRST_CALL_TRANSACTION + 38);
        private static final  int TRANSACTION_getNextTrack = (IBinder.FIRST_CALL_TRANSACTION + 39);
        /**
         * +1, +20 and +26 sit at the end of the list but fill their slots in the sequence.
         */
        private static final  int TRANSACTION_enqueueWithAction = (IBinder.FIRST_CALL_TRANSACTION + 1);
        private static final  int TRANSACTION_enqueue = (IBinder.FIRST_CALL_TRANSACTION + 40);
        private static final  int TRANSACTION_setRepeatMode = (IBinder.FIRST_CALL_TRANSACTION + 20);
        private static final  int TRANSACTION_indexOfTrack = (IBinder.FIRST_CALL_TRANSACTION + 26);
    }
}
