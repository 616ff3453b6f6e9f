/*
 * Looks up an audio file's path in the Android media store from its row id, through one
 * content-resolver query against external audio media. The static column arrays are projections
 * for media-store queries.
 */
package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 媒体库工具 - 封装查询安卓媒体库的功能
 */
public class MediaStoreUtils {
    /**
     * Projection passed to the song query; getAudioPathById reads only the DATA column from it.
     */
    private static final String[] songColumns = new String[]{
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns._ID,
            MediaStore.Audio.AudioColumns.ARTIST,
            MediaStore.Audio.AudioColumns.ARTIST_ID,
            MediaStore.Audio.AudioColumns.ALBUM,
            MediaStore.Audio.AudioColumns.ALBUM_ID,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.DATA,
            MediaStore.Audio.AudioColumns.YEAR,
            MediaStore.Audio.AudioColumns.DATE_ADDED,
            MediaStore.Audio.AudioColumns.TRACK
    };
    private static final String[] albumColumns = new String[]{
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS
    };
    private static final String[] artistColumns = new String[]{
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    /**
     * Get the audio file path from mediaStore by media id
     *
     * @param context
     *            the context
     * @param id
     *            media id
     * @return audio file path
     */
    public static String getAudioPathById(Context context, long id) {
        Cursor cur;

        // The id is a long, so the selection is built directly as "_id=<id>" with no selection
        // arguments.
        String where = "_id" + "=" + id;
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        cur = context.getContentResolver().query(uri, songColumns,
                "" + where, null, null);
        // A null cursor or zero matching rows gives null. A non-null cursor is closed before that
        // return.
        if (cur == null || cur.getCount() == 0) {
            if ((cur != null) && !cur.isClosed()) {
                cur.close();
            }
            return null;
        }
        String path = null;
        cur.moveToFirst();
        // Only the first row is read, since an _id selection matches at most one row.
        path = cur.getString(cur
                .getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
        cur.close();
        return path;
    }


}
