package com.zaldetra.joiplayer.library.dao;

import android.database.Cursor;

import com.zaldetra.joiplayer.library.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads Track rows. The column order in the INSERT and UPDATE strings must match the
 * placeholder numbers used in each binder, and the names read in getAll must match the table's
 * columns.
 */
public class TrackDaoImpl implements TrackDao {

  private final android.a.b.b.f database;

  private final android.a.b.b.c_2<Track> insertionAdapter;

  private final android.a.b.b.b_2<Track> deletionAdapter;

  private final android.a.b.b.b_2<Track> updateAdapter;

  private final android.a.b.b.j deleteAllStatement;

  public TrackDaoImpl(android.a.b.b.f database) {
    this.database = database;
    this.insertionAdapter = new android.a.b.b.c_2<Track>(database) {
      @Override
      public String a() {
        // nullif turns an id of 0 into NULL, so a Track whose id is still 0 is not stored with id
        // 0. OR REPLACE replaces a row that clashes on a unique key instead of failing the batch.
        return "INSERT OR REPLACE INTO `Track`(`id`,`path`,`folder`,`title`,`artist`,`album`,`track`,`playedTimes`,`duration`,`offset`,`createdAt`,`lastModified`,`orderInQueue`,`fromCue`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void a(android.a.b.a.f stmt, Track value) {
        // Placeholder numbers follow the column list above: id is 1 and fromCue is 14.
        stmt.a(1, value.a);
        if (value.b == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.b);
        }
        if (value.c == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.c);
        }
        if (value.d == null) {
          stmt.a(4);
        } else {
          stmt.a(4, value.d);
        }
        if (value.e == null) {
          stmt.a(5);
        } else {
          stmt.a(5, value.e);
        }
        if (value.f == null) {
          stmt.a(6);
        } else {
          stmt.a(6, value.f);
        }
        stmt.a(7, value.g);
        stmt.a(8, value.h);
        stmt.a(9, value.i);
        stmt.a(10, value.j);
        stmt.a(11, value.k);
        stmt.a(12, value.l);
        stmt.a(13, value.m);
        // fromCue is stored as 1 or 0; getAll reads any nonzero value back as true.
        stmt.a(14, value.n ? 1 : 0);
      }
    };
    this.deletionAdapter = new android.a.b.b.b_2<Track>(database) {
      @Override
      public String a() {
        return "DELETE FROM `Track` WHERE `id` = ?";
      }

      @Override
      public void a(android.a.b.a.f stmt, Track value) {
        stmt.a(1, value.a);
      }
    };
    this.updateAdapter = new android.a.b.b.b_2<Track>(database) {
      @Override
      public String a() {
        // The id is both set and matched, so a row is found by its current id and the id itself
        // does not change here. OR ABORT stops the statement on a constraint violation.
        return "UPDATE OR ABORT `Track` SET `id` = ?,`path` = ?,`folder` = ?,`title` = ?,`artist` = ?,`album` = ?,`track` = ?,`playedTimes` = ?,`duration` = ?,`offset` = ?,`createdAt` = ?,`lastModified` = ?,`orderInQueue` = ?,`fromCue` = ? WHERE `id` = ?";
      }

      @Override
      public void a(android.a.b.a.f stmt, Track value) {
        stmt.a(1, value.a);
        if (value.b == null) {
          stmt.a(2);
        } else {
          stmt.a(2, value.b);
        }
        if (value.c == null) {
          stmt.a(3);
        } else {
          stmt.a(3, value.c);
        }
        if (value.d == null) {
          stmt.a(4);
        } else {
          stmt.a(4, value.d);
        }
        if (value.e == null) {
          stmt.a(5);
        } else {
          stmt.a(5, value.e);
        }
        if (value.f == null) {
          stmt.a(6);
        } else {
          stmt.a(6, value.f);
        }
        stmt.a(7, value.g);
        stmt.a(8, value.h);
        stmt.a(9, value.i);
        stmt.a(10, value.j);
        stmt.a(11, value.k);
        stmt.a(12, value.l);
        stmt.a(13, value.m);
        stmt.a(14, value.n ? 1 : 0);
        // Must be the same value as placeholder 1; a Track whose id matches no row updates
        // nothing.
        stmt.a(15, value.a);
      }
    };
    this.deleteAllStatement = new android.a.b.b.j(database) {
      @Override
      public String a() {
        final String query = "delete from Track";
        return query;
      }
    };
  }

  @Override
  public void insertAll(List<Track> tracks) {
    // The whole list is applied in one transaction. If the adapter throws,
    // setTransactionSuccessful is skipped and endTransaction in finally ends the transaction
    // unmarked, so the batch is not kept in part.
    database.beginTransaction();
    try {
      insertionAdapter.a(tracks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void delete(List<Track> tracks) {
    database.beginTransaction();
    try {
      deletionAdapter.a(tracks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(List<Track> tracks) {
    database.beginTransaction();
    try {
      updateAdapter.a(tracks);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void update(Track track) {
    this.database.beginTransaction();
    try {
      updateAdapter.a(track);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public List<Track> getAll() {
    // COLLATE LOCALIZED orders titles by the device locale's rules rather than raw byte order.
    final String _sql = "select * from Track order by  title COLLATE LOCALIZED ASC";
    final android.a.b.b.i _statement = android.a.b.b.i.a(_sql, 0);
    final Cursor _cursor = database.query(_statement);
    try {
      // Columns are found by name, so the column order of select * does not matter; a missing
      // column throws.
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
        _item = new Track(_tmpPath,_tmpFolder,_tmpTitle,_tmpArtist,_tmpAlbum,_tmpTrack,_tmpDuration,_tmpLastModified);
        // Fields the constructor does not take are set afterwards from their own columns.
        _item.a = _cursor.getInt(_cursorIndexOfId);
        _item.h = _cursor.getInt(_cursorIndexOfPlayedTimes);
        _item.j = _cursor.getInt(_cursorIndexOfOffset);
        _item.k = _cursor.getLong(_cursorIndexOfCreatedAt);
        _item.m = _cursor.getInt(_cursorIndexOfOrderInQueue);
        _item.n = _cursor.getInt(_cursorIndexOfFromCue) != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.b();
    }
  }
}
