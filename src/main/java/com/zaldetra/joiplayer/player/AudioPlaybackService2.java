/*
 * Defines a Binder contract for driving an audio player from another process, with 42 operations
 * covering playback commands, queue changes, settings and state queries. A client passes the
 * IBinder it receives to Stub.asInterface and gets back either the in-process implementation or a
 * Proxy. Each Proxy method writes the descriptor token and its arguments in a fixed order, sends
 * them under a numeric code and then reads the reply. Stub.onTransact checks the token, reads the
 * arguments in that same order, calls the implementation and writes the result. The two sides
 * share only the descriptor string, the code numbering and the read/write order, so all three must
 * change together.
 */
package com.zaldetra.joiplayer.player;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zaldetra.joiplayer.library.Queue;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.lyrics.Lyrics;

import java.util.List;

/**
 * Every operation declares RemoteException because a proxy call crosses a Binder transaction that
 * can fail. An implementation reached locally through asInterface is called directly. Transaction
 * codes are assigned explicitly in Stub and Proxy, not derived from the order of these
 * declarations, so reordering them leaves the wire format unchanged.
 */
public interface AudioPlaybackService2 extends IInterface {
   void play() throws RemoteException;

   /**
    * Travels as a float under code 17, written with writeFloat and read with readFloat. getVolume
    * comes back as an int under code 38, and nothing in this file converts one form into the
    * other.
    */
   void setVolume(float volume) throws RemoteException;

   void seekTo(int position) throws RemoteException;

   /**
    * The boolean crosses as an int written after the position, 1 for true and 0 for false. The
    * stub treats any nonzero int as true. Code 4.
    */
   void playAt(int position, boolean flag) throws RemoteException;

   /**
    * Wire order is a presence int (0 for a null queue), the queue's own parcel data when present,
    * the typed track list, then the position. Code 2.
    */
   void setQueue(Queue queue, List<Track> tracks, int position) throws RemoteException;

   /**
    * A null track is allowed: the proxy writes only a 0 marker, and the stub then passes null to
    * the implementation. Code 3.
    */
   void enqueue(Track track) throws RemoteException;

   /**
    * The path is sent as a plain Parcel string under code 12. setSource uses the same layout under
    * code 13.
    */
   void loadFile(String path) throws RemoteException;

   void addTracks(List<Track> tracks) throws RemoteException;

   void setShuffle(boolean shuffle) throws RemoteException;

   void pause() throws RemoteException;

   void setRepeatMode(int mode) throws RemoteException;

   /**
    * Same argument layout as playAt, a position int followed by a 0/1 flag int, but sent under
    * code 24.
    */
   void skipTo(int position, boolean flag) throws RemoteException;

   void setSource(String source) throws RemoteException;

   void setRepeat(boolean repeat) throws RemoteException;

   void next() throws RemoteException;

   void setPlaybackMode(int mode) throws RemoteException;

   void setMute(boolean mute) throws RemoteException;

   void previous() throws RemoteException;

   void setBalance(int balance) throws RemoteException;

   /**
    * Like the other int getters, the value is written after writeNoException and read only after
    * readException succeeds. Code 10.
    */
   int getPosition() throws RemoteException;

   void setSpeed(int speed) throws RemoteException;

   void stop() throws RemoteException;

   void setEqualizerBand(int band) throws RemoteException;

   void setPitch(int pitch) throws RemoteException;

   boolean isPlaying() throws RemoteException;

   int getDuration() throws RemoteException;

   void clearQueue() throws RemoteException;

   void skipForward() throws RemoteException;

   void skipBack() throws RemoteException;

   void toggleRepeat() throws RemoteException;

   int getQueueSize() throws RemoteException;

   /**
    * Through a Proxy, the result is a new list decoded from the reply with createTypedArrayList.
    * Through a local object from asInterface, it is whatever the implementation returns, so
    * callers get no guarantee that it is shared or copied.
    */
   List<Track> getQueue() throws RemoteException;

   /**
    * May return null. The stub sends a 0 marker in that case and the proxy returns null.
    * getNextTrack, getPreviousTrack and getLyrics follow the same pattern under codes 29, 30 and
    * 31.
    */
   Track getCurrentTrack() throws RemoteException;

   Track getNextTrack() throws RemoteException;

   Track getPreviousTrack() throws RemoteException;

   Lyrics getLyrics() throws RemoteException;

   int getAudioSessionId() throws RemoteException;

   void release() throws RemoteException;

   boolean isShuffling() throws RemoteException;

   int getRepeatMode() throws RemoteException;

