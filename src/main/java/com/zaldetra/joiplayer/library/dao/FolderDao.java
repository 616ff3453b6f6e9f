/*
 * Declares the Room access to the Folder table as PathEntry rows: read every folder, find or
 * delete one by its path, and insert one folder or a list, aborting the insert on a constraint
 * conflict.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.zaldetra.joiplayer.library.PathEntry;

import java.util.List;

@Dao
@SuppressWarnings("unused")
public interface FolderDao {
    @Query("select * from Folder")
    List<PathEntry> getAll();

    @Query("select * from Folder where path = :path")
    PathEntry findByPath(String path);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(PathEntry folder);

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insertAll(List<PathEntry> folders);

    @Query("delete from Folder where path = :path")
    void deleteByPath(String path);
}
