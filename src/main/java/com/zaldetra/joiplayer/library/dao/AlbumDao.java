/*
 * Declares the Room access to the Album table as NamedItem rows: lookup and deletion by name,
 * deletion of every row, and single or list inserts that abort the statement when a row breaks a
 * constraint.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldetra.joiplayer.library.NamedItem;

import java.util.List;

@Dao
public interface AlbumDao {
    @Query("select * from Album where name = :name")
    NamedItem findByName(String name);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(NamedItem album);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(List<NamedItem> albums);

    @Query("delete from Album where name = :name")
    void deleteByName(String name);

    @Query("delete from Album")
    void deleteAll();
}