   int getVolume() throws RemoteException;

   void shutdown() throws RemoteException;

   /**
    * Service-side base class. A concrete service extends it, implements the 42 operations, and
    * hands the resulting Binder to clients, which reach the operations through onTransact.
    */
   abstract class Stub extends Binder implements AudioPlaybackService2 {
      public Stub() {
         // attachInterface stores this object together with the descriptor on the Binder, which
         // lets queryLocalInterface in asInterface return it directly within the same process. The
         // descriptor literal, not the Java type name, identifies the interface on the wire, and
         // every copy of it in this file must match for enforceInterface to accept calls.
         this.attachInterface(this, "com.zaldetra.joiplayer.player.IAudioPlaybackService");
      }

      /**
       * Single entry point for clients: it converts a raw IBinder into something callable,
       * choosing between direct calls and parceled transactions.
       */
      public static AudioPlaybackService2 asInterface(IBinder binder) {
         // A null binder yields null rather than a Proxy wrapping nothing.
         if (binder == null) {
            return null;
         } else {
            IInterface localInterface = binder.queryLocalInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
            // queryLocalInterface gives a non-null result only for a binder in this process that
            // attached this same descriptor. The instanceof test guards the cast, and every other
            // binder is wrapped in a new Proxy, whose calls then go through transact.
            return (AudioPlaybackService2)(localInterface != null && localInterface instanceof AudioPlaybackService2 ? (AudioPlaybackService2)localInterface : new AudioPlaybackService2.Stub.Proxy(binder));
         }
      }

      /**
       * The stub is itself the Binder, so the same object serves as the implementation and as the
       * handle passed to other processes.
       */
      public IBinder asBinder() {
         return this;
      }

