package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.text.Collator;

/**
 * An album: its name and artist (stored in the Album table), with the count of its tracks and the
 * path of its first track (the cover key) filled when the library is grouped.
 */
@Entity(tableName = "Album")
public class NamedItem implements Comparable {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int index;

    public String name;

    /** The album's artist. */
    @ColumnInfo(name = "artist")
    public String sortKey;

    @Ignore
    public int count;

    @Ignore
    public String label;

    public NamedItem(String name, String sortKey) {
        this.name = name;
        this.sortKey = sortKey;
    }

    @Override
    public int compareTo(Object obj) {
        return Collator.getInstance().compare(name, ((NamedItem) obj).name);
    }
}
