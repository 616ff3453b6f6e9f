/*
 * Builds the open helper for LibraryDatabase: a RoomOpenHelper delegate creates, drops and checks
 * the six tables. Table names, columns and the identity hash string appear several times below,
 * and every copy must stay in step with the others and with the entity classes. Once the database
 * opens, onOpen stores it and starts invalidation tracking. The DAO getters then each create one
 * implementation lazily, shared by all threads.
 */
package com.zaldetra.joiplayer.library;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.zaldetra.joiplayer.library.dao.AlbumDao;
import com.zaldetra.joiplayer.library.dao.AlbumDaoImpl;
import com.zaldetra.joiplayer.library.dao.ArtistDao;
import com.zaldetra.joiplayer.library.dao.ArtistDaoImpl;
import com.zaldetra.joiplayer.library.dao.FolderDao;
import com.zaldetra.joiplayer.library.dao.FolderDaoImpl;
import com.zaldetra.joiplayer.library.dao.PlaylistDao;
import com.zaldetra.joiplayer.library.dao.PlaylistDaoImpl;
import com.zaldetra.joiplayer.library.dao.QueueDao;
import com.zaldetra.joiplayer.library.dao.QueueDaoImpl;
import com.zaldetra.joiplayer.library.dao.TrackDao;
import com.zaldetra.joiplayer.library.dao.TrackDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The implementation Room looks up for LibraryDatabase (Room.databaseBuilder loads
 * LibraryDatabase_Impl by name), written in the form Room 1.1.1 generates: the version 4 schema,
 * its check after a migration, and the DAO implementations of the dao package.
 */
@SuppressWarnings("unchecked")
public class LibraryDatabase_Impl extends LibraryDatabase {
  /**
   * Volatile so that the unlocked read in the getter sees a DAO fully built by another thread;
   * null until first use.
   */
  private volatile TrackDao _trackDao;

  private volatile AlbumDao _albumDao;

  private volatile ArtistDao _artistDao;

  private volatile FolderDao _folderDao;

  private volatile PlaylistDao _playlistDao;

  private volatile QueueDao _queueDao;

