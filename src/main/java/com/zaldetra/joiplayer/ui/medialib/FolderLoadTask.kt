/*
 * Background job that reloads a folder's subfolders and tracks from the library manager, then
 * passes both to the fragment's adapter on the UI thread if the adapter still exists.
 */
package com.zaldetra.joiplayer.ui.medialib

import com.zaldetra.joiplayer.library.PathEntry

internal class FolderLoadTask constructor(
    private val folder: PathEntry,
    private val fragment: HierarchicalFoldersFragment
) : Runnable {

    override fun run() {
        val folders = fragment.libraryManager.findSubFolders(folder.path)
        val tracks = fragment.libraryManager.getTracksByFolderPath(folder.path)
        fragment.activity.runOnUiThread {
            if (fragment.adapter != null) {
                fragment.adapter!!.setData(folders, tracks, true)
            }
        }
    }
}
