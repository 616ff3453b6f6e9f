/*
 * Declares the Room access to the Queue table: read every Queue row, insert one, and update one,
 * with both writes set to abort on a constraint conflict.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Update;

import com.zaldetra.joiplayer.library.Queue;

import java.util.List;

@Dao
public interface QueueDao {
    @Query("select * from Queue")
    List<Queue> getAll();

    @Insert(onConflict = OnConflictStrategy.ABORT)
    void insert(Queue queue);

    @Update(onConflict = OnConflictStrategy.ABORT)
    void update(Queue queue);
}
