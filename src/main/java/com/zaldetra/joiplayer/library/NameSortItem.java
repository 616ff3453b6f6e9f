/*
 * Room entity for the Artist table that stores an artist name and sorts alphabetically by it with
 * the default locale's Collator.
 */
package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.text.Collator;

@Entity(tableName = "Artist")
public class NameSortItem implements Comparable {
    public String name;
    @Ignore
    public String label;
    @Ignore
    public int position;
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int weight;

    public NameSortItem(String name) {
        this.name = name;
    }

    public int compareByName(NameSortItem item) {
        Collator collator = Collator.getInstance();
        return collator.compare(name, item.name);
    }

    @Override
    public int compareTo(Object obj) {
        return compareByName((NameSortItem) obj);
    }
}
