/*
 * Saves and loads Queue rows through a RoomDatabase, mapping id, queueAt and queueAtName one to
 * one onto the object's fields. Inserts and updates each run in their own transaction that commits
 * only after the adapter returns, and the read releases its cursor and pooled query in finally.
 * Updates locate the row by id.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zaldetra.joiplayer.library.Queue;

import java.util.ArrayList;
import java.util.List;

public class QueueDaoImpl implements QueueDao {
    private final RoomDatabase __database;
    private final EntityInsertionAdapter<Queue> __insertionAdapterOfQueue;
    private final EntityDeletionOrUpdateAdapter<Queue> __updateAdapterOfQueue;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public QueueDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfQueue = new EntityInsertionAdapter<Queue>(__db) {
            @Override
            public String createQuery() {
                // id is bound as given with no nullif, so an id of 0 is inserted as 0; OR ABORT
                // throws on a constraint conflict.
                return "INSERT OR ABORT INTO `Queue`(`id`,`queueAt`,`queueAtName`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Queue value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.queueAt);
                // A null queueAtName is stored as SQL NULL, since bindString does not take null.
                if (value.queueAtName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.queueAtName);
                }
            }
        };
        this.__updateAdapterOfQueue = new EntityDeletionOrUpdateAdapter<Queue>(__db) {
            @Override
            public String createQuery() {
                // The fourth argument repeats id for the WHERE clause, so the row keeps its id and
                // only queueAt and queueAtName can change.
                return "UPDATE OR ABORT `Queue` SET `id` = ?,`queueAt` = ?,`queueAtName` = ? WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Queue value) {
                stmt.bindLong(1, value.id);
                stmt.bindLong(2, value.queueAt);
                if (value.queueAtName == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.queueAtName);
                }
                stmt.bindLong(4, value.id);
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Queue";
                return _query;
            }
        };
    }

    @Override
    public List<Queue> getAll() {
        final String _sql = "select * from Queue";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfQueueAt = _cursor.getColumnIndexOrThrow("queueAt");
            final int _cursorIndexOfQueueAtName = _cursor.getColumnIndexOrThrow("queueAtName");
            // The query has no ORDER BY, so the list follows whatever order SQLite returns; an
            // empty table yields an empty list.
            final List<Queue> _result = new ArrayList<Queue>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Queue _item;
                final int _tmpQueueAt;
                _tmpQueueAt = _cursor.getInt(_cursorIndexOfQueueAt);
                final String _tmpQueueAtName;
                _tmpQueueAtName = _cursor.getString(_cursorIndexOfQueueAtName);
                _item = new Queue(_tmpQueueAt,_tmpQueueAtName);
                // id is filled in after construction because the constructor takes only queueAt
                // and queueAtName.
                _item.id = _cursor.getInt(_cursorIndexOfId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void insert(Queue queue) {
        __database.beginTransaction();
        try {
            // A conflict throws before setTransactionSuccessful, so endTransaction rolls the
            // insert back and the caller sees the exception.
            __insertionAdapterOfQueue.insert(queue);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void update(Queue queue) {
        __database.beginTransaction();
        try {
            // If no row has this queue's id, handle changes nothing and the update finishes
            // without error.
            __updateAdapterOfQueue.handle(queue);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }
}
