package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

import java.util.List;

/**
 * A playlist, stored in the Playlist table and identified by createdAt. tracks holds its entries,
 * "path" or "path|offset" for a cue track; the list is kept as given (null for a new playlist).
 */
@Entity(tableName = "Playlist")
public class Playlist {

    public int id;

    public String name;

    @PrimaryKey(autoGenerate = true)
    public long createdAt;

    public long lastModified;

    public List<String> tracks;

    public Playlist(String name, long createdAt, long lastModified, List<String> tracks) {
        this.name = name;
        this.createdAt = createdAt;
        this.lastModified = lastModified;
        this.tracks = tracks;
    }
}