  /**
   * Room calls this when the database is built; the file itself opens only on the first
   * getWritableDatabase or getReadableDatabase.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(4) is the schema version; RoomOpenHelper uses it to decide whether the stored file
    // needs migrations.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Runs when Room creates the schema; fromCue is a boolean field stored as INTEGER, and the
        // columns must agree with the Track fields and with the Track description in
        // validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Track` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `path` TEXT, `folder` TEXT, `title` TEXT, `artist` TEXT, `album` TEXT, `track` INTEGER NOT NULL, `playedTimes` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `offset` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `lastModified` INTEGER NOT NULL, `orderInQueue` INTEGER NOT NULL, `fromCue` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Album` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `artist` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Artist` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Folder` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `path` TEXT)");
        // Here createdAt, not id, is the autoincrementing key, so a playlist is identified by its
        // creation time; id is a plain NOT NULL integer.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Playlist` (`id` INTEGER NOT NULL, `name` TEXT, `createdAt` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `lastModified` INTEGER NOT NULL, `tracks` TEXT)");
        // The key id does not autoincrement, so a second row with the same id conflicts with the
        // first.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Queue` (`id` INTEGER NOT NULL, `queueAt` INTEGER NOT NULL, `queueAtName` TEXT, PRIMARY KEY(`id`))");
        // A non-unique index for lookups by file path; it has no IF NOT EXISTS, so it runs only as
        // part of this create step.
        _db.execSQL("CREATE  INDEX `index_Track_path` ON `Track` (`path`)");
        // The single row holds the identity hash; RoomOpenHelper compares it on open with the
        // string passed at the end of this delegate, so both must change together.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"0da8f35f66c254136d2e706d89b1a590\")");
      }

      // Drops the six entity tables but keeps room_master_table, whose row createAllTables then
      // overwrites with INSERT OR REPLACE.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Track`");
        _db.execSQL("DROP TABLE IF EXISTS `Album`");
        _db.execSQL("DROP TABLE IF EXISTS `Artist`");
        _db.execSQL("DROP TABLE IF EXISTS `Folder`");
        _db.execSQL("DROP TABLE IF EXISTS `Playlist`");
        _db.execSQL("DROP TABLE IF EXISTS `Queue`");
      }

      // Forwards to the builder's callbacks in registration order; the null check covers a builder
      // with none.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Stores the database for RoomDatabase, then sets up invalidation tracking before any user
      // onOpen callback runs, so those callbacks already see changes tracked.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations bring an older file up to date. Each table is read back and compared
      // with the expected shape, and the first mismatch throws IllegalStateException, which stops
      // the open.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The Column arguments are name, SQL type, NOT NULL flag and primary key position (1 =
        // first key column, 0 = not in the key); for example, id is INTEGER, not null, key 1, and
        // path is TEXT, nullable, 0.
        final HashMap<String, TableInfo.Column> _columnsTrack = new HashMap<String, TableInfo.Column>(14);
        _columnsTrack.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTrack.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        _columnsTrack.put("folder", new TableInfo.Column("folder", "TEXT", false, 0));
        _columnsTrack.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsTrack.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        _columnsTrack.put("album", new TableInfo.Column("album", "TEXT", false, 0));
        _columnsTrack.put("track", new TableInfo.Column("track", "INTEGER", true, 0));
        _columnsTrack.put("playedTimes", new TableInfo.Column("playedTimes", "INTEGER", true, 0));
        _columnsTrack.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsTrack.put("offset", new TableInfo.Column("offset", "INTEGER", true, 0));
        _columnsTrack.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 0));
        _columnsTrack.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0));
        _columnsTrack.put("orderInQueue", new TableInfo.Column("orderInQueue", "INTEGER", true, 0));
        _columnsTrack.put("fromCue", new TableInfo.Column("fromCue", "INTEGER", true, 0));
        // Expects no foreign keys, so a Track table that had any would fail the comparison.
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrack = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrack = new HashSet<TableInfo.Index>(1);
        // Must match the CREATE INDEX above: the same name, not unique, and the single column
        // path.
        _indicesTrack.add(new TableInfo.Index("index_Track_path", false, Arrays.asList("path")));
        final TableInfo _infoTrack = new TableInfo("Track", _columnsTrack, _foreignKeysTrack, _indicesTrack);
        // TableInfo.read builds the same description from the live file, and equals compares
        // columns, foreign keys and indices.
        final TableInfo _existingTrack = TableInfo.read(_db, "Track");
        if (! _infoTrack.equals(_existingTrack)) {
          throw new IllegalStateException("Migration didn't properly handle Track(com.zaldetra.joiplayer.library.Track).\n"
                  + " Expected:\n" + _infoTrack + "\n"
                  + " Found:\n" + _existingTrack);
        }
        // Album rows come from NamedItem: id as key 1, with name and artist as nullable text.
        final HashMap<String, TableInfo.Column> _columnsAlbum = new HashMap<String, TableInfo.Column>(3);
        _columnsAlbum.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsAlbum.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsAlbum.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbum = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbum = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbum = new TableInfo("Album", _columnsAlbum, _foreignKeysAlbum, _indicesAlbum);
        final TableInfo _existingAlbum = TableInfo.read(_db, "Album");
        if (! _infoAlbum.equals(_existingAlbum)) {
          throw new IllegalStateException("Migration didn't properly handle Album(com.zaldetra.joiplayer.library.NamedItem).\n"
                  + " Expected:\n" + _infoAlbum + "\n"
                  + " Found:\n" + _existingAlbum);
        }
        // Artist rows come from NameSortItem and have only id and name.
        final HashMap<String, TableInfo.Column> _columnsArtist = new HashMap<String, TableInfo.Column>(2);
        _columnsArtist.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsArtist.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysArtist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesArtist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoArtist = new TableInfo("Artist", _columnsArtist, _foreignKeysArtist, _indicesArtist);
        final TableInfo _existingArtist = TableInfo.read(_db, "Artist");
        if (! _infoArtist.equals(_existingArtist)) {
          throw new IllegalStateException("Migration didn't properly handle Artist(com.zaldetra.joiplayer.library.NameSortItem).\n"
                  + " Expected:\n" + _infoArtist + "\n"
                  + " Found:\n" + _existingArtist);
        }
        // Folder rows come from PathEntry; path is nullable text, like name.
        final HashMap<String, TableInfo.Column> _columnsFolder = new HashMap<String, TableInfo.Column>(3);
        _columnsFolder.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsFolder.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsFolder.put("path", new TableInfo.Column("path", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFolder = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFolder = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFolder = new TableInfo("Folder", _columnsFolder, _foreignKeysFolder, _indicesFolder);
        final TableInfo _existingFolder = TableInfo.read(_db, "Folder");
        if (! _infoFolder.equals(_existingFolder)) {
          throw new IllegalStateException("Migration didn't properly handle Folder(com.zaldetra.joiplayer.library.PathEntry).\n"
                  + " Expected:\n" + _infoFolder + "\n"
                  + " Found:\n" + _existingFolder);
        }
        // createdAt has key position 1 and id has 0, matching the Playlist DDL; tracks holds the
        // JSON text from Converters, so it stays nullable.
        final HashMap<String, TableInfo.Column> _columnsPlaylist = new HashMap<String, TableInfo.Column>(5);
        _columnsPlaylist.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsPlaylist.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsPlaylist.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", true, 1));
        _columnsPlaylist.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0));
        _columnsPlaylist.put("tracks", new TableInfo.Column("tracks", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPlaylist = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPlaylist = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPlaylist = new TableInfo("Playlist", _columnsPlaylist, _foreignKeysPlaylist, _indicesPlaylist);
        final TableInfo _existingPlaylist = TableInfo.read(_db, "Playlist");
        if (! _infoPlaylist.equals(_existingPlaylist)) {
          throw new IllegalStateException("Migration didn't properly handle Playlist(com.zaldetra.joiplayer.library.Playlist).\n"
                  + " Expected:\n" + _infoPlaylist + "\n"
                  + " Found:\n" + _existingPlaylist);
        }
        // Key position 1 with no autoincrement, matching PRIMARY KEY(`id`) in the DDL.
        final HashMap<String, TableInfo.Column> _columnsQueue = new HashMap<String, TableInfo.Column>(3);
        _columnsQueue.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsQueue.put("queueAt", new TableInfo.Column("queueAt", "INTEGER", true, 0));
        _columnsQueue.put("queueAtName", new TableInfo.Column("queueAtName", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQueue = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQueue = new TableInfo("Queue", _columnsQueue, _foreignKeysQueue, _indicesQueue);
        final TableInfo _existingQueue = TableInfo.read(_db, "Queue");
        if (! _infoQueue.equals(_existingQueue)) {
          throw new IllegalStateException("Migration didn't properly handle Queue(com.zaldetra.joiplayer.library.Queue).\n"
                  + " Expected:\n" + _infoQueue + "\n"
                  + " Found:\n" + _existingQueue);
        }
      }
    }, "0da8f35f66c254136d2e706d89b1a590");
    // The file name comes from the builder's configuration; a null name gives an in-memory
    // database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder, and every create, upgrade and open passes through
    // _openCallback.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Change tracking covers only these names, which must equal the DDL table names; a table left
   * out here never notifies observers.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "Track","Album","Artist","Folder","Playlist","Queue");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All six deletes share one transaction, so an exception leaves every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Track`");
      _db.execSQL("DELETE FROM `Album`");
      _db.execSQL("DELETE FROM `Artist`");
      _db.execSQL("DELETE FROM `Folder`");
      _db.execSQL("DELETE FROM `Playlist`");
      _db.execSQL("DELETE FROM `Queue`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // In WAL mode the FULL checkpoint writes the deletes into the main file before VACUUM
      // shrinks it; VACUUM is skipped while a caller's outer transaction is still open, because
      // SQLite refuses to run it inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation: once the field is set, the unlocked read returns it; only early
   * callers take the lock, and the second null check stops two threads from building two
   * instances.
   */
  @Override
  public TrackDao trackDao() {
    if (_trackDao != null) {
      return _trackDao;
    } else {
      synchronized(this) {
        if(_trackDao == null) {
          _trackDao = new TrackDaoImpl(this);
        }
        return _trackDao;
      }
    }
  }