      /**
       * Runs for each transaction that reaches this binder: it decodes the arguments for the given
       * code, invokes the matching abstract method on this object and encodes the result into
       * reply.
       */
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
         // Stays true for every code handled here. Only the default branch can return a different
         // value, taken from Binder's own onTransact.
         boolean result = true;
         // One code is handled outside the switch. For it the stub replies with only its
         // descriptor string, without enforceInterface and without calling any operation.
         if (code != 1598968902) {
            // Used only by case 3. It remains null when the incoming presence marker is 0.
            Track track = null;
            switch(code) {
            case 1:
               // Every case starts with enforceInterface, which throws when the leading token is
               // not this descriptor, before any argument is read. This is why each proxy method
               // writes the token before anything else.
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // createTypedArrayList reads the length that writeTypedList put first, then
               // rebuilds each element with Track.CREATOR. The implementation therefore receives a
               // new list built from the parcel.
               this.addTracks(data.createTypedArrayList(Track.CREATOR));
               reply.writeNoException();
               return result;
            case 2:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               Queue queue;
               // A nonzero int means Queue bytes follow. A 0 means the proxy had null and wrote
               // nothing more, so reading Queue data anyway would misalign the track list and
               // position that come next.
               if (0 != data.readInt()) {
                  queue = (Queue)Queue.CREATOR.createFromParcel(data);
               } else {
                  queue = null;
               }

               // Java evaluates arguments left to right, so the track list is read before the
               // position int, which matches the order the proxy wrote them.
               this.setQueue(queue, data.createTypedArrayList(Track.CREATOR), data.readInt());
               reply.writeNoException();
               return result;
            case 3:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               if (0 != data.readInt()) {
                  track = (Track)Track.CREATOR.createFromParcel(data);
               }

               this.enqueue(track);
               reply.writeNoException();
               return result;
            case 4:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Separate locals pin the read order: position first, then the flag. Example: a
               // proxy call playAt(3, true) writes 3 and then 1; this reads 3, and 1 != 0 gives
               // true.
               int playPosition = data.readInt();
               boolean playFlag = 0 != data.readInt();
               this.playAt(playPosition, playFlag);
               reply.writeNoException();
               return result;
            case 5:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.play();
               reply.writeNoException();
               return result;
            case 6:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.pause();
               reply.writeNoException();
               return result;
            case 7:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.next();
               reply.writeNoException();
               return result;
            case 8:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.previous();
               reply.writeNoException();
               return result;
            case 9:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.seekTo(data.readInt());
               reply.writeNoException();
               return result;
            case 10:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // For results, writeNoException comes before the value because the proxy calls
               // readException first and reads the int afterwards. Swapping these would make the
               // proxy parse the value as the exception header.
               int position = this.getPosition();
               reply.writeNoException();
               reply.writeInt(position);
               return result;
            case 11:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.stop();
               reply.writeNoException();
               return result;
            case 12:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.loadFile(data.readString());
               reply.writeNoException();
               return result;
            case 13:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setSource(data.readString());
               reply.writeNoException();
               return result;
            case 14:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setRepeatMode(data.readInt());
               reply.writeNoException();
               return result;
            case 15:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setPlaybackMode(data.readInt());
               reply.writeNoException();
               return result;
            case 16:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setBalance(data.readInt());
               reply.writeNoException();
               return result;
            case 17:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // readFloat pairs with the proxy's writeFloat. Reading an int here would
               // reinterpret the float's bits as an integer.
               this.setVolume(data.readFloat());
               reply.writeNoException();
               return result;
            case 18:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Any nonzero int becomes true. The proxy only ever sends 1 or 0.
               this.setShuffle(data.readInt() != 0);
               reply.writeNoException();
               return result;
            case 19:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setRepeat(data.readInt() != 0);
               reply.writeNoException();
               return result;
            case 20:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setSpeed(data.readInt());
               reply.writeNoException();
               return result;
            case 21:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setMute(data.readInt() != 0);
               reply.writeNoException();
               return result;
            case 22:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               boolean playing = this.isPlaying();
               reply.writeNoException();
               // Booleans go back as 1 or 0, and the proxy maps any nonzero value back to true.
               if (playing) {
                  reply.writeInt(1);
               } else {
                  reply.writeInt(0);
               }

               return result;
            case 23:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               int duration = this.getDuration();
               reply.writeNoException();
               reply.writeInt(duration);
               return result;
            case 24:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Same read order as case 4: the position int first, then the flag int.
               int skipPosition = data.readInt();
               boolean skipFlag = data.readInt() != 0;
               this.skipTo(skipPosition, skipFlag);
               reply.writeNoException();
               return result;
            case 25:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.clearQueue();
               reply.writeNoException();
               return result;
            case 26:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               List<Track> tracks = this.getQueue();
               reply.writeNoException();
               // writeTypedList writes the list length and then each track, which the proxy's
               // createTypedArrayList reads back in the same order.
               reply.writeTypedList(tracks);
               return result;
            case 27:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               Track currentTrack = this.getCurrentTrack();
               reply.writeNoException();
               // The presence marker lets a null track cross the boundary. The stub passes 1 as
               // the write flag for returned objects, while the proxy passes 0 when writing
               // argument objects.
               if (currentTrack != null) {
                  reply.writeInt(1);
                  currentTrack.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }

               return result;
            case 28:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               int queueSize = this.getQueueSize();
               reply.writeNoException();
               reply.writeInt(queueSize);
               return result;
            case 29:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               Track nextTrack = this.getNextTrack();
               reply.writeNoException();
               if (nextTrack != null) {
                  reply.writeInt(1);
                  nextTrack.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }

               return result;
            case 30:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               Track previousTrack = this.getPreviousTrack();
               reply.writeNoException();
               if (previousTrack != null) {
                  reply.writeInt(1);
                  previousTrack.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }

               return result;
            case 31:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               Lyrics lyrics = this.getLyrics();
               reply.writeNoException();
               // Lyrics use the same 1/0 presence marker as tracks, so the proxy can return null
               // when the implementation has none.
               if (lyrics != null) {
                  reply.writeInt(1);
                  lyrics.writeToParcel(reply, 1);
               } else {
                  reply.writeInt(0);
               }

               return result;
            case 32:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.release();
               reply.writeNoException();
               return result;
            case 33:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               int audioSessionId = this.getAudioSessionId();
               reply.writeNoException();
               reply.writeInt(audioSessionId);
               return result;
            case 34:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               boolean shuffling = this.isShuffling();
               reply.writeNoException();
               if (shuffling) {
                  reply.writeInt(1);
               } else {
                  reply.writeInt(0);
               }

               return result;
            case 35:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setEqualizerBand(data.readInt());
               reply.writeNoException();
               return result;
            case 36:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               int repeatMode = this.getRepeatMode();
               reply.writeNoException();
               reply.writeInt(repeatMode);
               return result;
            case 37:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.setPitch(data.readInt());
               reply.writeNoException();
               return result;
            case 38:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               int volume = this.getVolume();
               reply.writeNoException();
               reply.writeInt(volume);
               return result;
            case 39:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.shutdown();
               reply.writeNoException();
               return result;
            case 40:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.toggleRepeat();
               reply.writeNoException();
               return result;
            case 41:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.skipForward();
               reply.writeNoException();
               return result;
            case 42:
               data.enforceInterface("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.skipBack();
               reply.writeNoException();
               return result;
            default:
               // Codes without a case here go to Binder's own handling, and its return value
               // becomes this method's result.
               return super.onTransact(code, data, reply, flags);
            }
         } else {
            // Only the descriptor is written. No writeNoException header precedes it, unlike every
            // numbered case.
            reply.writeString("com.zaldetra.joiplayer.player.IAudioPlaybackService");
            return result;
         }
      }

