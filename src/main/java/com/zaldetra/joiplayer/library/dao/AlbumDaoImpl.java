/*
 * Runs the Album queries and writes against one RoomDatabase, turning cursor rows into NamedItem
 * objects and NamedItem fields into bound statement arguments. The constructor builds its
 * statement objects once, so later calls can reuse them. Each write opens its own transaction,
 * marks it successful only after the statement returns, and ends it in a finally block, so a
 * statement that throws is rolled back. Throughout, NamedItem's index is the id column and its
 * sortKey is the artist column.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zaldetra.joiplayer.library.NamedItem;

import java.util.List;

public class AlbumDaoImpl implements AlbumDao {
    private final RoomDatabase __database;
    private final EntityInsertionAdapter<NamedItem> __insertionAdapterOfNamedItem;
    private final EntityDeletionOrUpdateAdapter<NamedItem> __deletionAdapterOfNamedItem;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByName;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public AlbumDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfNamedItem = new EntityInsertionAdapter<NamedItem>(__db) {
            @Override
            public String createQuery() {
                // nullif turns a bound 0 into NULL, so an item whose index is 0 inserts NULL for
                // id, while an index of 7 is stored as 7; OR ABORT makes a constraint violation
                // throw instead of skipping the row.
                return "INSERT OR ABORT INTO `Album`(`id`,`name`,`artist`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NamedItem value) {
                stmt.bindLong(1, value.index);
                // bindString does not take null, so a null name or sortKey is bound with bindNull
                // and stored as SQL NULL.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.sortKey == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.sortKey);
                }
            }
        };
        this.__deletionAdapterOfNamedItem = new EntityDeletionOrUpdateAdapter<NamedItem>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Album` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, NamedItem value) {
                stmt.bindLong(1, value.index);
            }
        };
        this.__preparedStmtOfDeleteByName = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Album where name = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Album";
                return _query;
            }
        };
    }

    @Override
    public NamedItem findByName(String name) {
        final String _sql = "select * from Album where name = ?";
        // acquire takes a pooled query sized for one argument; the release in the finally block
        // returns it to the pool, so it must not be used after this method returns.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (name == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, name);
        }
        final Cursor _cursor = __database.query(_statement);
        try {
            // Column positions are looked up by name before any row is read, and
            // getColumnIndexOrThrow throws if the result lacks id, name or artist.
            final int _cursorIndexOfIndex = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfSortKey = _cursor.getColumnIndexOrThrow("artist");
            final NamedItem _result;
            // Only the first matching row is read, and an empty result returns null. A null name
            // binds NULL, and name = NULL is never true in SQL, so that case also returns null.
            if(_cursor.moveToFirst()) {
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpSortKey;
                _tmpSortKey = _cursor.getString(_cursorIndexOfSortKey);
                _result = new NamedItem(_tmpName,_tmpSortKey);
                // The id is assigned after construction because the constructor takes only the
                // name and artist values.
                _result.index = _cursor.getInt(_cursorIndexOfIndex);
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
        // If executeUpdateDelete throws, setTransactionSuccessful is skipped and the
        // endTransaction in finally rolls the delete back, leaving the table unchanged.
        __database.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
            // The shared statement is released only after the transaction has ended, so it goes
            // back to its holder even when the delete throws.
            __preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    @Override
    public void insert(NamedItem album) {
        __database.beginTransaction();
        try {
            __insertionAdapterOfNamedItem.insert(album);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<NamedItem> albums) {
        __database.beginTransaction();
        try {
            // All items go through one transaction: if the third of five aborts on a conflict, the
            // exception skips setTransactionSuccessful and the first two inserts are rolled back
            // as well.
            __insertionAdapterOfNamedItem.insert(albums);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void deleteByName(String name) {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByName.acquire();
        __database.beginTransaction();
        try {
            int _argIndex = 1;
            // A null name binds NULL, and name = NULL never matches in SQL, so the call then
            // deletes nothing.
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
