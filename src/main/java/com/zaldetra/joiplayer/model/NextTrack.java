/*
 * Carries the next queue item (track id, album id, title, artist and file path) across a binder as
 * a Parcelable. writeToParcel writes the five fields in one order and the Parcel constructor reads
 * them back in the same order, so the two must change together; CREATOR is what Android calls to
 * rebuild one object or an array of them.
 */
package com.zaldetra.joiplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The next queue item, as MediaPlaybackInterface.getNextTrack returns it.
 */
public class NextTrack implements Parcelable {
    public long trackId;
    public long albumId;
    public String title;
    public String artist;
    public String path;

    public NextTrack(long trackId, long albumId, String title, String artist, String path) {
        this.trackId = trackId;
        this.albumId = albumId;
        this.title = title;
        this.artist = artist;
        this.path = path;
    }

    protected NextTrack(Parcel in) {
        trackId = in.readLong();
        albumId = in.readLong();
        title = in.readString();
        artist = in.readString();
        path = in.readString();
    }

    public static final Creator<NextTrack> CREATOR = new Creator<NextTrack>() {
        @Override
        public NextTrack createFromParcel(Parcel in) {
            return new NextTrack(in);
        }

        @Override
        public NextTrack[] newArray(int size) {
            return new NextTrack[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(trackId);
        dest.writeLong(albumId);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
    }

    @Override
    public int describeContents() {
        // No file descriptors among the fields, so no content flags.
        return 0;
    }
}