  /**
   * Same pattern as trackDao; every getter locks on this object, so the getters wait on one
   * another only while a DAO is first being created.
   */
  @Override
  public AlbumDao albumDao() {
    if (_albumDao != null) {
      return _albumDao;
    } else {
      synchronized(this) {
        if(_albumDao == null) {
          _albumDao = new AlbumDaoImpl(this);
        }
        return _albumDao;
      }
    }
  }

  /**
   * Same lazy pattern, for ArtistDaoImpl.
   */
  @Override
  public ArtistDao artistDao() {
    if (_artistDao != null) {
      return _artistDao;
    } else {
      synchronized(this) {
        if(_artistDao == null) {
          _artistDao = new ArtistDaoImpl(this);
        }
        return _artistDao;
      }
    }
  }

  /**
   * Same lazy pattern, for FolderDaoImpl.
   */
  @Override
  public FolderDao folderDao() {
    if (_folderDao != null) {
      return _folderDao;
    } else {
      synchronized(this) {
        if(_folderDao == null) {
          _folderDao = new FolderDaoImpl(this);
        }
        return _folderDao;
      }
    }
  }

  /**
   * Same lazy pattern, for PlaylistDaoImpl.
   */
  @Override
  public PlaylistDao playlistDao() {
    if (_playlistDao != null) {
      return _playlistDao;
    } else {
      synchronized(this) {
        if(_playlistDao == null) {
          _playlistDao = new PlaylistDaoImpl(this);
        }
        return _playlistDao;
      }
    }
  }

  /**
   * Same lazy pattern, for QueueDaoImpl.
   */
  @Override
  public QueueDao queueDao() {
    if (_queueDao != null) {
      return _queueDao;
    } else {
      synchronized(this) {
        if(_queueDao == null) {
          _queueDao = new QueueDaoImpl(this);
        }
        return _queueDao;
      }
    }
  }
}
