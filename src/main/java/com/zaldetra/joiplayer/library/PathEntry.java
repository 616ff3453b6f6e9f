/*
 * Room entity for the Folder table that holds a folder's display name and path, sorts by name with
 * the default locale's Collator, and derives a depth by counting path segments.
 */
package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;

import java.text.Collator;

@Entity(tableName = "Folder")
public class PathEntry implements Comparable {

    public String path;
    public String name;
    @Ignore
    public String label;
    @Ignore
    public int position;
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    public int depth;

    public PathEntry(String name, String path) {
        this.name = name;
        this.path = path;
    }

    // Counts the non-empty segments of a slash-separated path
    public static int countSegments(String str){
        String[] ary = str.split("/");
        int count = 0;
        for (String word: ary) {
            if(!word.equals("")) {
                count++;
            }
        }
        return count;
    }

    public int getDepth() {
        return countSegments(path);
    }

    /**
     * Collator orders names by the default locale's rules rather than by raw character codes.
     */
    public int compareByName(PathEntry item) {
        Collator collator = Collator.getInstance();
        return collator.compare(name, item.name);
    }

    @Override
    public int compareTo(Object obj) {
        return compareByName((PathEntry) obj);
    }
}
