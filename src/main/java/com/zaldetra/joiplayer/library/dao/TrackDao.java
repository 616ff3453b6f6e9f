/*
 * Declares the Room access to the Track table: read all tracks sorted by artist, insert one track
 * with ABORT on conflict, insert or update lists with REPLACE on conflict, update one track, and
 * delete a list.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zaldetra.joiplayer.library.Track;

import java.util.List;

@Dao
public interface TrackDao {
    /**
     * Case is ignored when sorting descending, so artists zed, Abba and mike come back as zed,
     * mike, Abba.
     */
    @Query("select * from Track order by artist collate nocase desc")
    List<Track> getAll();

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(Track track);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Track> tracks);

    @Update(onConflict = OnConflictStrategy.REPLACE)
    void updateAll(List<Track> tracks);

    @Update
    void update(Track track);

    @Delete
    void deleteAll(List<Track> track);
}
