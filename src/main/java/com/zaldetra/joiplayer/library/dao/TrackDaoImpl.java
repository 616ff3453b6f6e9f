/*
 * Stores and reads Track rows through Room. The constructor builds one statement adapter per
 * operation over the shared RoomDatabase, and each write method runs its adapter inside its own
 * transaction. The two insert adapters share one bind routine that maps Track fields to the
 * fourteen columns in order, and differ only in how a key clash is resolved. Updates bind the same
 * fourteen values plus the id again for the WHERE clause, and getAll reads every row back into
 * Track objects sorted by title.
 */
package com.zaldetra.joiplayer.library.dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.zaldetra.joiplayer.library.Track;

import java.util.ArrayList;
import java.util.List;

public class TrackDaoImpl implements TrackDao {

  /**
   * Shared by every adapter and statement below, and the owner of the transaction each write
   * method opens.
   */
  private final RoomDatabase database;

  /**
   * Used by insertAll; with OR REPLACE, a row that clashes on a unique or primary key is deleted
   * and the new one is written in its place.
   */
  private final EntityInsertionAdapter<Track> insertionAdapter;

  private final EntityInsertionAdapter<Track> abortInsertionAdapter;

  private final EntityDeletionOrUpdateAdapter<Track> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<Track> updateAdapter;

  private final SharedSQLiteStatement deleteAllStatement;

