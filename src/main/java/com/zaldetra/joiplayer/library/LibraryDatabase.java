/*
 * Declares the Room database over six entity classes, with Converters handling the playlist's list
 * column. The version here must equal the number given to RoomOpenHelper.Delegate in
 * LibraryDatabase_Impl.
 */
package com.zaldetra.joiplayer.library;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

import com.zaldetra.joiplayer.library.dao.AlbumDao;
import com.zaldetra.joiplayer.library.dao.ArtistDao;
import com.zaldetra.joiplayer.library.dao.FolderDao;
import com.zaldetra.joiplayer.library.dao.PlaylistDao;
import com.zaldetra.joiplayer.library.dao.QueueDao;
import com.zaldetra.joiplayer.library.dao.TrackDao;

/**
 * The library database "library.db" (built by LibraryManager). Room instantiates
 * LibraryDatabase_Impl, which hands out the DAO implementations of the dao package.
 */
@Database(entities = {Track.class, NamedItem.class, NameSortItem.class, PathEntry.class,
        Playlist.class, Queue.class}, version = 4)
@TypeConverters(Converters.class)
public abstract class LibraryDatabase extends RoomDatabase {
    // Implemented in LibraryDatabase_Impl, where each DAO is created on first call and reused
    // after that.
    public abstract TrackDao trackDao();

    public abstract AlbumDao albumDao();

    public abstract ArtistDao artistDao();

    public abstract FolderDao folderDao();

    public abstract PlaylistDao playlistDao();

    public abstract QueueDao queueDao();
}
