/*
 * Background job that re-reads a folder after a library change. When the library manager can no
 * longer find the folder, it shows the root folder list with no tracks; otherwise it reloads that
 * folder's subfolders and tracks. Adapter updates run on the UI thread and are skipped once the
 * adapter is gone.
 */
package com.zaldetra.joiplayer.ui.medialib

import com.zaldetra.joiplayer.library.PathEntry

internal class FolderRefreshTask constructor(
    private val folder: PathEntry,
    private val fragment: HierarchicalFoldersFragment
) : Runnable {

    override fun run() {
        if (fragment.libraryManager.findFolderForPath(folder.path) == null) {
            fragment.activity.runOnUiThread {
                if (fragment.adapter != null) {
                    fragment.adapter!!.setData(fragment.libraryManager.rootFolders, null, false)
                }
            }
        } else {
            val folders = fragment.libraryManager.findSubFolders(folder.path)
            val tracks = fragment.libraryManager.getTracksByFolderPath(folder.path)
            fragment.activity.runOnUiThread {
                if (fragment.adapter != null) {
                    fragment.adapter!!.setData(folders, tracks, true)
                }
            }
        }
    }
}
