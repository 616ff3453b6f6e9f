package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where the play queue comes from (the single row id 0 of the Queue table): queueAt -1 none,
 * 0 all tracks, 1 album (queueAtName = album name), 2 artist (artist name), 3 folder (folder
 * path), 4 playlist (its createdAt), 5 custom order.
 */
@Entity(tableName = "Queue")
public class Queue implements Parcelable {

    @PrimaryKey
    public int id;

    public int queueAt;

    public String queueAtName;

    public Queue(int queueAt, String queueAtName) {
        this.queueAt = queueAt;
        this.queueAtName = queueAtName;
    }

    protected Queue(Parcel in) {
        id = in.readInt();
        queueAt = in.readInt();
        queueAtName = in.readString();
    }

    public static final Creator<Queue> CREATOR = new Creator<Queue>() {
        @Override
        public Queue createFromParcel(Parcel in) {
            return new Queue(in);
        }

        @Override
        public Queue[] newArray(int size) {
            return new Queue[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(queueAt);
        dest.writeString(queueAtName);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
