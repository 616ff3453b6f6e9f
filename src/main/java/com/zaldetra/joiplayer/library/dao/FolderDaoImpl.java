/*
 * Reads and writes Folder rows as PathEntry objects through a RoomDatabase, mapping depth to the
 * id column and name and path to their own columns. The constructor prepares the insert adapter
 * and the reusable statements once. Reads borrow a pooled query, walk the cursor, and release both
 * in finally. Writes run inside a transaction that commits only if the statement finishes without
 * throwing.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zaldetra.joiplayer.library.PathEntry;

import java.util.ArrayList;
import java.util.List;

public class FolderDaoImpl implements FolderDao {
    private final RoomDatabase __database;
    private final EntityInsertionAdapter<PathEntry> __insertionAdapterOfPathEntry;
    private final EntityDeletionOrUpdateAdapter<PathEntry> __deletionAdapterOfPathEntry;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByPath;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public FolderDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfPathEntry = new EntityInsertionAdapter<PathEntry>(__db) {
            @Override
            public String createQuery() {
                // A depth of 0 is bound through nullif and stored as NULL in id, while a depth of
                // 4 is stored as 4; OR ABORT turns a constraint violation into an exception.
                return "INSERT OR ABORT INTO `Folder`(`id`,`name`,`path`) VALUES (nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PathEntry value) {
                stmt.bindLong(1, value.depth);
                // bindString does not accept null, so a null name or path is bound as SQL NULL
                // instead.
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                if (value.path == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.path);
                }
            }
        };
        this.__deletionAdapterOfPathEntry = new EntityDeletionOrUpdateAdapter<PathEntry>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `Folder` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, PathEntry value) {
                stmt.bindLong(1, value.depth);
            }
        };
        this.__preparedStmtOfDeleteByPath = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Folder where path = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                String _query = "delete from Folder";
                return _query;
            }
        };
    }

    @Override
    public List<PathEntry> getAll() {
        final String _sql = "select * from Folder";
        // No arguments are bound, so the pooled query is acquired with an argument count of 0.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __database.query(_statement);
        try {
            final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            // The list is presized to the cursor's row count; an empty table gives an empty list,
            // never null.
            final List<PathEntry> _result = new ArrayList<PathEntry>(_cursor.getCount());
            // moveToNext starts before the first row, so each row is visited once, in whatever
            // order SQLite returns them, since the query has no ORDER BY.
            while(_cursor.moveToNext()) {
                final PathEntry _item;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _item = new PathEntry(_tmpName,_tmpPath);
                // depth is set from the id column after construction, because the constructor
                // takes only name and path.
                _item.depth = _cursor.getInt(_cursorIndexOfDepth);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public PathEntry findByPath(String path) {
        final String _sql = "select * from Folder where path = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null path binds NULL; path = NULL never matches in SQL, so the lookup then returns
        // null.
        if (path == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, path);
        }
        final Cursor _cursor = __database.query(_statement);
        try {
            final int _cursorIndexOfDepth = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
            final PathEntry _result;
            // Only the first row is mapped: no match returns null, and duplicate paths yield
            // whichever row the cursor lists first.
            if(_cursor.moveToFirst()) {
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final String _tmpPath;
                _tmpPath = _cursor.getString(_cursorIndexOfPath);
                _result = new PathEntry(_tmpName,_tmpPath);
                _result.depth = _cursor.getInt(_cursorIndexOfDepth);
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
    public void insert(PathEntry folder) {
        __database.beginTransaction();
        try {
            __insertionAdapterOfPathEntry.insert(folder);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void insertAll(List<PathEntry> folders) {
        __database.beginTransaction();
        try {
            // The whole list shares one transaction: if the fourth of six folders aborts, the
            // three before it are rolled back and the exception propagates.
            __insertionAdapterOfPathEntry.insert(folders);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void deleteByPath(String path) {
        // The statement is taken before the transaction and released after endTransaction in
        // finally, so it returns to its shared holder even if the delete throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByPath.acquire();
        __database.beginTransaction();
        try {
            int _argIndex = 1;
            if (path == null) {
                _stmt.bindNull(_argIndex);
            } else {
                _stmt.bindString(_argIndex, path);
            }
            // Every folder row with this path is removed by the one statement; the returned count
            // is discarded.
            _stmt.executeUpdateDelete();
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
            __preparedStmtOfDeleteByPath.release(_stmt);
        }
    }
}
