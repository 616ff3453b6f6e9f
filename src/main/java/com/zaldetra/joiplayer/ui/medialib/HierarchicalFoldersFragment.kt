/*
 * Shows the media library as a folder tree in a RecyclerView, one level at a time, starting from
 * the library manager's root folders. Clicking a folder row descends through selectFolder, and the
 * parent row or the back key goes up through showFolder. Clicking a track plays the current
 * folder's tracks as a queue. Folder reads run on AsyncExecutor and results reach the adapter
 * through runOnUiThread, so currentFolder (null at the root) and the loading flag are touched from
 * both threads. savedPositions remembers the scroll spot of each level left behind so that going
 * back restores it, and event-bus messages reload or refresh the shown level through
 * FolderLoadTask or FolderRefreshTask.
 */
package com.zaldetra.joiplayer.ui.medialib

import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.GridLayoutManager
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.zaldetra.joiplayer.R
import com.zaldetra.joiplayer.executor.AsyncExecutor
import com.zaldetra.joiplayer.library.LibraryManager
import com.zaldetra.joiplayer.library.PathEntry
import com.zaldetra.joiplayer.library.Queue
import com.zaldetra.joiplayer.library.Track
import com.zaldetra.joiplayer.model.MessageEvent
import com.zaldetra.joiplayer.player.AudioPlaybackController
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener
import com.zaldetra.joiplayer.ui.adapter.RvHierarchicalFoldersAdapter
import com.zaldetra.joiplayer.ui.widget.ContainerLayout
import com.zaldetra.joiplayer.util.AppSettings
import com.zaldetra.joiplayer.util.DisplayUtils
import com.zaldetra.joiplayer.util.StatusBarUtils
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HierarchicalFoldersFragment : BaseContentFragment() {
    private var recyclerView: FastScrollRecyclerView? = null
    private var emptyStateView: ViewStub? = null

    /**
     * Internal because FolderLoadTask and FolderRefreshTask update it. It is null after
     * onDestroyView, which is why every update checks it first.
     */
    internal var adapter: RvHierarchicalFoldersAdapter? = null
    /**
     * Set in onCreate, before any view, listener or task code reads it.
     */
    internal lateinit var libraryManager: LibraryManager
    override fun getTitleResId(): Int =
        R.string.hierarchical_folders

    override fun getIconResId(): Int =
        R.drawable.ic_medialib_h_folders

    override fun getContentView(): View? =
        recyclerView

    override fun getEmptyViewStub(): ViewStub? =
        emptyStateView

    override fun getEmptyTextResId(): Int =
        R.string.no_folders_found
    private var layoutManager: GridLayoutManager? = null
    /**
     * Folder whose contents are listed. Null means the root list is shown, so the back key falls
     * through and track clicks do nothing.
     */
    private var currentFolder: PathEntry? = null
    /**
     * Index into the adapter's track list, not the row position; set on long press and handed to
     * the menu handler together with currentTrack.
     */
    private var selectedPosition: Int = 0
    private var currentTrack: Track? = null
    /**
     * True while a background folder load runs; the back key is ignored meanwhile so navigations
     * don't overlap.
     */
    private var loading: Boolean = false
    private var cache: HashMap<*, *>? = null
    private val logTag = "HierarchicalFolders"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        libraryManager = LibraryManager.getInstance(activity)
    }

    override fun onCreateView(
        inflater: LayoutInflater?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null inflater no view is built and both view fields stay null, which is why later
        // view calls use the safe-call operator.
        val view = inflater?.inflate(R.layout.fragment_hierarchical_folders, container, false)
        if (view != null) {
            recyclerView = view.findViewById(R.id.rv_hierarchical_folders) as FastScrollRecyclerView?
            emptyStateView = view.findViewById(R.id.viewstub_no_folders) as ViewStub?
        }

        // Alternate fast-scroll thumb and track colors for the dark or high-contrast themes.
        if (isDarkTheme || isHighContrast) {
            recyclerView?.setThumbInactiveColor(0x79FFFFFF)
            recyclerView?.setTrackColor(0x28FFFFFF)
        }

        // Single-span grid; predictive animations are turned on so the item animator below can
        // animate rows when setData swaps one level for another.
        layoutManager = object : GridLayoutManager(activity, 1) {
            override fun supportsPredictiveItemAnimations(): Boolean {
                return true
            }
        }
        recyclerView?.layoutManager = layoutManager

        val animator = DefaultItemAnimator()
        animator.setChangeDuration(400)
        animator.setAddDuration(400)
        recyclerView?.itemAnimator = animator

        // Runs the enter animation once, on the first frame, then unregisters itself; returning
        // true lets that frame draw.
        recyclerView?.viewTreeObserver?.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                this@HierarchicalFoldersFragment.animateEnter()
                if (recyclerView != null) {
                    recyclerView!!.viewTreeObserver?.removeOnPreDrawListener(this)
                }
                return true
            }
        })
        recyclerView?.requestFocus()
        // The back key goes up one level, acting on key release only. At the root, or while a load
        // is running, it returns false so normal back handling applies.
        recyclerView?.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) {
                        if (!loading && currentFolder != null) {
                            showFolder(currentFolder)
                            return true
                        }
                    }
                }
                return false
            }
        })

        setupAdapter()
        adapter?.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                val currentAdapter = adapter
                if (currentAdapter != null) {
                    // With showParent set, row 0 is the parent entry, and showFolder on the
                    // current folder lists its parent.
                    if (currentAdapter.showParent && position == 0) {
                        showFolder(currentFolder)
                    } else if (currentAdapter.getItemViewType(position) == currentAdapter.folderViewType) {
                        val f = currentAdapter.getFolder(position)
                        selectFolder(view, position, f)
                    } else if (currentAdapter.getItemViewType(position) == currentAdapter.trackViewType) {
                        val folder = currentFolder
                        if (folder != null) {
                            AudioPlaybackController.playQueue(
                                Queue(3, folder.path),
                                currentAdapter.tracks,
                                currentAdapter.getTrackPosition(position)
                            )
                        }
                    }
                }
            }
        })
        adapter?.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun onItemLongClick(view: View, position: Int): Boolean {
                val currentAdapter = adapter
                // Only track rows open the popup; for any other row, returning false leaves the
                // long click unconsumed.
                if (currentAdapter != null && currentAdapter.getItemViewType(position) == currentAdapter.trackViewType) {
                    selectedPosition = currentAdapter.getTrackPosition(position)
                    currentTrack = currentAdapter.tracks?.get(selectedPosition)
                    // The popup is anchored at the last touch X and the row's on-screen Y.
                    popupMenuHelper.show(
                        view, currentAdapter.lastTouchX, StatusBarUtils.getLocationY(view),
                        AppSettings.isDarkModeActive(activity)
                    )
                    return true
                }
                return false
            }
        })
        return view
    }

    override fun refreshSongs() {
    }

    override fun hideSongsPanel() {
    }

    fun clearCache() {
        if (cache != null) {
            cache!!.clear()
        }
    }

    /**
     * Descends into folder. It saves the scroll spot of the level being left, loads the folder's
     * subfolders and tracks off the UI thread, then shows them scrolled to the top.
     */
    private fun selectFolder(view: View, position: Int, folder: PathEntry?) {
        if (folder == null) {
            return
        }
        loading = true
        Log.d(logTag, "go to:" + folder.path)
        AsyncExecutor.getInstance().execute {
            if (currentFolder != null) {
                // The key is the folder being left and the value is the clicked row and its top
                // offset, so returning to this folder puts that row back in the same spot. Nothing
                // is saved when leaving the root list.
                savedPositions.put(currentFolder!!.path, ItemPosition(position, view.top))
            }

            val folders = libraryManager.getSubFolders(folder)
            val tracks = libraryManager.getFolderTracks(folder)

            currentFolder = folder
            activity?.runOnUiThread {
                Log.d(logTag, "updateList() folders ${folders?.size} tracks:${tracks?.size}")
                if (adapter != null) {
                    adapter!!.setData(folders, tracks, true)
                }
                if (layoutManager != null) {
                    layoutManager!!.scrollToPositionWithOffset(0, 0)
                }
            }
            loading = false
        }
    }

    /**
     * Goes up one level from folder. If folder is itself a root folder, the root list is shown;
     * otherwise the parent path's subfolders and tracks are listed and the parent's saved scroll
     * spot is restored.
     */
    private fun showFolder(folder: PathEntry?) {
        if (folder == null) {
            return
        }
        loading = true
        AsyncExecutor.getInstance().execute {
            val rootFolderEntries = libraryManager.rootFolders
            if (rootFolderEntries != null && rootFolderEntries.isNotEmpty()) {
                for (entry in rootFolderEntries) {
                    // A folder counts as a root when its path contains a root entry's path and
                    // both have the same depth.
                    if (folder.path.contains(entry.path) && folder.getDepth() == entry.getDepth()) {
                        currentFolder = null
                        Log.d(logTag, "go to root")
                        activity?.runOnUiThread {
                            if (adapter != null) {
                                adapter!!.setData(rootFolderEntries, null, false)
                            }
                        }
                        loading = false
                        // Leaves the executor lambda, skipping the parent lookup below.
                        return@execute
                    }
                }
            }

            val parentPath = parentPathOf(folder.path)
            Log.d(logTag, "current path:" + folder.path
                            + " parent path: " + parentPath)
            // Can be null when no folder is registered for the parent path. The list is still
            // shown, but no scroll spot is restored and no saved positions are dropped.
            currentFolder = libraryManager.findFolderForPath(parentPath)
            val folders = libraryManager.findSubFolders(parentPath)
            val tracks: List<Track>? = libraryManager.getTracksByFolderPath(parentPath)
            // The spot selectFolder saved when this parent was left for the child.
            val position = currentFolder?.let { savedPositions[it.path] }

            activity?.runOnUiThread {
                if (adapter != null) {
                    adapter!!.setData(folders, tracks, true)
                }
                if (position != null && layoutManager != null) {
                    layoutManager!!.scrollToPositionWithOffset(position.position, position.offset)
                }
            }

            loading = false
            if (currentFolder != null) {
                // drop saved positions of levels deeper than the current one
                Log.d(logTag, "remove item positions: cur level: ${currentFolder!!.getDepth()}")
                saveViewType(currentFolder!!.getDepth())
            }
        }
    }

    // drops the trailing slash, then the last path segment
    private fun parentPathOf(path: String): String {
        // Expects a non-empty path ending in a slash. For example, "/music/rock/" becomes
        // "/music/rock", whose last slash is at index 6, so substring(0, 7) gives "/music/".
        val path2 = path.substring(0, path.length - 1)
        return path2.substring(0, path2.lastIndexOf("/") + 1)
    }

    /**
     * Scroll spots keyed by folder path: written by selectFolder, read by showFolder and trimmed
     * by saveViewType.
     */
    private val savedPositions = HashMap<String, ItemPosition>()

    /**
     * position is an adapter row index and offset is that row's top edge, the pair
     * scrollToPositionWithOffset takes.
     */
    data class ItemPosition(val position: Int, val offset: Int)

    /**
     * Removes every saved entry whose path has more segments than level, as counted by
     * PathEntry.countSegments, so after moving up to level 2 only entries of level 2 or less
     * remain.
     */
    private fun saveViewType(level: Int) {
        val iterator = savedPositions.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            if (PathEntry.countSegments(entry.key) > level) {
                iterator.remove()
                Log.d(logTag, "removed: ${entry.key}")
            }
        }
    }

    /**
     * Builds the adapter only when none exists. On that first build the root folders are loaded,
     * unless write-storage permission is denied, in which case it is requested instead. The saved
     * layout type is applied in both cases.
     */
    private fun setupAdapter() {
        if (adapter == null) {
            adapter = RvHierarchicalFoldersAdapter(activity!!, isDarkTheme || isHighContrast)
            recyclerView?.adapter = adapter

            if (DisplayUtils.isWriteStorageDenied(activity)) {
                DisplayUtils.requestWriteStorage(activity)
            } else {
                loadFolders()
            }
        } else {
            recyclerView?.adapter = adapter
        }
        setLayoutType(AppSettings.getHierarchicalFoldersLayout(activity))
    }

    /**
     * Root listings always pass no tracks and false as the third setData argument. Once root data
     * exists, the empty-state stub is hidden and its reference dropped, so getEmptyViewStub
     * returns null from then on.
     */
    override fun loadFolders() {
        if (libraryManager.rootFolders != null) {
            if (adapter != null) {
                adapter!!.setData(libraryManager.rootFolders, null, false)
            }
            if (emptyStateView != null) {
                emptyStateView!!.visibility = View.GONE
                emptyStateView = null
            }
        } else {
            showEmptyView()
        }
    }

    override fun hasSongsPanel(): Boolean {
        return false
    }

    override fun animateOut() {
        animateExit()
    }

    /**
     * Delivered on the main thread. Type 60 reloads the root list, 61 and 64 reload the current
     * folder with FolderLoadTask, and 63 uses FolderRefreshTask, which falls back to the root list
     * when the folder is gone. At the root only 60 has any effect.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        when (event.type) {
            60 -> loadFolders()
            61, 64 -> {
                val folder = currentFolder
                if (folder != null) {
                    AsyncExecutor.getInstance().execute(FolderLoadTask(folder, this@HierarchicalFoldersFragment))
                }
            }
            63 -> {
                val folder = currentFolder
                if (folder != null) {
                    AsyncExecutor.getInstance().execute(FolderRefreshTask(folder, this@HierarchicalFoldersFragment))
                }
            }
        }
    }

    override fun clearSelection() {
    }

    /**
     * Menu actions apply to the track picked by the last long press within the current folder's
     * tracks. At the root nothing is done, yet true is returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val currentAdapter = adapter
        if (currentAdapter != null) {
            val folder = currentFolder
            if (folder != null) {
                SongsFragment.handleMenuItem(
                    item, activity, isDarkTheme, currentAdapter.tracks,
                    Queue(3, folder.path), selectedPosition, currentTrack
                )
            }
        }
        return true
    }

    /**
     * Detaches the adapter from the RecyclerView and drops both, so the next onCreateView builds a
     * fresh adapter and reloads the root folders.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        adapter = null
        if (recyclerView != null) {
            recyclerView!!.adapter = null
        }
        recyclerView = null
        clearCache()
    }

    override fun shouldShowMenuButton(): Boolean {
        return true
    }

    override fun onPopupItemSelected(itemId: Int): Boolean {
        return SongsFragment.saveViewType(itemId)
    }

    companion object {
        /**
         * Factory that sets theme, window insets and transition listener on a new instance.
         */
        fun newInstance(
            darkTheme: Boolean,
            insets: ContainerLayout.WindowInsets,
            shareView: ElementTransition
        ): HierarchicalFoldersFragment {
            val fragment = HierarchicalFoldersFragment()
            fragment.setDarkTheme(darkTheme)
            fragment.setWindowInsets(insets)
            fragment.setTransitionListener(shareView)
            return fragment
        }
    }
}
