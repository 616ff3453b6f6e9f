package com.zaldetra.joiplayer.library;

/**
 * The editable tags of one audio file, read by NativeUtils.getTag and written back by
 * NativeUtils.writeTag. year 0 means unknown; lyrics is "" when the file has none.
 */
public class Tag {
    public String path;
    public String title;
    public String artist;
    public String album;
    public String albumArtist;
    public int year;
    public String genre;
    public String comment;
    public String lyrics;

    public Tag() {
    }
}