  public TrackDaoImpl(RoomDatabase database) {
    this.database = database;
    // Declared as a local class so the abort variant below can subclass it, inherit bind and
    // override only the SQL.
    class TrackInsertionAdapter extends EntityInsertionAdapter<Track> {
      TrackInsertionAdapter() {
        super(database);
      }

      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL in place of an _id of 0 and the real value otherwise, so a track
        // with _id 0 is never written with id 0.
        return "INSERT OR REPLACE INTO `Track`(`id`,`path`,`folder`,`title`,`artist`,`album`,`track`,`playedTimes`,`duration`,`offset`,`createdAt`,`lastModified`,`orderInQueue`,`fromCue`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Track value) {
        // Parameter positions follow the column list in createQuery, 1 for id through 14 for
        // fromCue, so a change to one must be matched in the other. Field names differ from column
        // names: folderPath goes to folder, trackNumber to track, hits to playedTimes, addedAt to
        // createdAt and customOrder to orderInQueue.
        stmt.bindLong(1, value._id);
        // Each text field is written as SQL NULL when the field is null and as the string
        // otherwise.
        if (value.path == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.path);
        }
        if (value.folderPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.folderPath);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.artist == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.artist);
        }
        if (value.album == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.album);
        }
        stmt.bindLong(7, value.trackNumber);
        stmt.bindLong(8, value.hits);
        stmt.bindLong(9, value.duration);
        stmt.bindLong(10, value.offset);
        stmt.bindLong(11, value.addedAt);
        stmt.bindLong(12, value.lastModified);
        stmt.bindLong(13, value.customOrder);
        // The boolean is stored as the integer 1 or 0, and getAll reads any non-zero value back as
        // true.
        stmt.bindLong(14, value.fromCue ? 1 : 0);
      }
    }
    this.insertionAdapter = new TrackInsertionAdapter();
    // The single insert aborts on a clash, as TrackDao declares, instead of replacing the row.
    this.abortInsertionAdapter = new TrackInsertionAdapter() {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `Track`(`id`,`path`,`folder`,`title`,`artist`,`album`,`track`,`playedTimes`,`duration`,`offset`,`createdAt`,`lastModified`,`orderInQueue`,`fromCue`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<Track>(database) {
      @Override
      public String createQuery() {
        // Rows are matched on id alone, so a Track whose _id matches no row deletes nothing.
        return "DELETE FROM `Track` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Track value) {
        stmt.bindLong(1, value._id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<Track>(database) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint clash end this statement with an error; inside updateAll's
        // transaction that error reaches the finally block without the success mark, so the whole
        // batch rolls back.
        return "UPDATE OR ABORT `Track` SET `id` = ?,`path` = ?,`folder` = ?,`title` = ?,`artist` = ?,`album` = ?,`track` = ?,`playedTimes` = ?,`duration` = ?,`offset` = ?,`createdAt` = ?,`lastModified` = ?,`orderInQueue` = ?,`fromCue` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Track value) {
        stmt.bindLong(1, value._id);
        if (value.path == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.path);
        }
        if (value.folderPath == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.folderPath);
        }
        if (value.title == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.title);
        }
        if (value.artist == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.artist);
        }
        if (value.album == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.album);
        }
        stmt.bindLong(7, value.trackNumber);
        stmt.bindLong(8, value.hits);
        stmt.bindLong(9, value.duration);
        stmt.bindLong(10, value.offset);
        stmt.bindLong(11, value.addedAt);
        stmt.bindLong(12, value.lastModified);
        stmt.bindLong(13, value.customOrder);
        stmt.bindLong(14, value.fromCue ? 1 : 0);
        // Parameter 15 repeats _id for the WHERE clause, so the row is found by its current key
        // and id is set to the value it already has.
        stmt.bindLong(15, value._id);
      }
    };
    // Holds a statement that removes every row in Track; SharedSQLiteStatement lets Room reuse one
    // compiled statement for it.
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String query = "delete from Track";
        return query;
      }
    };
  }

  @Override
  public void insertAll(List<Track> tracks) {
    // Every write method follows this pattern: if the adapter throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back, so a list is written entirely or not at all.
    database.beginTransaction();
    try {
      insertionAdapter.insert(tracks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(Track track) {
    database.beginTransaction();
    try {
      abortInsertionAdapter.insert(track);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void deleteAll(List<Track> tracks) {
    database.beginTransaction();
    try {
      // handleMultiple runs the DELETE once for each track in the list, all inside this one
      // transaction.
      deletionAdapter.handleMultiple(tracks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void updateAll(List<Track> tracks) {
    database.beginTransaction();
    try {
      updateAdapter.handleMultiple(tracks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(Track track) {
    this.database.beginTransaction();
    try {
      updateAdapter.handle(track);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public List<Track> getAll() {
    // COLLATE LOCALIZED orders titles by the device locale's rules rather than by raw character
    // codes.
    final String _sql = "select * from Track order by  title COLLATE LOCALIZED ASC";
    // The query takes no arguments, hence 0; the acquired statement goes back to Room's pool
    // through release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // Columns are found by name, so the column order of "select *" does not matter; a missing
      // column throws IllegalArgumentException before any row is read.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfPath = _cursor.getColumnIndexOrThrow("path");
      final int _cursorIndexOfFolder = _cursor.getColumnIndexOrThrow("folder");
      final int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfTrack = _cursor.getColumnIndexOrThrow("track");
      final int _cursorIndexOfPlayedTimes = _cursor.getColumnIndexOrThrow("playedTimes");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfOffset = _cursor.getColumnIndexOrThrow("offset");
      final int _cursorIndexOfCreatedAt = _cursor.getColumnIndexOrThrow("createdAt");
      final int _cursorIndexOfLastModified = _cursor.getColumnIndexOrThrow("lastModified");
      final int _cursorIndexOfOrderInQueue = _cursor.getColumnIndexOrThrow("orderInQueue");
      final int _cursorIndexOfFromCue = _cursor.getColumnIndexOrThrow("fromCue");
      final List<Track> _result = new ArrayList<Track>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Track _item;
        final String _tmpPath;
        _tmpPath = _cursor.getString(_cursorIndexOfPath);
        final String _tmpFolder;
        _tmpFolder = _cursor.getString(_cursorIndexOfFolder);
        final String _tmpTitle;
        _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
        final String _tmpArtist;
        _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        final String _tmpAlbum;
        _tmpAlbum = _cursor.getString(_cursorIndexOfAlbum);
        final int _tmpTrack;
        _tmpTrack = _cursor.getInt(_cursorIndexOfTrack);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        // The constructor takes eight of the values; the other six are assigned to fields right
        // after.
        _item = new Track(_tmpPath,_tmpFolder,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpTrack,_tmpDuration,_tmpLastModified);
        _item._id = _cursor.getInt(_cursorIndexOfId);
        _item.hits = _cursor.getInt(_cursorIndexOfPlayedTimes);
        _item.offset = _cursor.getInt(_cursorIndexOfOffset);
        _item.addedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.customOrder = _cursor.getInt(_cursorIndexOfOrderInQueue);
        _item.fromCue = _cursor.getInt(_cursorIndexOfFromCue) != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // Running in finally closes the cursor and releases the statement whether the rows were read
      // or an exception was thrown.
      _cursor.close();
      _statement.release();
    }
  }
}
