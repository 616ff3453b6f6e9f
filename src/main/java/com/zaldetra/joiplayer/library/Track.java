package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.Collator;

/**
 * One song of the library: a whole audio file, or one track of a .cue sheet inside a file
 * (fromCue, starting offset ms into the file). Stored in the Track table; the columns and their
 * bind order are those of TrackDaoImpl. Sorted by title with the default-locale Collator.
 */
@Entity(tableName = "Track", indices = {@Index(value = "path", name = "index_Track_path")})
public class Track implements Parcelable, Comparable<Track> {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int _id;

    public String path;

    /** Parent directory of the file, ending in "/". */
    @ColumnInfo(name = "folder")
    public String folderPath;

    public String title;

    public String artist;

    public String album;

    @ColumnInfo(name = "track")
    public int trackNumber;

    /** Times played. */
    @ColumnInfo(name = "playedTimes")
    public int hits;

    /** Length in ms. */
    public int duration;

    /** Start of a cue track in ms into the file; 0 for a whole file. */
    public int offset;

    /** When the track joined the library, in ms. */
    @ColumnInfo(name = "createdAt")
    public long addedAt;

    /** The file's modification time, in seconds. */
    public long lastModified;

    /** Place in the custom queue, -1 when not in it (as a new track is). */
    @ColumnInfo(name = "orderInQueue")
    public int customOrder = -1;

    public boolean fromCue;

    /** The file extension, with "[cue]" for cue tracks; not stored. */
    @Ignore
    public String format;

    public Track(String path, String folderPath, String title, String artist, String album,
                 int trackNumber, int duration, long lastModified) {
        this.path = path;
        this.folderPath = folderPath;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.trackNumber = trackNumber;
        this.duration = duration;
        this.lastModified = lastModified;
    }

    protected Track(Parcel in) {
        _id = in.readInt();
        path = in.readString();
        folderPath = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        trackNumber = in.readInt();
        hits = in.readInt();
        duration = in.readInt();
        offset = in.readInt();
        addedAt = in.readLong();
        lastModified = in.readLong();
        customOrder = in.readInt();
        fromCue = in.readInt() != 0;
        format = in.readString();
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(path);
        dest.writeString(folderPath);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(trackNumber);
        dest.writeInt(hits);
        dest.writeInt(duration);
        dest.writeInt(offset);
        dest.writeLong(addedAt);
        dest.writeLong(lastModified);
        dest.writeInt(customOrder);
        dest.writeInt(fromCue ? 1 : 0);
        dest.writeString(format);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(Track track) {
        return Collator.getInstance().compare(title, track.title);
    }
}
