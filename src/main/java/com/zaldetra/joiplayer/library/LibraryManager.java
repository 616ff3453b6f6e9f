/*
 * Keeps the music library for the whole process. One instance, made by getInstance, loads Track
 * rows from the Room database library.db into the tracks list, and pickUpToLibrary groups that
 * list into artists, albums, folders, root folders and sub-folders, plus the most-played and
 * recently-added lists. Queries work on these in-memory lists, mostly on AsyncExecutor, and hand
 * their results to a ResultCallback that is usually posted to the main looper. Changes from
 * removeTracks and loadUpToDateTracks go through updateTracks, which diffs a full new track set
 * against tracks, writes the inserts, updates and deletes, regroups, and then diffs the artist,
 * album and folder tables. tracksLock and playlistLock guard the track and playlist lists, while
 * the loading and picking flags make the album, artist and folder getters wait for a load or
 * regroup to finish.
 */
package com.zaldetra.joiplayer.library;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.NativeUtils;
import com.zaldetra.joiplayer.util.StoragePaths;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LibraryManager {
    /**
     * Room chains migrations by their start and end versions, so a version 1 database runs this
     * one, then 2 to 3, then 3 to 4. The new createdAt column is NOT NULL with DEFAULT 0, which
     * lets the ALTER succeed on existing rows, and each of those rows gets 0.
     */
    private static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE Track  ADD COLUMN 'createdAt' INTEGER NOT NULL DEFAULT 0");
        }
    };
    /**
     * Adds offset and fromCue, both defaulting to 0, so rows from before the upgrade read as
     * tracks that don't come from a cue sheet. The path index is dropped and recreated without
     * UNIQUE, so several rows may share one path, as the cue tracks cut from one audio file do;
     * elsewhere those tracks are told apart by offset.
     */
    private static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE Track  ADD COLUMN 'offset' INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE Track  ADD COLUMN 'fromCue' INTEGER NOT NULL DEFAULT 0");
            db.execSQL("DROP INDEX index_Track_path");
            db.execSQL("CREATE INDEX index_Track_path ON Track(path)");
        }
    };
    /**
     * Adds the track column with default 0 for every existing row; this is the last step of the
     * chain passed to the builder.
     */
    private static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Track  ADD COLUMN 'track' INTEGER NOT NULL DEFAULT 0");
        }
    };
    /**
     * Built once in the constructor without allowMainThreadQueries, so every DAO call must run off
     * the main thread. Most methods hand their queries to AsyncExecutor, but getQueue,
     * rescanTrack, updateQueueOrder and loadAllTracks(false) query on the caller's thread.
     */
    private final LibraryDatabase database;
    /**
     * Results arrive as a List even for single values: getTotalSize wraps its byte total in a
     * one-element list. Depending on the method, the list may be null, empty, a live field or a
     * fresh copy, and it is delivered on the main thread, a worker thread or the caller's own
     * thread.
     */
    public interface ResultCallback<T> {
        void onResult(List<T> result);
    }
    /**
     * volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly constructed instance.
     */
    private static volatile LibraryManager instance;
    /**
     * Up to 50 tracks with a non-zero hit count, most played first, rebuilt by refreshMostPlayed
     * as a subList view of a list private to that call.
     */
    private List<Track> mostPlayed;
    /**
     * albums, artists and folders are rebuilt together by pickUpToLibrary and stay null until the
     * first grouping. For artists and folders the position field counts tracks; for albums the
     * count field does.
     */
    private List<NamedItem> albums;
    private List<NameSortItem> artists;
    private List<PathEntry> folders;
    /**
     * rootFolders holds storage roots that have grouped folders below them. subFolders holds every
     * folder on the way from a storage root down to a track's folder, with paths ending in a
     * slash.
     */
    private List<PathEntry> rootFolders;
    private List<PathEntry> subFolders;
    /**
     * picking is true while pickUpToLibrary rebuilds the groups, and loading is true while
     * loadAllTracks reads the table. The album, artist and folder getters poll both flags, and the
     * recently-added and most-played getters give up while either is set.
     */
    private boolean picking, loading;
    /**
     * Filled by a background task started in the constructor; while it is still null,
     * pickUpToLibrary builds no root folders or sub-folders.
     */
    private String[] storageRoots;

    /**
     * In-memory copy of the Track table, null until the first load; after that,
     * loadTracksFromDatabase replaces it and updateTracks edits it in place.
     */
    private List<Track> tracks;
    /**
     * Up to 50 tracks with a positive addedAt, newest first, rebuilt by refreshRecentlyAdded.
     */
    private List<Track> recentlyAdded;
    /**
     * Cached playlist rows: null until getPlaylists or a load reads them, then replaced after
     * every add, update or delete.
     */
    private List<Playlist> playlists;

    /**
     * Write-held while tracks is replaced or diffed by loadTracksFromDatabase, updateTracks and
     * removeTracks, and read-held by getQueueTracks, updateQueueOrder and loadUpToDateTracks.
     * Because the lock is reentrant, updateTracks can call loadTracksFromDatabase while already
     * holding the write lock, but a thread holding only the read lock cannot take the write lock.
     */
    private final ReentrantReadWriteLock tracksLock = new ReentrantReadWriteLock();
    /**
     * Write-held from the start of addPlaylist, updatePlaylist or deletePlaylist until their
     * main-thread callback has run, and read-held around the cache check and the database read in
     * getPlaylists.
     */
    private final ReentrantReadWriteLock playlistLock = new ReentrantReadWriteLock();

    /**
     * The context is used only when the instance is first created; later calls ignore their
     * argument and return the same object.
     */
    public static LibraryManager getInstance(Context context) {
        if (instance == null) {
            synchronized (LibraryManager.class) {
                if (instance == null) {
                    instance = new LibraryManager(context);
                }
            }
        }
        return instance;
    }

    // Logging is disabled.
    private void log(String tag,String text) {
    }

    /**
     * Builds the database with the three migrations, then starts two background tasks: one
     * resolves the storage roots, and the other makes sure a queue row exists. Neither task is
     * awaited, so code that runs right after construction may still see storageRoots as null or
     * find no queue row yet.
     */
    private LibraryManager(Context context) {
        database = Room.databaseBuilder(context, LibraryDatabase.class, "library.db").addMigrations(
                MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4
        ).build();

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                storageRoots = StoragePaths.getStorageDirectories(context);
            }
        });

        initQueue();
    }

    /**
     * Rebuilds every grouping from the given list in one pass. Callers sort the list first,
     * because a group takes its label from the path of the first of its tracks met, so the order
     * decides which track that is. Each track is compared with every group made so far, so the
     * work grows with the number of tracks times the number of groups.
     */
    private void pickUpToLibrary(List<Track> sortedTracks) {
        // Holding the instance monitor keeps two rebuilds from interleaving on the shared lists,
        // for example one from loadAllTracks and one from updateTracks or rescanTrack.
        synchronized (LibraryManager.this) {
            picking = true;
            // The old lists are swapped for empty ones at once and filled in place; getAlbums,
            // getArtists and getFolders wait for picking to clear before handing them out.
            artists = new ArrayList<>();
            albums = new ArrayList<>();
            folders = new ArrayList<>();
            rootFolders = new ArrayList<>();
            subFolders = new ArrayList<>();

            // Maps each sub-folder path, ending in a slash, to its display name. Many track
            // folders share the same parent folders, and the map keeps only one entry per path.
            Map<String, String> subMap = new HashMap<>();
            Track track;

            for (int i = 0; i < sortedTracks.size(); i++) {
                track = sortedTracks.get(i);

                //聚集歌手
                boolean get = false;
                for (NameSortItem item : artists) {
                    if (item.name.equals(track.artist)) {
                        // As for folders, position is used as the track count.
                        item.position++;
                        get = true;
                        break;
                    }
                }
                // First track of a new artist: the count starts at 1, and the label keeps this
                // track's path.
                if (!get) {
                    NameSortItem item = new NameSortItem(track.artist);
                    item.position = 1;
                    item.label = track.path;
                    artists.add(item);
                }

                //聚集专辑
                get = false;
                // Albums are matched by name only, so albums with the same title by different
                // artists fall into one group, which records the artist of its first track.
                for (NamedItem item : albums) {
                    if (item.name.equals(track.album)) {
                        item.count++;
                        get = true;
                        break;
                    }
                }
                if (!get) {
                    NamedItem item = new NamedItem(track.album, track.artist);
                    item.count = 1;
                    item.label = track.path;
                    // TextUtils.isEmpty also covers a null name, so an album with no name gets a
                    // null sortKey.
                    if (TextUtils.isEmpty(item.name)) {
                        item.sortKey = null;
                    }
                    albums.add(item);
                }

                //聚集文件夹
                get = false;
                // Folders are matched on the exact folderPath string, so '/m/a' and '/m/a/' count
                // as two folders.
                for (PathEntry item : folders) {
                    if (item.path.equals(track.folderPath)) {
                        item.position++;
                        get = true;
                        break;
                    }
                }
                if (!get) {
                    // Drops one trailing slash before taking the last segment as the name.
                    // '/storage/emulated/0/Music/Rock/' gives path
                    // '/storage/emulated/0/Music/Rock' and name 'Rock', and a folderPath with no
                    // slash at all becomes its own name.
                    int lastIndex = track.folderPath.endsWith("/") ? 1 : 0;
                    String path = track.folderPath.substring(0, track.folderPath.length() - lastIndex);
                    PathEntry item = new PathEntry(
                            path.substring(path.lastIndexOf('/') + 1, path.length()),
                            track.folderPath);
                    log("LibraryManager","folder name:"+item.name);
                    item.position = 1;
                    item.label = track.path;
                    folders.add(item);

                    //分离出根目录和子目录
                    if (storageRoots != null) {
                        // A folder equal to a root is recorded under its own path. Otherwise, for
                        // a folder whose path contains the root, every directory from the root
                        // down to that folder becomes a key. For root '/storage/emulated/0' and
                        // folder '/storage/emulated/0/Music/Rock/', the rest is '/Music/Rock/',
                        // which splits into '', 'Music' and 'Rock'. That gives key
                        // '/storage/emulated/0/Music/' named 'Music' and key
                        // '/storage/emulated/0/Music/Rock/' named 'Rock'. Only the equal case
                        // stops the loop, so a folder whose path contains several roots is split
                        // under each of them.
                        for (String root : storageRoots) {
                            if (item.path.equals(root)) {
                                subMap.put(item.path, item.name);
                                break;
                            } else if (item.path.contains(root)) {
                                String thePath = item.path;
                                thePath = thePath.substring(root.length(), thePath.length());
                                String[] names = thePath.split("/");
                                thePath = "";
                                for (String string : names) {
                                    if (!string.equals("")) {
                                        thePath += string + "/";
                                        String prefix = root;
                                        // The root may come with or without a trailing slash;
                                        // either way, exactly one slash separates it from the
                                        // relative part.
                                        if (!prefix.endsWith("/")) {
                                            prefix += "/";
                                        }
                                        String key = prefix + thePath;
                                        // The first track to reach a key names it; later hits on
                                        // the same key change nothing.
                                        if (!subMap.containsKey(key)) {
                                            subMap.put(key, string);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // HashMap iteration order is unspecified, and subFolders is not sorted afterwards, so
            // it has no defined order.
            for (Map.Entry<String, String> entry : subMap.entrySet()) {
                PathEntry item = new PathEntry(entry.getValue(), entry.getKey());
                subFolders.add(item);
            }

            // While storageRoots is still null, the empty array skips this step and rootFolders
            // stays empty.
            for (String root : storageRoots != null ? storageRoots : new String[0]) {
                // A storage root becomes a root folder only when a sub-folder key lies under it.
                boolean noChild = true;
                // The test is a substring match, not a prefix match: a root counts when its path
                // appears anywhere in some sub-folder key.
                for (String subP : subMap.keySet()) {
                    if (subP.contains(root)) {
                        noChild = false;
                        break;
                    }
                }
                if (!noChild) {
                    String name = null;
                    String[] names = root.split("/");
                    for (int k = names.length - 1; k >= 0; k++) {
                        if (!names[k].equals("")) {
                            name = names[k];
                            break;
                        }
                    }
                    PathEntry item = new PathEntry(name, root);
                    rootFolders.add(item);
                    log("LibraryManager","add root folder" + root);
                }
            }

            // Both methods read the tracks field rather than the argument. When updateTracks
            // regroups before the field is first set, they return early, and updateTracks runs
            // them again at its end.
            refreshMostPlayed();
            refreshRecentlyAdded();

            log("LibraryManager","pickUpToLibrary sorted");

            // The lists are sorted only after all counts are in, by the items' own ordering;
            // rootFolders and subFolders are not sorted.
            Collections.sort(artists);
            Collections.sort(albums);
            Collections.sort(folders);
            // Cleared inside the monitor and after the sorts, so getters that were waiting receive
            // complete, sorted lists.
            picking = false;
        }
    }

    /**
     * Replaces tracks with fresh objects from the table under the write lock and derives format
     * from the file extension: '/m/song.flac' gives 'flac', and the same file read from a cue
     * sheet gives 'flac[cue]'. A path without a dot yields the whole path as its format. Anything
     * held only by the old objects is lost, so edits have to be written to the database before
     * this runs.
     */
    private void loadTracksFromDatabase() {
        tracksLock.writeLock().lock();
        tracks = database.trackDao().getAll();

        if(tracks != null) {
            for (Track track : tracks) {
                track.format = track.path.substring(track.path.lastIndexOf('.') + 1, track.path.length());
                if (track.fromCue) {
                    track.format += "[cue]";
                }
            }
        }

        tracksLock.writeLock().unlock();
    }

    /**
     * Collects tracks with a non-zero hit count, sorts them by hits in descending order and keeps
     * the first 50; hits of 3, 10 and 1 come out as 10, 3, 1. It runs on whichever thread calls
     * it, including the executor after a play, and posts MessageEvent(65) each time.
     */
    private void refreshMostPlayed() {
        if (tracks == null) {
            return;
        }
        List<Track> list = new ArrayList<>();

        for (Track track : tracks) {
            if (track.hits != 0) {
                list.add(track);
            }
        }

        Collections.sort(list, new Comparator<Track>() {
            private int compareByHits(Track o1, Track o2) {
                return o2.hits - o1.hits;
            }

            @Override
            public int compare(Track o1, Track o2) {
                return compareByHits(o1, o2);
            }
        });

        int end = Math.min(50, list.size());
        mostPlayed = list.subList(0, end);

        EventBus.getDefault().post(new MessageEvent(65));
    }

    /**
     * Works like refreshMostPlayed over a copy of tracks: tracks whose addedAt is 0 or less are
     * dropped, and the rest are sorted newest first and cut to 50. Unlike refreshMostPlayed, it
     * posts no event.
     */
    private void refreshRecentlyAdded() {
        if (tracks == null) {
            return;
        }
        List<Track> list = new ArrayList<>(tracks);
        Iterator<Track> i = list.iterator();
        while (i.hasNext()) {
            Track track = i.next();
            if (track.addedAt <= 0) {
                i.remove();
            }
        }
        log("LibraryManager","recently added:"+list.size());
        Collections.sort(list, new Comparator<Track>() {
            public int compareByAddedAt(Track o1, Track o2) {
                // addedAt holds millisecond timestamps, and the difference of two of them would
                // not fit the int a comparator returns, so the order is decided by explicit
                // comparisons instead of subtraction.
                if (o2.addedAt > o1.addedAt) {
                    return 1;
                } else if (o2.addedAt < o1.addedAt) {
                    return -1;
                }
                return 0;
            }

            @Override
            public int compare(Track o1, Track o2) {
                return compareByAddedAt(o1, o2);
            }
        });
        int end = Math.min(50, list.size());
        recentlyAdded = list.subList(0, end);
    }

    /**
     * Runs on the executor so the query stays off the main thread. When the queue table is empty,
     * it inserts one Queue built from -1 and null, so later getQueue calls find a row. Until this
     * task has run, getQueue can still return null.
     */
    private void initQueue() {
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Queue queue = getQueue();
                log("LibraryManager","init queue:" +queue);
                if (queue == null) {
                    database.queueDao().insert(new Queue(
                            -1,
                            null
                            )
                    );
                }
            }
        });
    }

    /**
     * Reads fresh tags for one file through NativeUtils. When a library track has the same path,
     * it keeps that track's identity and user data, replaces it in memory and in the database,
     * then regroups or resorts as far as the change requires. The first track with the path wins,
     * whatever its offset. With no match nothing is stored, but the scanned track is still
     * returned and MessageEvent(64) is still posted. The database update runs on the calling
     * thread.
     */
    public Track rescanTrack(String path) {
        Track track = NativeUtils.getTrack(path);
        // rescan keeps the new scan. track starts as the same object, so the file-name title below
        // lands in rescan; track is later pointed at the stored track for comparison.
        Track rescan = track;
        int index = -1;
        // An untagged file takes its file name without the extension as its title: '/m/a/song.mp3'
        // becomes 'song'.
        if (TextUtils.isEmpty(track.title)) {
            track.title = path.substring(
                    path.lastIndexOf("/") + 1, path.lastIndexOf("."));
        }
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            if (t.path.equals(path)) {
                track = t;
                index = i;
                break;
            }
        }

        if (index != -1) {
            // The row id makes the database update hit the stored row, and format, hits,
            // customOrder and addedAt are kept from the stored track. Every other field, offset
            // and lastModified included, comes from the new scan.
            rescan._id = track._id;
            rescan.format = track.format;
            rescan.hits = track.hits;
            rescan.customOrder = track.customOrder;
            rescan.addedAt = track.addedAt;

            tracks.set(index, rescan);
            database.trackDao().update(rescan);

            boolean changed = false;
            if (!rescan.artist.equals(track.artist) || !rescan.album.equals(track.album)) {
                changed = true;
            }
            if (changed) {
                // A new artist or album changes the groups, so tracks is resorted and regrouped.
                // Then only the table whose key changed is cleared and refilled from the new list,
                // rather than diffed as updateTracks does. Folders are left alone because the path
                // is the same.
                Collections.sort(tracks);
                pickUpToLibrary(tracks);

                if (!rescan.artist.equals(track.artist)) {
                    log("LibraryManager","update artist");
                    database.artistDao().deleteAll();
                    database.artistDao().insertAll(artists);
                }

                if (!rescan.album.equals(track.album)) {
                    log("LibraryManager","update album");
                    database.albumDao().deleteAll();
                    database.albumDao().insertAll(albums);
                }
            } else {
                // A change to the title alone leaves every group valid, so tracks is only resorted
                // and the two derived lists are rebuilt.
                if (!rescan.title.equals(track.title)) {
                    log("LibraryManager","title changed, resort");
                    Collections.sort(tracks);
                    refreshMostPlayed();
                    refreshRecentlyAdded();
                }
            }
        }

        EventBus.getDefault().post(new MessageEvent(64));

        return rescan;
    }

    /**
     * Returns a new list holding the same Track objects, so changes to the list don't reach the
     * library but changes to a track do. tracks must already be loaded.
     */
    public List<Track> getTracks() {
        return new ArrayList<>(tracks);
    }

    /**
     * The hit count is raised on the passed object on the executor, and that object is written
     * back through the DAO. refreshMostPlayed sees the new count only when the object is the
     * library's own instance, as handed out by the other queries.
     */
    public void incrementPlayCount(Track track) {
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        track.hits++;
                        database.trackDao().update(track);
                        refreshMostPlayed();
                    }
                }
        );
    }

    /**
     * Resolves the tracks of a saved queue from the in-memory list. A null queue is answered at
     * once on the caller's thread. Otherwise the work and the callback run on an executor thread
     * while the read lock is held, so a callback that reaches updateTracks or removeTracks on that
     * same thread waits forever, because a read lock can't be upgraded. Missing albums, artists,
     * folders and playlists give an empty list; an unknown queueAt gives null.
     */
    public void getQueueTracks(Queue queue, ResultCallback<Track> callback) {
        if (queue == null) {
            callback.onResult(null);
            return;
        }

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                List<Track> result = null;

                // Loaded before the read lock is taken: the load takes the write lock, which a
                // thread holding the read lock waits for forever.
                if (tracks == null) {
                    Log.d("LibraryManager","all tracks is null");
                    loadAllTracks(false);
                }
                tracksLock.readLock().lock();

                if(tracks != null) {
                    log("LibraryManager","getQueueTracks() " + Thread.currentThread().getName()
                            + " all tracks hash:" + tracks.hashCode());

                    // queueAtName holds the album name, the artist name, the folder path or the
                    // playlist's createdAt as text, depending on queueAt.
                    switch (queue.queueAt) {
                        case 0: // all tracks
                            result = new ArrayList<>(tracks);

                            log("LibraryManager","getQueueTracks() " + Thread.currentThread().getName()
                                    + " queue tracks hash:" + result.hashCode());

                            callback.onResult(result);
                            break;
                        case 5: // custom order
                            log("LibraryManager","at custom all track hash:"+tracks.hashCode());
                            List<Track> list = new ArrayList<>();
                            for (int i = 0; i < tracks.size(); i++) {
                                Track track = tracks.get(i);
                                // A customOrder of -1 marks a track outside the custom queue, as
                                // updateQueueOrder sets it. The rest come back in ascending
                                // customOrder, so tracks with orders 2, 0 and 1 are returned as 0,
                                // 1, 2.
                                if (track.customOrder != -1) {
                                    list.add(track);
                                }
                            }
                            Collections.sort(list, new Comparator<Track>() {
                                private int compareByCustomOrder(Track lhs, Track rhs) {
                                    return lhs.customOrder - rhs.customOrder;
                                }

                                @Override
                                public int compare(Track o1, Track o2) {
                                    return compareByCustomOrder(o1, o2);
                                }
                            });
                            callback.onResult(list);
                            break;
                        case 1: // album
                            // The stored album row is fetched only to confirm it exists and to
                            // take its name; tracks are then matched against that name in memory.
                            NamedItem album = database.albumDao().findByName(queue.queueAtName);
                            if (album == null) {
                                result = new ArrayList<>();
                                callback.onResult(result);
                                break;
                            }
                            List<Track> albumTracks = new ArrayList<>();
                            for (Track track : tracks) {
                                if (album.name.equals(track.album)) {
                                    albumTracks.add(track);
                                }
                            }
                            result = albumTracks;
                            callback.onResult(result);
                            break;
                        case 2: // artist
                            // Works as for albums: a missing artist row gives an empty list, and
                            // otherwise the result is the tracks whose artist equals the stored
                            // name.
                            NameSortItem artist = database.artistDao().findByName(queue.queueAtName);
                            if (artist == null) {
                                result = new ArrayList<>();
                                callback.onResult(result);
                                break;
                            }
                            List<Track> artistTracks = new ArrayList<>();
                            for (Track track : tracks) {
                                if (artist.name.equals(track.artist)) {
                                    artistTracks.add(track);
                                }
                            }
                            result = artistTracks;
                            callback.onResult(result);
                            break;
                        case 3: // folder
                            // Folders are looked up by path, and only tracks directly in that
                            // folder match, not tracks in its sub-folders.
                            PathEntry folder = database.folderDao().findByPath(queue.queueAtName);
                            if (folder == null) {
                                result = new ArrayList<>();
                                callback.onResult(result);
                                break;
                            }
                            List<Track> folderTracks = new ArrayList<>();
                            for (Track track : tracks) {
                                if (folder.path.equals(track.folderPath)) {
                                    folderTracks.add(track);
                                }
                            }
                            result = folderTracks;
                            callback.onResult(result);
                            break;
                        case 4: // playlist
                            try {
                                // queueAtName holds the playlist's createdAt as text. Anything
                                // that isn't a number throws here, and the outer catch turns that
                                // into an empty list.
                                long createdAt = Long.parseLong(queue.queueAtName);
                                Playlist playlist = database.playlistDao()
                                        .findByCreatedAt(createdAt);
                                if (playlist == null) {
                                    result = new ArrayList<>();
                                    callback.onResult(result);
                                    break;
                                }
                                List<Track> playlistTracks = new ArrayList<>();
                                for (String path : playlist.tracks) {
                                    String name = null;
                                    int offset = 0;
                                    // An entry is either a bare path or 'path|offset', split at
                                    // the first '|': '/m/disc.flac|3000' gives path '/m/disc.flac'
                                    // and offset 3000. An offset that doesn't parse stays 0, and 0
                                    // accepts the first library track with that path, whatever its
                                    // offset.
                                    if (path.contains("|")) {
                                        int index = path.indexOf("|");
                                        name = path.substring(0,index);
                                        String offsetS = path.substring(index + 1, path.length());
                                        try {
                                            offset = Integer.parseInt(offsetS);
                                        } catch (Exception ignored) {
                                        }
                                    } else {
                                        name = path;
                                    }

                                    // At most one track is added per entry, in playlist order;
                                    // entries whose path is no longer in the library are dropped.
                                    for (Track track : tracks) {
                                        if (name.equals(track.path)) {
                                            if (offset == 0 || offset == track.offset) {
                                                playlistTracks.add(track);
                                                break;
                                            }
                                        }
                                    }
                                }
                                result = playlistTracks;
                                callback.onResult(result);
                            } catch (Exception e) {
                                result = new ArrayList<>();
                                callback.onResult(result);
                            }
                            break;
                        default:
                            result = null;
                            callback.onResult(result);
                    }
                } else {
                    // tracks can still be null after loadAllTracks(false), which returns at once
                    // when another load is under way; the caller then gets an empty list.
                    Log.d("LibraryManager","all tracks is null again");
                    result = new ArrayList<>();
                    callback.onResult(result);
                }

                // Released only after the callback has returned.
                tracksLock.readLock().unlock();
            }
        });
    }

    /**
     * Returns album tracks in library order, without the track-number sort.
     */
    public void getAlbumTracks(final NamedItem album, final ResultCallback<Track> callback) {
        getAlbumTracksSorted(album, callback, false);
    }

    /**
     * Filters tracks on the executor by album name, where a null name matches tracks with a null
     * album, and optionally sorts them. The callback runs on the main thread through a Handler
     * bound to the main looper, which can be created from any thread.
     */
    public void getAlbumTracksSorted(
            final NamedItem album, final ResultCallback<Track> callback,
            final boolean sorted) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final List<Track> list = new ArrayList<>();
                        for (Track track : tracks) {
                            if ((album.name == null && track.album == null)
                                    || (album.name != null && album.name.equals(track.album))
                                    || (track.album != null && track.album.equals(album.name))) {
                                list.add(track);
                            }
                        }
                        if (sorted) {
                            // Sorts by track number, then by title through the default locale's
                            // Collator: track 2 comes before track 10, and two tracks numbered 0
                            // are ordered by title.
                            final Collator collator = Collator.getInstance();
                            Collections.sort(list, new Comparator<Track>() {
                                private int compareByTrackNumberThenTitle(Track lhs, Track rhs) {
                                    if (lhs.trackNumber != rhs.trackNumber) {
                                        return lhs.trackNumber - rhs.trackNumber;
                                    }
                                    return collator.compare(lhs.title, rhs.title);
                                }

                                @Override
                                public int compare(Track o1, Track o2) {
                                    return compareByTrackNumberThenTitle(o1, o2);
                                }
                            });
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(list);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Artist counterpart of getAlbumTracks, with the same rule for null names; tracks keep library
     * order, and the callback is posted to the main thread.
     */
    public void getArtistTracks(final NameSortItem artist,
                                final ResultCallback<Track> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final List<Track> list = new ArrayList<>();
                        for (Track track : tracks) {
                            if ((artist.name == null && track.artist == null)
                                    || (artist.name != null && artist.name.equals(track.artist))
                                    || (track.artist != null && track.artist.equals(artist.name))) {
                                list.add(track);
                            }
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(list);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Runs getFolderTracks on the executor and posts the list to the main thread.
     */
    public void getFolderTracksAsync(
            final PathEntry folder, final ResultCallback<Track> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        final List<Track> list = getFolderTracks(folder);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(list);
                            }
                        });
                    }
                }
        );
    }

    /**
     * Adds up the on-disk size of each distinct file, so cue tracks cut from one file count it
     * once, and missing files add nothing. If tracks is null, the table is read directly without
     * grouping, and with no tracks the total is 0. The sum arrives as a one-element list, and the
     * callback runs on the executor thread, not the main thread.
     */
    public void getTotalSize(
            final ResultCallback<Long> callback) {
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        if (tracks == null) {
                            loadTracksFromDatabase();
                        }
                        List<Long> list = null;
                        long size = 0;
                        if (tracks == null) {
                            list = new ArrayList<>();
                        } else {
                            List<String> checked = new ArrayList<>();
                            for (Track track : tracks) {
                                if (!checked.contains(track.path)) {
                                    checked.add(track.path);
                                    File file = new File(track.path);
                                    if (file.exists()) {
                                        size += file.length();
                                    }
                                }
                            }

                            list = new ArrayList<>();
                        }

                        list.add(size);
                        callback.onResult(list);
                    }
                }
        );
    }

    /**
     * When nothing is loading or regrouping, the current albums list goes straight to the callback
     * on the caller's thread; it is null before the first grouping. Otherwise a worker polls both
     * flags every 50 ms and posts the list to the main thread once both are clear. An interrupt is
     * printed, and the polling goes on.
     */
    public void getAlbums(final ResultCallback<NamedItem> callback) {
        if (loading || picking) {
            log("LibraryManager","is loading:"+loading+" isPicking:"+picking);
            final Handler handler = new Handler(Looper.getMainLooper());
            AsyncExecutor.getInstance().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (loading || picking) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(albums);
                                }
                            });
                        }
                    }
            );
        } else {
            callback.onResult(albums);
        }
    }

    /**
     * Follows the same waiting rule as getAlbums, for artists.
     */
    public void getArtists(final ResultCallback<NameSortItem> callback) {
        if (loading || picking) {
            final Handler handler = new Handler(Looper.getMainLooper());
            AsyncExecutor.getInstance().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (loading || picking) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(artists);
                                }
                            });
                        }
                    }
            );
        } else {
            callback.onResult(artists);
        }
    }

    /**
     * An empty playlist or an unloaded library is answered at once with an empty list on the
     * caller's thread. Otherwise entries are parsed as in getQueueTracks: a non-zero offset skips
     * same-path tracks with other offsets, while offset 0 takes the first track with that path.
     * The list is posted to the main thread.
     */
    public void getPlaylistTracks(final Playlist playlist, final ResultCallback<Track> callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        if (playlist.tracks == null || playlist.tracks.size() == 0
                || tracks == null) {
            callback.onResult(new ArrayList<Track>());
            return;
        }
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final List<Track> list = new ArrayList<Track>();
                for(String path : playlist.tracks) {
                    String name = null;
                    int offset = 0;
                    if (path.contains("|")) {
                        int index = path.indexOf("|");
                        name = path.substring(0,index);
                        String offsetS = path.substring(index + 1, path.length());
                        try {
                            offset = Integer.parseInt(offsetS);
                        } catch (Exception ignored) {
                        }
                    } else {
                        name = path;
                    }

                    for (Track track : tracks) {
                        if (name.equals(track.path)) {
                            if (offset != 0 && track.offset != offset) {
                                continue;
                            }
                            list.add(track);
                            break;
                        }
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(list);
                    }
                });
            }
        });
    }

    /**
     * Case-insensitive substring search. A track matches on its title, artist or format, so a
     * keyword such as 'cue' finds tracks whose format ends in '[cue]'; albums and artists match on
     * name only. An empty keyword is contained in every string and matches everything. The three
     * callbacks are posted to the main thread separately, tracks first, then albums, then artists;
     * with no tracks loaded, all three get empty lists.
     */
    public void search(final String keyword, final ResultCallback<Track> trackCallback,
                       final ResultCallback<NamedItem> albumCallback,
                       final ResultCallback<NameSortItem> artistCallback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (tracks == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            trackCallback.onResult(new ArrayList<Track>());
                            albumCallback.onResult(new ArrayList<NamedItem>());
                            artistCallback.onResult(new ArrayList<NameSortItem>());
                        }
                    });
                    return;
                }
                final List<Track> trackResult = new ArrayList<>();
                for (Track track : tracks) {
                    if (!track.title.toLowerCase().contains(keyword.toLowerCase())
                            && !track.artist.toLowerCase().contains(keyword.toLowerCase())
                            && !track.format.toLowerCase().contains(keyword.toLowerCase())) {
                        continue;
                    }
                    trackResult.add(track);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackCallback.onResult(trackResult);
                    }
                });
                final List<NamedItem> albumResult = new ArrayList<>();
                for (NamedItem album : albums) {
                    if (album.name.toLowerCase().contains(keyword.toLowerCase())) {
                        albumResult.add(album);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        albumCallback.onResult(albumResult);
                    }
                });
                final List<NameSortItem> artistResult = new ArrayList<>();
                for (NameSortItem artist : artists) {
                    if (artist.name.toLowerCase().contains(keyword.toLowerCase())) {
                        artistResult.add(artist);
                    }
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        artistCallback.onResult(artistResult);
                    }
                });
            }
        });
    }

    /**
     * Makes the argument end in '/', so '/m/Rock' and '/m/Rock/' both look for tracks whose
     * folderPath is exactly '/m/Rock/'; tracks in sub-folders are not included. Runs on the
     * caller's thread over tracks, which must be loaded.
     */
    public List<Track> getTracksByFolderPath(String folderPath) {
        final String path;
        if (folderPath.endsWith("/")) {
            path = folderPath;
        } else {
            path = folderPath + "/";
        }
        final List<Track> list = new ArrayList<>();
        for (Track track : tracks) {
            if (path.equals(track.folderPath)) {
                list.add(track);
            }
        }
        return list;
    }

    /**
     * Follows the same waiting rule as getAlbums, for folders.
     */
    public void getFolders(final ResultCallback<PathEntry> callback) {
        if (loading || picking) {
            final Handler handler = new Handler(Looper.getMainLooper());
            AsyncExecutor.getInstance().execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            while (loading || picking) {
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(folders);
                                }
                            });
                        }
                    }
            );
        } else {
            callback.onResult(folders);
        }
    }

    /**
     * While loading or regrouping, the callback is not called at all, so the caller gets no answer
     * and has to ask again later. Otherwise the list goes out on the caller's thread, and it is
     * null before the first grouping.
     */
    public void getRecentlyAdded(ResultCallback<Track> callback) {
        if (loading || picking) {
            return;
        }
        callback.onResult(recentlyAdded);
    }

    /**
     * Follows the same rule as getRecentlyAdded: no callback at all while busy.
     */
    public void getMostPlayed(ResultCallback<Track> callback) {
        if (loading || picking) {
            return;
        }
        callback.onResult(mostPlayed);
    }

    /**
     * A cached list goes straight to the callback on the caller's thread. Otherwise an executor
     * task reads the table under the read lock, so it waits while an add, update or delete holds
     * the write lock; it then stores the result and posts it to the main thread.
     */
    public void getPlaylists(final ResultCallback<Playlist> callback) {
        playlistLock.readLock().lock();
        if (playlists != null) {
            callback.onResult(playlists);
            playlistLock.readLock().unlock();
            return;
        }
        playlistLock.readLock().unlock();

        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        playlistLock.readLock().lock();
                        final List<Playlist> list = database.playlistDao()
                                .getAll();
                        playlistLock.readLock().unlock();
                        playlists = list;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(list);
                            }
                        });
                    }
                }
        );
    }


    /**
     * Returns the first row of the queue table, or null when the table is empty; the query runs on
     * the calling thread.
     */
    public Queue getQueue() {
        List<Queue> list = database.queueDao().getAll();
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Linear search by exact name; returns null before the first grouping or when no album
     * matches.
     */
    public NamedItem findAlbum(String name) {
        if (albums == null) {
            return null;
        }
        for (NamedItem album : albums) {
            if (album.name.equals(name)) {
                return album;
            }
        }

        return null;
    }

    /**
     * Works as findAlbum, over artists.
     */
    public NameSortItem findArtist(String name) {
        if (artists == null) {
            return null;
        }
        for (NameSortItem artist : artists) {
            if (artist.name.equals(name)) {
                return artist;
            }
        }
        return null;
    }

    /**
     * Works as findAlbum, over folders and by exact path.
     */
    public PathEntry findFolder(String path) {
        if (folders == null) {
            return null;
        }
        for (PathEntry folder : folders) {
            if (folder.path.equals(path)) {
                return folder;
            }
        }
        return null;
    }

    /**
     * Returns the first entry, looking at root folders before sub-folders, whose path contains the
     * given path or is contained in it and whose getDepth() equals PathEntry.countSegments of the
     * given path. Returns null when no entry matches or neither list exists.
     */
    public PathEntry findFolderForPath(String path) {
        int depth = PathEntry.countSegments(path);
        if (rootFolders != null) {
            for (PathEntry item : rootFolders) {
                if (path.contains(item.path) || item.path.contains(path)) {
                    if (item.getDepth() == depth) {
                        return item;
                    }
                }
            }
        }
        if (subFolders != null) {
            for (PathEntry item : subFolders) {
                if (path.contains(item.path) || item.path.contains(path)) {
                    if (item.getDepth() == depth) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public List<Track> getFolderTracks(PathEntry folder) {
        return getTracksByFolderPath(folder.path);
    }

    public List<PathEntry> getSubFolders(PathEntry root) {
        return findSubFolders(root.path);
    }

    /**
     * Collects the direct children of a path from subFolders. An entry qualifies when its path is
     * longer, contains rootPath, and is exactly one level deeper by PathEntry's depth count.
     * Returns null before the first grouping and an empty list when there are no children.
     */
    public List<PathEntry> findSubFolders(String rootPath) {
        if (subFolders == null) {
            return null;
        }
        List<PathEntry> list = new ArrayList<PathEntry>();
        int depth = PathEntry.countSegments(rootPath);
        for (PathEntry item : subFolders) {
            if (item.path.length() > rootPath.length()) {
                if (item.path.contains(rootPath)) {
                    if (item.getDepth() - depth == 1) {
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the live list itself, not a copy; it is null before the first grouping.
     */
    public List<PathEntry> getRootFolders() {
        return rootFolders;
    }

    /**
     * Total listening time in minutes: each track's duration times its hits, with duration treated
     * as milliseconds. A 240000 ms track played 3 times adds 720000 ms, which is 12 minutes. The
     * total is rounded to the nearest minute, and 0 is returned before the first load.
     */
    public int getTotalDuration() {
        if (tracks == null) {
            return 0;
        }
        long total = 0;
        for (Track track : tracks) {
            total += track.duration * track.hits;
        }
        int minutes =  Math.round((total / 1000f / 60f));
        return minutes;
    }

    /**
     * Writes the queue row on the executor; a null queue is ignored.
     */
    public void updateQueue(final Queue queue) {
        if (queue == null) {
            return;
        }
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                database.queueDao().update(queue);
            }
        });
    }

    /**
     * Copies customOrder from the queue tracks onto the library tracks with the same path, sets -1
     * on all other tracks, then writes every track on the calling thread. Each queue track is used
     * once, so two queue entries with one path go to the first two library tracks with that path.
     * With queue tracks B at order 0 and A at order 1, A gets 1, B gets 0 and the rest -1, and the
     * custom-order queue then returns B, A.
     */
    public void updateQueueOrder(List<Track> queueTracks) {
        if (tracks == null) {
            return;
        }

        long before = System.currentTimeMillis();

        List<Track> list = new ArrayList<>(queueTracks);
        for (Track all : tracks) {
            boolean has = false;
            Iterator<Track> i = list.iterator();
            while (i.hasNext()) {
                Track track = i.next();
                if (track.path.equals(all.path)) {
                    all.customOrder = track.customOrder;
                    i.remove();
                    has = true;
                    break;
                }
            }
            if (!has) {
                all.customOrder = -1;
            }
        }
        tracksLock.readLock().lock();
        database.trackDao().updateAll(tracks);
        tracksLock.readLock().unlock();

        log("LibraryManager","updateQueue() take:" + (System.currentTimeMillis() - before)
                + "ms hash:" + tracks.hashCode());
    }

    /**
     * Loads tracks once. If they are already loaded, MessageEvent(60) is posted and nothing else
     * happens; if a load is under way, the call returns at once without waiting. With useAsync the
     * table is read on the executor, otherwise on the calling thread. Either way the event goes
     * out as soon as tracks is set, and the grouping and the playlist read follow on the executor,
     * so the groups may not be ready when the event arrives.
     */
    public void loadAllTracks(boolean useAsync) {
        log("LibraryManager","loadAllTracks(boolean: async" +useAsync);

        if (tracks != null) {
            EventBus.getDefault().post(new MessageEvent(60));
            return;
        }

        if (loading) {
            return;
        }
        loading = true;

        if (useAsync) {
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    loadTracksFromDatabase();

                    loading = false;
                    EventBus.getDefault().post(new MessageEvent(60));
                    pickUpToLibrary(tracks);

                    playlists = database.playlistDao().getAll();
                }
            });
        } else {
            loadTracksFromDatabase();
            loading = false;
            EventBus.getDefault().post(new MessageEvent(60));
            AsyncExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    pickUpToLibrary(tracks);

                    playlists = database.playlistDao().getAll();
                }
            });
        }
    }

    /**
     * Brings the library in line with the disk in two rounds on the executor. First, stored tracks
     * are checked against their files; then the outermost stored folders are rescanned and the
     * result is applied as the full track set. The short-track setting is read first, on the
     * calling thread.
     */
    public void loadUpToDateTracks(Context context) {
        final int threshold = (int) AppSettings.getIgnoreShortTracksDuration(context);
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                log("LibraryManager", "loadUpToDateTracks()");
                List<Track> saved = database.trackDao().getAll();
                List<Track> upToDate = new ArrayList<>();
                boolean changed = false;
                // A stored track is kept as it is when its file exists and either it comes from a
                // cue sheet or its file isn't newer than the stored lastModified, which is in
                // seconds. A file modified at 5000 ms is 5 s, so the track is kept when 5 is
                // stored and rescanned when 4 is. A failed rescan drops the track, as a missing
                // file does.
                for (int i = 0; i < saved.size(); i++) {
                    Track track = saved.get(i);
                    File file = new File(track.path);
                    if (file.exists()) {
                        if (track.fromCue || file.lastModified() / 1000L <= track.lastModified) {
                            upToDate.add(track);
                            continue;
                        }
                        Track rescanned = NativeUtils.getTrack(track.path);
                        if (rescanned != null) {
                            upToDate.add(rescanned);
                        }
                        log("LibraryManager", "Track lastModified:" + track.lastModified
                                + " audio file lastModified:" + file.lastModified() / 1000L);
                    } else {
                        log("LibraryManager", "dose not exists: " + track._id + ": " + track.title);
                    }
                    // Reached only by rescanned or missing tracks, since unchanged ones continue
                    // above.
                    changed = true;
                }
                if (changed) {
                    for (Track track : upToDate) {
                        log("LibraryManager", track._id + ": " + track.title);
                    }
                    log("LibraryManager", "all tracks changed");
                    // upToDate holds every surviving track, so updateTracks deletes the tracks
                    // left out and updates the rescanned ones it finds changed.
                    updateTracks(upToDate);
                    EventBus.getDefault().post(new MessageEvent(61));
                }
                log("LibraryManager", "loadUpToDateTracks() searching for new tracks");
                // The scan roots come from the stored folder table, which pickUpToLibrary fills
                // from the folders of existing tracks, so folders outside them are not scanned.
                List<PathEntry> savedFolders = database.folderDao().getAll();
                List<String> folderPaths = new ArrayList<>();
                for (int i = 0; i < savedFolders.size(); i++) {
                    folderPaths.add(savedFolders.get(i).path);
                }
                // Keep only the outermost folders so that nothing is scanned twice.
                List<String> scanRoots = new ArrayList<>();
                // For stored folders '/m/a/', '/m/' and '/m/a/b/': '/m/a/' is added first. '/m/'
                // is not covered by it, but '/m/a/' contains '/m/', so '/m/a/' is removed and
                // '/m/' is added. '/m/a/b/' contains '/m/' and is covered, which leaves only
                // '/m/'.
                for (String folderPath : folderPaths) {
                    boolean covered = false;
                    Iterator<String> iterator = scanRoots.iterator();
                    while (iterator.hasNext()) {
                        String root = iterator.next();
                        if (folderPath.contains(root)) {
                            covered = true;
                            break;
                        }
                        if (root.contains(folderPath)) {
                            iterator.remove();
                        }
                    }
                    if (!covered) {
                        scanRoots.add(folderPath);
                    }
                }
                // The scan result is passed to updateTracks as the complete track set, so library
                // tracks not found under these roots are deleted.
                String[] roots = scanRoots.toArray(new String[scanRoots.size()]);
                List<Track> newTracks = MediaUtils.scanTracks(threshold, roots);
                // The read lock covers only the check and the logging, and it is released before
                // updateTracks, because the same thread cannot move from the read lock to the
                // write lock that updateTracks takes. A null scan result leaves the library
                // unchanged.
                tracksLock.readLock().lock();
                if (newTracks != null && tracks != null) {
                    for (int i = 0; i < tracks.size(); i++) {
                        Track track = tracks.get(i);
                        log("LibraryManager", "all:" + track.path);
                    }
                    tracksLock.readLock().unlock();
                    // updateTracks builds its insert list in the order of this list and stamps
                    // addedAt in that order, so sorting here sets the order in which new tracks
                    // appear in recently added.
                    Collections.sort(newTracks);
                    for (int i = 0; i < newTracks.size(); i++) {
                        Track track = newTracks.get(i);
                        log("LibraryManager", "new:" + track.path + " offset:" + track.offset);
                    }
                    log("LibraryManager", "all tacks size:" + tracks.size()
                            + " new tracks size:" + newTracks.size());
                    updateTracks(newTracks);
                    EventBus.getDefault().post(new MessageEvent(62));
                } else {
                    tracksLock.readLock().unlock();
                }
            }
        });
    }

    /**
     * The write lock is taken on the caller's thread and released in a Runnable on the main
     * looper. A ReentrantReadWriteLock write lock can only be released by the thread that holds
     * it, so these playlist writers must be called on the main thread. The database write and the
     * cache reload run on the executor, and the callback, which may be null here, gets the
     * reloaded list on the main thread.
     */
    public void updatePlaylist(final Playlist playlist,
                               final ResultCallback<Playlist> callback) {
        playlistLock.writeLock().lock();
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        database.playlistDao().update(playlist);
                        playlists = database.playlistDao().getAll();
                        if (callback == null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    playlistLock.writeLock().unlock();
                                }
                            });
                            return;
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(playlists);
                                playlistLock.writeLock().unlock();
                            }
                        });
                    }
                });
    }

    /**
     * Uses the same locking as updatePlaylist: it is called on the main thread, and the write lock
     * is held until the main-thread callback, which must not be null, has received the reloaded
     * list.
     */
    public void deletePlaylist(final Playlist playlist,
                               final ResultCallback<Playlist> callback) {
        playlistLock.writeLock().lock();
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        database.playlistDao()
                                .delete(playlist);
                        playlists = database.playlistDao().getAll();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(playlists);
                                playlistLock.writeLock().unlock();
                            }
                        });
                    }
                });
    }

    /**
     * Inserts on the executor, reloads the cache and hands it over on the main thread, with the
     * same lock rule as updatePlaylist; the callback must not be null.
     */
    public void addPlaylist(final Playlist playlist,
                            final ResultCallback<Playlist> callback) {
        playlistLock.writeLock().lock();
        final Handler handler = new Handler(Looper.getMainLooper());
        AsyncExecutor.getInstance().execute(
                new Runnable() {
                    @Override
                    public void run() {
                        database.playlistDao().insert(playlist);
                        playlists = database.playlistDao().getAll();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(playlists);
                                playlistLock.writeLock().unlock();
                            }
                        });
                    }
                });
    }

    /**
     * Brings the library in line with the given full set of tracks. Existing tracks with no match
     * in the set are deleted, unmatched new ones are inserted, and matches whose file changed are
     * updated. After that the album, artist and folder tables are adjusted by comparing the
     * groupings before and after the rebuild. A match needs the same path and the same cue kind:
     * both from a cue sheet with the same offset, or both not.
     */
    void updateTracks(List<Track> updated) {
        long before = System.currentTimeMillis();
        // The write lock covers the whole diff, the regroup and the table writes. It is reentrant,
        // so the nested loadTracksFromDatabase can take it again, but a caller holding only the
        // read lock would block here for good.
        tracksLock.writeLock().lock();

        List<Track> insert = new ArrayList<>();
        List<Track> update = new ArrayList<>();
        List<Track> delete = new ArrayList<>();

        if (tracks != null) {
            // First pass over the stored tracks, against a working copy of the new set. A stored
            // track is kept when the first new track with its path is of the same kind: non-cue
            // with non-cue, or cue with cue at the same offset. That new track is then removed
            // from the copy so it can't keep a second stored track. A plain file now found as a
            // cue sheet, or the reverse, is deleted: a stored plain '/m/x.flac' meeting a new cue
            // '/m/x.flac' breaks without a match.
            List<Track> list = new ArrayList<>(updated);
            for (Track track : tracks) {
                log("LibraryManager","all tracks id:"+track._id + " path:"+track.path
                        + " offset:"+track.offset);
                Iterator<Track> aindex = list.iterator();
                boolean shouldDelete = true;
                while (aindex.hasNext()) {
                    Track bTrack = aindex.next();
                    if (track.path.equals(bTrack.path)) {
                        // only the first track with the same path, and for cue tracks the same
                        // offset, is compared
                        if (track.fromCue && bTrack.fromCue && track.offset != bTrack.offset) {
                            continue;
                        }
                        if (!track.fromCue && !bTrack.fromCue
                                || (track.fromCue && bTrack.fromCue)) {
                            aindex.remove();
                            shouldDelete = false;
                        }
                        break;
                    }
                }
                if (shouldDelete) {
                    log("LibraryManager","remove track id:"+track._id + " path:"+track.path);
                    delete.add(track);
                }
            }

            // Second pass over the new tracks. A new track with no stored match by the same rule
            // is inserted. A matched one replaces the stored object, in memory and as an update,
            // when its file's lastModified differs or, at an equal offset, its track number
            // changed; it then carries over the stored id, addedAt, customOrder, hits and format.
            // Unchanged matches leave the stored object in place.
            for (Track bTrack : updated) {
                boolean shouldInsert = true;
                for (int i = 0; i < tracks.size(); i++) {
                    Track track = tracks.get(i);
                    if (bTrack.path.equals(track.path)) {
                        if (bTrack.fromCue && track.fromCue && bTrack.offset != track.offset) {
                            continue;
                        }
                        if (bTrack.fromCue && track.fromCue || (!track.fromCue && !bTrack.fromCue)) {
                            log("LibraryManager","no need to insert:" + bTrack.path);
                            if (track.lastModified != bTrack.lastModified
                                    || (bTrack.offset == track.offset
                                    && bTrack.trackNumber != track.trackNumber)) {
                                Log.d("LibraryManager","track need update:"+bTrack.title
                                        +"offset"+bTrack.offset);
                                bTrack._id = track._id;
                                bTrack.addedAt = track.addedAt;
                                bTrack.customOrder = track.customOrder;
                                bTrack.hits = track.hits;
                                bTrack.format = track.format;
                                update.add(bTrack);
                                tracks.set(i, bTrack);
                            }
                            shouldInsert = false;
                        }
                        break;
                    }
                }
                if (shouldInsert) {
                    log("LibraryManager","insert:" + bTrack.title + " " + bTrack.offset);
                    insert.add(bTrack);
                }
            }

            // delete holds the very objects taken from tracks, so removeAll finds them; the
            // inserts stay at the end until the sort below.
            tracks.removeAll(delete);
            tracks.addAll(insert);

            for (Track track : tracks) {
                log("LibraryManager","alltracks after update:"+track.title+"----"
                        +track.path+" offset:"+track.offset);
            }
        }

        // Snapshots of the groups before the rebuild, used by the table diff further down.
        List<NamedItem> aLbums = null;
        if (albums != null) {
            aLbums = new ArrayList<>(albums);
        }
        List<NameSortItem> aSingers = null;
        if (artists != null) {
            aSingers = new ArrayList<>(artists);
        }
        List<PathEntry> aFolders = null;
        if (folders != null) {
            aFolders = new ArrayList<>(folders);
        }

        // On the first import tracks is still null, so the groups are built from the new list
        // itself.
        if (tracks == null) {
            Collections.sort(updated);
            pickUpToLibrary(updated);
        } else {
            Collections.sort(tracks);
            pickUpToLibrary(tracks);
        }

        if (tracks == null) {
            // The caller's list becomes the library list as it is, not a copy, and each track is
            // stamped with the current time, read once per track.
            tracks = updated;
            for (Track track : tracks) {
                track.addedAt = System.currentTimeMillis();
            }
            database.trackDao().insertAll(tracks);
        } else {
            // Deletes come first, then updates, then inserts.
            if (delete.size() > 0) {
                log("LibraryManager","remove tracks:"+delete.size());
                database.trackDao().deleteAll(delete);
                for (Track track : delete) {
                    log("LibraryManager","id:"+track._id + " path:"+track.path);
                }
            }

            if (update.size() > 0) {
                log("LibraryManager","update tracks:"+update.size());
                database.trackDao().updateAll(update);
            }

            if (insert.size() > 0) {
                log("LibraryManager","insert tracks:"+insert.size());
                // Each insert gets the current time plus its index in list order: three inserts
                // read in the same millisecond T get T, T+1 and T+2, so recently added shows the
                // last of them first.
                int index = 0;
                for (Track track : insert) {
                    track.addedAt = System.currentTimeMillis() + index;
                    index++;
                }
                database.trackDao().insertAll(insert);
                // The reload replaces tracks with rows read back from the table, which brings in
                // the ids the database gave the inserts and their derived format; the list then
                // has the order getAll() returns.
                loadTracksFromDatabase();
            }
        }

        // Rebuilt after the table writes so that they see the reloaded track objects.
        refreshMostPlayed();
        refreshRecentlyAdded();

        // Diffs the album table by name: old names missing from the new groups are deleted, and
        // new names missing from the old groups are inserted, with any insert error ignored. Each
        // match is taken out of the copy being compared. Albums present both before and after are
        // not rewritten, so their stored counts and labels stay as they were.
        if (aLbums != null) {
            List<NamedItem> aa = new ArrayList<>(albums);
            for (NamedItem item : aLbums) {
                boolean identical = false;
                Iterator<NamedItem> iterator = aa.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().name.equals(item.name)) {
                        iterator.remove();
                        identical = true;
                        break;
                    }
                }
                if (!identical) {
                    log("LibraryManager","delete album:"+item.index+" "+item.name);
                    database.albumDao().deleteByName(item.name);
                }
            }
            List<NamedItem> ab = new ArrayList<>(aLbums);
            for (NamedItem current : albums) {
                boolean identical = false;
                Iterator<NamedItem> iterator = ab.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().name.equals(current.name)) {
                        identical = true;
                        iterator.remove();
                        break;
                    }
                }
                if (!identical) {
                    try {
                        database.albumDao().insert(current);
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            // With no earlier groups in memory, the whole album list is inserted, and a failure is
            // ignored.
            try {
                database.albumDao().insertAll(albums);
            } catch (Exception ignore) {
            }
        }

        // Diffs artists by name in the same way as albums.
        if (aSingers != null) {
            List<NameSortItem> aa = new ArrayList<>(artists);
            for (NameSortItem item : aSingers) {
                boolean identical = false;
                Iterator<NameSortItem> iterator = aa.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().name.equals(item.name)) {
                        identical = true;
                        iterator.remove();
                        break;
                    }
                }
                if (!identical) {
                    log("LibraryManager","delete artist:"+item.name);
                    database.artistDao().deleteByName(item.name);
                }
            }
            List<NameSortItem> ab = new ArrayList<>(aSingers);
            for (NameSortItem current : artists) {
                boolean identical = false;
                Iterator<NameSortItem> iterator = ab.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().name.equals(current.name)) {
                        identical = true;
                        iterator.remove();
                        break;
                    }
                }
                if (!identical) {
                    try {
                        database.artistDao().insert(current);
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            try {
                database.artistDao().insertAll(artists);
            } catch (Exception ignore) {
            }
        }

        // Diffs folders in the same way, keyed on path instead of name.
        if (aFolders != null) {
            List<PathEntry> aa = new ArrayList<>(folders);
            for (PathEntry item : aFolders) {
                boolean identical = false;
                Iterator<PathEntry> iterator = aa.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().path.equals(item.path)) {
                        identical = true;
                        iterator.remove();
                        break;
                    }
                }
                if (!identical) {
                    database.folderDao().deleteByPath(item.path);
                }
            }
            List<PathEntry> ab = new ArrayList<>(aFolders);
            for (PathEntry current : folders) {
                boolean identical = false;
                Iterator<PathEntry> iterator = ab.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().path.equals(current.path)) {
                        identical = true;
                        iterator.remove();
                        break;
                    }
                }
                if (!identical) {
                    try {
                        database.folderDao().insert(current);
                    } catch (Exception ignore) {
                    }
                }
            }
        } else {
            try {
                database.folderDao().insertAll(folders);
            } catch (Exception ignore) {
            }
        }

        // Released only after all table writes are done.
        tracksLock.writeLock().unlock();
        log("LibraryManager","updateTracks() had ran, takes " + (System.currentTimeMillis()-before)
                + " ms");
    }

    /**
     * Removes tracks by equality first. If that fails, it matches by path and, for cue tracks, by
     * offset. The remaining list is then applied through updateTracks, which deletes whatever is
     * missing from it.
     */
    public void removeTracks(List<Track> tracks) {
        // The write lock guards the building of the remaining list and is released before
        // updateTracks, which takes it again for the actual change.
        tracksLock.writeLock().lock();
        List<Track> list = new ArrayList<>(this.tracks);
        for (Track remove : tracks) {
            // contains and remove use Track.equals. When that finds nothing, the fallback below
            // matches by path, and also by offset only when the stored track comes from a cue
            // sheet.
            if (this.tracks.contains(remove)) {
                list.remove(remove);
            } else {
                Track found = null;
                for (int i = 0; i < this.tracks.size(); i++) {
                    Track track = this.tracks.get(i);
                    if (track.path.equals(remove.path) &&
                            (!track.fromCue || track.offset == remove.offset)) {
                        found = track;
                        break;
                    }
                }
                if (found != null) {
                    list.remove(found);
                    log("LibraryManager","remove track:"+found.path+found.offset);
                }
            }
        }
        tracksLock.writeLock().unlock();
        // The remaining tracks are the stored objects themselves, so the diff finds no
        // lastModified change and only deletes, then adjusts the groups and their tables.
        updateTracks(list);
    }

    /**
     * Does nothing; the instance and its database stay open.
     */
    public  void release() {
    }
}
