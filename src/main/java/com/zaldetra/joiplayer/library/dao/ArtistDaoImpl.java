/*
 * Maps Artist rows to and from NameSortItem objects over a RoomDatabase, with the item's weight
 * held in the id column and its name in the name column. Statement objects are built once in the
 * constructor. Reads borrow a pooled query and release it together with the cursor in finally, and
 * writes wrap each statement in a transaction that commits only when setTransactionSuccessful has
 * run.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zaldetra.joiplayer.library.NameSortItem;

import java.util.List;

public class ArtistDaoImpl implements ArtistDao {
    private final RoomDatabase __database;
    private final EntityInsertionAdapter<NameSortItem> __insertionAdapterOfNameSortItem;
    private final EntityDeletionOrUpdateAdapter<NameSortItem> __deletionAdapterOfNameSortItem;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByName;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ArtistDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfNameSortItem = new EntityInsertionAdapter<NameSortItem>(__db) {
            @Override
            public String createQuery() {
                // Two columns are written: a weight of 0 becomes NULL through nullif, while a
                // weight of 12 is stored as 12, and any constraint violation aborts with an
                // exception.
                return "INSERT OR ABORT INTO `Artist`(`id`,`name`) VALUES (nullif(?, 0),?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NameSortItem value) {
                stmt.bindLong(1, value.weight);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
            }
        };
        this.__deletionAdapterOfNameSortItem = new EntityDeletionOrUpdateAdapter<NameSortItem>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Artist` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NameSortItem value) {
                stmt.bindLong(1, value.weight);
            }
        };
        this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Artist where name = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Artist";
                return _query;
            }
        };
    }

    @Override
    public NameSortItem findByName(String name) {
        final String _sql = "select * from Artist where name = ?";
        // The query is sized for one argument, bound at position 1 below; the release in finally
        // hands it back to the pool, so the statement must not outlive this call.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        final Cursor _cursor = __database.query(_statement);
        try {
            final int _cursorIndexOfWeight = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final NameSortItem _result;
            // moveToFirst returns false on an empty result, giving null; if several rows share the
            // name, only the first one the cursor returns is mapped.
            if(_cursor.moveToFirst()) {
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result = new NameSortItem(_tmpName);
                // weight is filled from the id column after the constructor, which takes only the
                // name.
                _result.weight = _cursor.getInt(_cursorIndexOfWeight);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void deleteAll() {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __database.beginTransaction();
        try {
            // executeUpdateDelete removes every Artist row; the row count it returns is not used.
            _stmt.executeUpdateDelete();
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void insert(NameSortItem artist) {
        __database.beginTransaction();
        try {
            // An ABORT conflict throws out of insert before setTransactionSuccessful, so
            // endTransaction rolls the insert back and the exception reaches the caller.
            __insertionAdapterOfNameSortItem.insert(artist);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<NameSortItem> artists) {
        __database.beginTransaction();
        try {
            // One transaction covers the whole list: with three artists where the second
            // conflicts, the first is rolled back as well and none of the three remain.
            __insertionAdapterOfNameSortItem.insert(artists);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void deleteByName(String name) {
        // The shared statement is acquired before the transaction and released in finally after it
        // ends, so it is handed back even when the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByName.acquire();
        __database.beginTransaction();
        try {
            int _argIndex = 1;
            if (name == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, name);
            }
            _stmt.executeUpdateDelete();
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
            __preparedStmtOfDeleteByName.release(_stmt);
        }
    }
}
