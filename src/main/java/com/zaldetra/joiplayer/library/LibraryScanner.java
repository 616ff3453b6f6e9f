/*
 * Runs a background scan of music folders and tracks whether one is in progress. startScan reads
 * the configured folders. startScanPaths records the scan time, starts a ScanTask on the AsyncTask
 * thread pool and posts event 50. ScanTask scans the given paths, or every storage root when none
 * are given, hands the tracks to LibraryManager, and posts 52 when it finishes or 51 when it is
 * cancelled. The singleton stays registered on EventBus while a scan runs and clears its flag and
 * unregisters on either code.
 */
package com.zaldetra.joiplayer.library;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.StoragePaths;

import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LibraryScanner {
    private boolean scanning;
    private ScanTask scanTask;
    private static LibraryScanner instance;

    private LibraryScanner() {
        scanning = false;
    }

    public static LibraryScanner getInstance() {
        if(instance == null) {
            instance = new LibraryScanner();
        }
        return instance;
    }

    public void startScan(Context context) {
        Set<String> dirs = AppSettings.getScanFolders(context);
        startScanPaths(context, (String[]) dirs.toArray(new String[dirs.size()]));
    }

    public void startScanPaths(Context context, String[] paths) {
        // While a scan runs this returns at once, so only one task runs and the EventBus
        // registration happens once per scan.
        if(scanning) return;
        EventBus.getDefault().register(this);

        AppSettings.setLastScanTime(context, System.currentTimeMillis());

        int minTrackLength = (int) AppSettings.getIgnoreShortTracksDuration(context);
        String[] storages = StoragePaths.getStorageDirectories(context);
        scanTask = new ScanTask(storages, paths, minTrackLength);
        scanTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // The flag is set after the task starts; it goes back to false only when event 52 or 51
        // reaches onMessageEvent.
        scanning = true;
        // 50: manual scan started
        EventBus.getDefault().post(new MessageEvent(50));
    }

    public boolean isScanning() {
        return scanning;
    }

    // 52: scan finished, 51: scan cancelled
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Delivered on the main thread, which is also where the task's completion callbacks post
        // these codes.
        if(event.getCode() == 52 || event.getCode() == 51) {
            scanning = false;
            EventBus.getDefault().unregister(this);
        }
    }

    static class ScanTask extends AsyncTask<Void, Void, List<Track>> {
        private LibraryManager repository;
        private String[] folders;
        private String[] includedPaths;
        private int minLength;

        ScanTask(String[] storages, String[] includedPaths, int minLength) {
            folders = storages;
            this.includedPaths = includedPaths;
            // The length floor passed to the scanner is at least 1000, e.g. a setting of 0 or 500
            // becomes 1000.
            this.minLength = Math.max(minLength, 1000);
            repository = LibraryManager.getInstance((Context) null);
        }

        protected List<Track> scanTracks(Void... params) {
            String[] dirs;
            // Null or empty included paths mean every storage root is scanned; copying leaves the
            // storages array itself untouched.
            if(includedPaths==null || includedPaths.length<=0) {
                dirs = new String[folders.length];
                System.arraycopy(folders, 0, dirs, 0, folders.length);
            } else {
                dirs = includedPaths;
            }
            // Runs on a pool thread, and the tracks are stored through LibraryManager before they
            // are returned.
            List<Track> tracks = MediaUtils.scanTracks(minLength, dirs);
            repository.updateTracks(tracks);
            return tracks;
        }

        protected void onTracksLoaded(List<Track> tracks) {
            super.onPostExecute(tracks);
            EventBus.getDefault().post(new MessageEvent(52));
        }

        protected void onTracksCancelled(List<Track> tracks) {
            super.onCancelled(tracks);
            EventBus.getDefault().post(new MessageEvent(51));
        }

        @Override
        protected List<Track> doInBackground(Void... params) {
            return scanTracks(params);
        }

        @Override
        protected void onCancelled() {
            // Posts 51, as the overload below also does, so a cancel always reaches the
            // subscriber.
            super.onCancelled();
            EventBus.getDefault().post(new MessageEvent(51));
        }

        @Override
        protected void onCancelled(List<Track> tracks) {
            onTracksCancelled(tracks);
        }

        @Override
        protected void onPostExecute(List<Track> tracks) {
            onTracksLoaded(tracks);
        }
    }
}
