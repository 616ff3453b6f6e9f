/*
 * Declares the Room access to the Playlist table: list every playlist with the newest createdAt
 * first, look one up by its createdAt value, and insert, update or delete a Playlist with the
 * default conflict handling.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zaldetra.joiplayer.library.Playlist;

import java.util.List;

@Dao
public interface PlaylistDao {
    @Query("select * from Playlist order by createdAt desc")
    List<Playlist> getAll();

    @Query("select * from Playlist where createdAt = :createdAt")
    Playlist findByCreatedAt(long createdAt);

    @Insert
    void insert(Playlist playlist);

    @Update
    void update(Playlist playlist);

    @Delete
    void delete(Playlist playlist);
}
