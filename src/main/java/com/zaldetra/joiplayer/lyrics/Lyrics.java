/*
 * Holds one song's lyrics, keyed by time in milliseconds when synced or by line number when not,
 * and flattens them to a Parcel and back. writeToParcel and the Parcel constructor must handle the
 * fields in the same order: title, artist, totalTime, lines, synced, source.
 */
package com.zaldetra.joiplayer.lyrics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.TreeMap;

/**
 * 歌词
 */

public class Lyrics implements Parcelable {

    public String title;
    public String artist;
    /**
     * TreeMap keeps its keys in ascending order, which LyricsDisplayer relies on to find the
     * current line.
     */
    public TreeMap<Long,String> lines = new TreeMap<>();
    public String totalTime;
    public boolean synced;
    public int source;

    public Lyrics(){
    }

    public Lyrics(Parcel in) {
        title = in.readString();
        artist = in.readString();
        totalTime = in.readString();
        in.readMap(lines,TreeMap.class.getClassLoader());
        // synced travels as a byte, 1 for true and 0 for false.
        synced = in.readByte() == 1 ? true:false;
        source = in.readInt();
    }

    public static final Creator<Lyrics> CREATOR = new Creator<Lyrics>() {
        @Override
        public Lyrics createFromParcel(Parcel in) {
            return new Lyrics(in);
        }

        @Override
        public Lyrics[] newArray(int size) {
            return new Lyrics[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(title);
        parcel.writeString(artist);
        parcel.writeString(totalTime);
        parcel.writeMap(lines);
        parcel.writeByte((byte)(synced ? 1:0));
        parcel.writeInt(source);
    }
}
