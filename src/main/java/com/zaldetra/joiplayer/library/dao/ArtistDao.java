/*
 * Declares the Room access to the Artist table as NameSortItem rows: find or delete by name, clear
 * the table, and insert one artist or a list, where a constraint conflict aborts the insert with
 * an exception.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldetra.joiplayer.library.NameSortItem;

import java.util.List;

@Dao
public interface ArtistDao {
    @Query("select * from Artist where name = :name")
    NameSortItem findByName(String name);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(NameSortItem artist);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(List<NameSortItem> artists);

    @Query("delete from Artist where name = :name")
    void deleteByName(String name);

    @Query("delete from Artist")
    void deleteAll();
}
