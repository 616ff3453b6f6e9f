/*
 * Stores Playlist objects in the Playlist table through a RoomDatabase, using createdAt as the key
 * that updates and deletes match on. The track list is carried as a single string column:
 * Converters.listToString turns it into text on each write and Converters.stringToList turns it
 * back on each read. Each write runs in its own transaction that commits only after its adapter
 * returns, and reads release their cursor and pooled query in finally.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.zaldetra.joiplayer.library.Converters;
import com.zaldetra.joiplayer.library.Playlist;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class PlaylistDaoImpl implements PlaylistDao {
    private final RoomDatabase __database;
    private final EntityInsertionAdapter<Playlist> __insertionAdapterOfPlaylist;
    private final EntityDeletionOrUpdateAdapter<Playlist> __deletionAdapterOfPlaylist;
    private final EntityDeletionOrUpdateAdapter<Playlist> __updateAdapterOfPlaylist;

    public PlaylistDaoImpl(RoomDatabase __db) {
        this.__database = __db;
        this.__insertionAdapterOfPlaylist = new EntityInsertionAdapter<Playlist>(__db) {
            @Override
            public String createQuery() {
                // Only createdAt goes through nullif, so a createdAt of 0 is inserted as NULL
                // while id is inserted exactly as given; OR ABORT throws on a constraint conflict.
                return "INSERT OR ABORT INTO `Playlist`(`id`,`name`,`createdAt`,`lastModified`,`tracks`) VALUES (?,?,nullif(?, 0),?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                // id is bound directly, so the caller's value, including 0, is what gets stored.
                stmt.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                stmt.bindLong(3, value.createdAt);
                stmt.bindLong(4, value.lastModified);
                final String _tmp;
                // When the conversion gives null, the column is bound as SQL NULL, since
                // bindString does not accept null.
                _tmp = Converters.listToString(value.tracks);
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
            }
        };
        this.__deletionAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(__db) {
            @Override
            public String createQuery() {
                // Deletion matches on createdAt alone, so a Playlist object removes the stored row
                // with the same createdAt even if its other fields differ.
                return "DELETE FROM `Playlist` WHERE `createdAt` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                stmt.bindLong(1, value.createdAt);
            }
        };
        this.__updateAdapterOfPlaylist = new EntityDeletionOrUpdateAdapter<Playlist>(__db) {
            @Override
            public String createQuery() {
                // createdAt is bound both as the new value and in the WHERE clause, so the matched
                // row keeps its createdAt; if no row has that createdAt, nothing changes and no
                // error is raised.
                return "UPDATE OR ABORT `Playlist` SET `id` = ?,`name` = ?,`createdAt` = ?,`lastModified` = ?,`tracks` = ? WHERE `createdAt` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, Playlist value) {
                stmt.bindLong(1, value.id);
                if (value.name == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.name);
                }
                stmt.bindLong(3, value.createdAt);
                stmt.bindLong(4, value.lastModified);
                final String _tmp;
                _tmp = Converters.listToString(value.tracks);
                if (_tmp == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp);
                }
                stmt.bindLong(6, value.createdAt);
            }
        };
    }

    @Override
    public List<Playlist> getAll() {
        final String _sql = "select * from Playlist order by createdAt desc";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
            final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("lastModified");
            final int _cursorIndexOfTracks = _cursor.getColumnIndexOrThrow("tracks");
            // The list is presized to the row count, and rows arrive newest first because the
            // query sorts by createdAt descending, for example 300, then 200, then 100.
            final List<Playlist> _result = new ArrayList<Playlist>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final Playlist _item;
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final List<String> _tmpTracks;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfTracks);
                // stringToList rebuilds the track list from the stored text; the value it receives
                // is null when the column holds NULL.
                _tmpTracks = Converters.stringToList(_tmp);
                _item = new Playlist(_tmpName,_tmpCreatedAt,_tmpLastModified,_tmpTracks);
                // id is not a constructor argument, so it is assigned from its column after the
                // object is built.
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
    public Playlist findByCreatedAt(long createdAt) {
        final String _sql = "select * from Playlist where createdAt = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // createdAt is a primitive long, so there is no null case to bind.
        _statement.bindLong(_argIndex, createdAt);
        final Cursor _cursor = __database.query(_statement);
        try {
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
            final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("lastModified");
            final int _cursorIndexOfTracks = _cursor.getColumnIndexOrThrow("tracks");
            final Playlist _result;
            // With no row for this createdAt the method returns null; with several, only the first
            // is mapped.
            if(_cursor.moveToFirst()) {
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                final long _tmpCreatedAt;
                _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                final long _tmpLastModified;
                _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
                final List<String> _tmpTracks;
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfTracks);
                _tmpTracks = Converters.stringToList(_tmp);
                _result = new Playlist(_tmpName,_tmpCreatedAt,_tmpLastModified,_tmpTracks);
                _result.id = _cursor.getInt(_cursorIndexOfId);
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
    public void insert(Playlist playlist) {
        __database.beginTransaction();
        try {
            __insertionAdapterOfPlaylist.insert(playlist);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void update(Playlist playlist) {
        __database.beginTransaction();
        try {
            // handle binds the playlist and runs the UPDATE; the number of rows changed is
            // discarded, so a missing row goes unreported.
            __updateAdapterOfPlaylist.handle(playlist);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }

    @Override
    public void delete(Playlist playlist) {
        __database.beginTransaction();
        try {
            // The DELETE runs inside the transaction; if it throws, setTransactionSuccessful is
            // skipped and endTransaction rolls it back.
            __deletionAdapterOfPlaylist.handle(playlist);
            __database.setTransactionSuccessful();
        } finally {
            __database.endTransaction();
        }
    }
}