      /**
       * Client-side implementation used when the binder did not resolve to a local object. Each
       * method marshals its arguments, performs a blocking transact and unmarshals the reply.
       */
      private static class Proxy implements AudioPlaybackService2 {
         /**
          * Target of every transact call, also handed back by asBinder. It is set once in the
          * constructor and never reassigned.
          */
         private IBinder remote;

         Proxy(IBinder remote) {
            this.remote = remote;
         }

         public void addTracks(List<Track> tracks) throws RemoteException {
            // Both parcels come from Parcel's pool. The finally block returns them with recycle
            // even when transact or readException throws, so the pattern holds in every proxy
            // method.
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               // The token has to be the first value written, because the stub's enforceInterface
               // reads it before any argument.
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Writes the list length first, then each track, which is the layout case 1 expects
               // from createTypedArrayList.
               data.writeTypedList(tracks);
               // Flag 0 makes the call wait until the stub has written the reply, so readException
               // can inspect it right away.
               this.remote.transact(1, data, reply, 0);
               // readException rethrows an exception recorded in the reply. On success it consumes
               // the header from writeNoException and leaves the parcel at the result, if there is
               // one.
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         /**
          * Returns the wrapped remote binder, not the proxy, so the binder can be passed on or
          * watched directly.
          */
         public IBinder asBinder() {
            return this.remote;
         }

         public void clearQueue() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(25, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void enqueue(Track track) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // A 1 marker followed by the track's data, or only a 0 for null, matching the
               // stub's check in case 3.
               if (track != null) {
                  data.writeInt(1);
                  track.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               this.remote.transact(3, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public int getAudioSessionId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int audioSessionId;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(33, data, reply, 0);
               reply.readException();
               // Read only after readException, because the int sits behind the reply header.
               audioSessionId = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return audioSessionId;
         }

         /**
          * A marker of 1 means Track bytes follow and are decoded. With a 0 marker the method
          * returns null.
          */
         public Track getCurrentTrack() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Track track;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(27, data, reply, 0);
               reply.readException();
               if (0 != reply.readInt()) {
                  track = (Track)Track.CREATOR.createFromParcel(reply);
                  // The Track is fully decoded before this return runs. The finally block then
                  // recycles both parcels, so the returned object keeps no link to them.
                  return track;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            // Reached only when the marker was 0, meaning the stub had no current track to send.
            track = null;
            return track;
         }

         public int getDuration() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int duration;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(23, data, reply, 0);
               reply.readException();
               duration = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return duration;
         }

         public Lyrics getLyrics() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Lyrics lyrics;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(31, data, reply, 0);
               reply.readException();
               if (0 != reply.readInt()) {
                  // Same marker handling as for tracks, but the object is rebuilt with
                  // Lyrics.CREATOR, which must match what the stub's lyrics.writeToParcel wrote.
                  lyrics = (Lyrics)Lyrics.CREATOR.createFromParcel(reply);
                  return lyrics;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            lyrics = null;
            return lyrics;
         }

         public Track getNextTrack() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Track track;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(29, data, reply, 0);
               reply.readException();
               if (0 != reply.readInt()) {
                  track = (Track)Track.CREATOR.createFromParcel(reply);
                  return track;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            track = null;
            return track;
         }

         public int getPosition() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int position;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(10, data, reply, 0);
               reply.readException();
               position = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return position;
         }

         public Track getPreviousTrack() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            Track track;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(30, data, reply, 0);
               reply.readException();
               if (0 != reply.readInt()) {
                  track = (Track)Track.CREATOR.createFromParcel(reply);
                  return track;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            track = null;
            return track;
         }

         public List<Track> getQueue() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            List<Track> tracks;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(26, data, reply, 0);
               reply.readException();
               // Rebuilds a new list from the reply. The local variable keeps the result available
               // after the parcels are recycled in finally.
               tracks = reply.createTypedArrayList(Track.CREATOR);
            } finally {
               reply.recycle();
               data.recycle();
            }

            return tracks;
         }

         public int getQueueSize() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int queueSize;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(28, data, reply, 0);
               reply.readException();
               queueSize = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return queueSize;
         }

         public int getRepeatMode() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int repeatMode;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(36, data, reply, 0);
               reply.readException();
               repeatMode = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return repeatMode;
         }

         public int getVolume() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            int volume;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(38, data, reply, 0);
               reply.readException();
               volume = reply.readInt();
            } finally {
               reply.recycle();
               data.recycle();
            }

            return volume;
         }

         public boolean isPlaying() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean playing;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(22, data, reply, 0);
               reply.readException();
               // Example: the stub writes 1 for a playing player, so value is 1 and playing
               // becomes true. Only 0 yields false.
               int value = reply.readInt();
               playing = false;
               if (value != 0) {
                  playing = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return playing;
         }

         public boolean isShuffling() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            boolean shuffling;
            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(34, data, reply, 0);
               reply.readException();
               // Same 1/0 decoding as isPlaying, applied to the reply of code 34.
               int value = reply.readInt();
               shuffling = false;
               if (value != 0) {
                  shuffling = true;
               }
            } finally {
               reply.recycle();
               data.recycle();
            }

            return shuffling;
         }

         public void loadFile(String path) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // A Parcel string, read on the other side with readString in case 12.
               data.writeString(path);
               this.remote.transact(12, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void next() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(7, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void pause() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(6, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void play() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(5, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void playAt(int position, boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(position);
               // true becomes 1 and false becomes 0. It is written after the position to match the
               // stub's read order in case 4.
               data.writeInt(flag ? 1 : 0);
               this.remote.transact(4, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void previous() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(8, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void release() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(32, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void seekTo(int position) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // The position int is the only argument after the token. The stub forwards it
               // unchanged to its seekTo.
               data.writeInt(position);
               this.remote.transact(9, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setBalance(int balance) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(balance);
               this.remote.transact(16, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setEqualizerBand(int band) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(band);
               this.remote.transact(35, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setMute(boolean mute) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // The flag crosses as 1 or 0, and case 21 converts any nonzero value back to true.
               data.writeInt(mute ? 1 : 0);
               this.remote.transact(21, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setPitch(int pitch) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(pitch);
               this.remote.transact(37, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setPlaybackMode(int mode) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(mode);
               this.remote.transact(15, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setQueue(Queue queue, List<Track> tracks, int position) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // The presence marker comes first so the stub knows whether Queue bytes follow. For
               // null, only 0 is written and the track list comes next.
               if (queue != null) {
                  data.writeInt(1);
                  queue.writeToParcel(data, 0);
               } else {
                  data.writeInt(0);
               }

               // The list is written after the optional queue, and the position goes last.
               // Changing this order requires changing case 2's reads in the same way.
               data.writeTypedList(tracks);
               data.writeInt(position);
               this.remote.transact(2, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setRepeat(boolean repeat) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(repeat ? 1 : 0);
               this.remote.transact(19, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setRepeatMode(int mode) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(mode);
               this.remote.transact(14, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setShuffle(boolean shuffle) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(shuffle ? 1 : 0);
               this.remote.transact(18, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setSource(String source) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Sent exactly like loadFile's path, but under code 13, so the stub calls setSource
               // instead.
               data.writeString(source);
               this.remote.transact(13, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setSpeed(int speed) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(speed);
               this.remote.transact(20, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void setVolume(float volume) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // writeFloat keeps the float layout that case 17 reads with readFloat. Writing an
               // int here would change the value that arrives.
               data.writeFloat(volume);
               this.remote.transact(17, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void shutdown() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Sends only the token. Code 39 alone selects shutdown, and the call still waits
               // for the reply, so any exception from the service comes back through
               // readException.
               this.remote.transact(39, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void skipBack() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // No arguments. Codes 41 and 42 alone tell skipForward and skipBack apart, so
               // swapping the numbers here without swapping the stub cases would reverse their
               // effect.
               this.remote.transact(42, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void skipForward() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(41, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void skipTo(int position, boolean flag) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               data.writeInt(position);
               // The flag goes after the position, in the same layout as playAt, so case 24 can
               // read both in that order.
               data.writeInt(flag ? 1 : 0);
               this.remote.transact(24, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void stop() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               this.remote.transact(11, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }

         public void toggleRepeat() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();

            try {
               data.writeInterfaceToken("com.zaldetra.joiplayer.player.IAudioPlaybackService");
               // Like the other no-argument commands, this sends only the token. Code 40 selects
               // toggleRepeat.
               this.remote.transact(40, data, reply, 0);
               reply.readException();
            } finally {
               reply.recycle();
               data.recycle();
            }

         }
      }
   }
}
