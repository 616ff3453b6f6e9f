/*
 * Lets the user move playlists between the app's library and .m3u8 files on device storage through
 * list dialogs. To export, the user picks a directory in showFileChooser, confirms before an
 * existing file is overwritten, and a worker thread writes one track path per line. To import,
 * showPlaylistChooser browses the storage roots, each line of the clicked file is matched against
 * library track paths, and the result is offered under an editable name. Both dialogs read and
 * write the same currentPath, rootPaths and scrollPositions fields, so a second open dialog would
 * change the first one's navigation. Disk work runs on kotlin threads, and adapter and dialog
 * updates are mostly posted back through a Handler, so the public methods must be called on a
 * thread with a Looper, normally the main thread.
 */
package com.zaldetra.joiplayer.library

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Environment
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.zaldetra.joiplayer.R
import com.zaldetra.joiplayer.model.MessageEvent
import com.zaldetra.joiplayer.ui.adapter.FileChooserAdapter
import com.zaldetra.joiplayer.util.DialogUtils
import com.zaldetra.joiplayer.util.KeyboardUtils
import com.zaldetra.joiplayer.util.StoragePaths
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileFilter
import java.util.Arrays
import java.util.Comparator
import java.util.LinkedHashMap
import java.util.Locale
import kotlin.concurrent.thread

class PlaylistFileChooser {

    private val logTag = "ExternalPlaylistManager"

    /**
     * "/" serves two roles: it marks the list of storage roots, and it is the path of the up entry
     * that leads back to that list.
     */
    private val pathSeparator = "/"

    /**
     * Holds the storage root directories found by the last showPlaylistChooser load, and stays
     * null until that load finishes. containsPath treats null as matching nothing, so the export
     * chooser never recognises a storage root unless the import chooser has loaded first.
     */
    private var rootPaths: Array<String>? = null

    // While equal to pathSeparator, the list shows the storage roots
    private var currentPath = pathSeparator

    /**
     * Keyed by a parent directory path, this records the list's first visible row at the moment
     * one of its entries was opened. Visiting the same parent again overwrites the earlier value.
     */
    private var scrollPositions = LinkedHashMap<String, Int>()

    /**
     * Shows the number of matched tracks, pre-fills and selects the playlist's current name, and
     * on OK hands the playlist to RenameClickListener.
     */
    private fun showRenameDialog(context: Context, isNight: Boolean, playlist: Playlist) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_rename, null)
        val summary = view.findViewById<TextView>(R.id.tv_playlist_dialog_summary)!!
        val editText = view.findViewById<EditText>(R.id.et_rename)!!
        val text = context.resources.getQuantityText(
                R.plurals._tracks_matched, playlist.tracks.size).toString()
        summary.text = String.format(text, playlist.tracks.size)
        summary.visibility = View.VISIBLE
        editText.setText(playlist.name)
        editText.setSelection(0, playlist.name.length)
        val dialog = AlertDialog.Builder(context)
                .setTitle(R.string.new_playlist)
                .setView(view)
                .setPositiveButton(android.R.string.ok, RenameClickListener(playlist, editText, context))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        DialogUtils.applyDialogBackground(dialog, isNight)
        dialog.show()
        editText.post(KeyboardShowRunnable(editText))
        // getButton returns the button only after show(), which is why the watcher is attached
        // here. The field starts with the old name, so OK starts enabled and only emptying the
        // field disables it.
        val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        editText.addTextChangedListener(ButtonEnableWatcher(button))
    }

    fun showExportDialog(context: Context, isNight: Boolean, playlist: Playlist?) {
        // A null playlist, a null track list or zero tracks stops here with a toast, so the
        // chooser never opens when there is nothing to write.
        if (playlist?.tracks == null || playlist.tracks.isEmpty()) {
            Toast.makeText(context, R.string.empty_playlist, Toast.LENGTH_SHORT).show()
            return
        }
        // Null filters put the chooser in directory mode. No files are listed, and the OK button
        // reports the current directory. Pressing back at the start path reports null instead,
        // which skips everything below.
        showFileChooser(context, isNight, context.resources.getString(R.string.choose_path),
                Environment.getExternalStorageDirectory().absolutePath, null) { file ->
            if (file != null) {
                val themedContext = ContextThemeWrapper(context,
                        if (isNight) R.style.AppTheme_Night else R.style.AppTheme)
                // For example, directory /sdcard/Music and playlist name Mix give
                // /sdcard/Music/Mix.m3u8.
                val filePath = file.absoluteFile.toString() + "/" + playlist.name + ".m3u8"
                val alreadyExist = File(filePath).exists()
                // An existing file is overwritten only after the user confirms. Choosing no leaves
                // it untouched and writes nothing.
                if (alreadyExist) {
                    val dialog = AlertDialog.Builder(themedContext)
                            .setTitle(R.string.warning)
                            .setMessage(String.format(
                                    context.resources.getString(R.string._same_name_file_warning),
                                    filePath))
                            .setPositiveButton(android.R.string.yes, { _, _ ->
                                saveAndShowResult(themedContext, isNight, playlist, filePath)
                            })
                            .setNegativeButton(android.R.string.no, null)
                            .create()
                    DialogUtils.applyDialogBackground(dialog, isNight)
                    dialog.show()
                } else {
                    saveAndShowResult(themedContext, isNight, playlist, filePath)
                }
            }
        }
    }

    /**
     * Import browser: it starts at the list of storage roots, shows only directories and .m3u8
     * files below them, and turns a clicked file into a library playlist once the user confirms a
     * name.
     */
    fun showPlaylistChooser(context: Context, isNight: Boolean) {
        // The Handler is created on the calling thread, so posts from worker threads land back on
        // it for adapter and dialog changes.
        val handler = Handler()
        val themedContext = ContextThemeWrapper(context,
                if (isNight) R.style.AppTheme_Night else R.style.AppTheme)
        val root = LayoutInflater.from(themedContext).inflate(R.layout.dialog_filechooser, null, false)
        val listView = root.findViewById<ListView>(R.id.list_files)!!
        val progressBar = root.findViewById<ProgressBar>(R.id.progressbar_loading)!!
        // This one list is handed to the adapter every time, and it is cleared and refilled on
        // each navigation step.
        val files = ArrayList<File>()

        val dialog = AlertDialog.Builder(themedContext)
                .setTitle(R.string.loading)
                .setView(root)
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        val adapter = FileChooserAdapter(context, isNight)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val file = adapter.getFile(position)
            // A row whose path is exactly "/" is the up entry placed at a storage root. Clicking
            // it rebuilds the root list from rootPaths on this thread, instead of listing the real
            // filesystem root.
            if (file?.absolutePath == pathSeparator) {
                currentPath = pathSeparator
                files.clear()
                val rootPaths = rootPaths ?: emptyArray<String>()
                for (path in rootPaths) files.add(File(path))
                adapter.setFiles(files, false)
                Log.d(logTag, "go to root path")
            } else if (file != null && file.isDirectory) {
                // Opening a directory lists its subdirectories and .m3u8 files on a worker thread,
                // with the row for going up placed first.
                thread {
                    currentPath = file.absolutePath
                    files.clear()
                    val parent = file.parent
                    var showParent = false
                    // Any row but the first records the scroll offset of the list being left,
                    // keyed by the opened directory's parent.
                    if (position != 0) {
                        Log.d(logTag, "pos: " + parent + " " + listView.firstVisiblePosition)
                        scrollPositions.put(parent, listView.firstVisiblePosition)
                    }
                    if (parent != null) {
                        // Inside a storage root, the up entry is the real parent. When the opened
                        // directory is itself a root, the "/" marker leads back to the root list
                        // instead. For example, opening /storage/emulated/0 from the root list
                        // puts "/" first.
                        if (!containsPath(rootPaths, currentPath)) {
                            files.add(0, File(parent))
                            showParent = true
                        } else {
                            Log.d(logTag, "here")
                            showParent = true
                            files.add(0, File(pathSeparator))
                        }
                    }

                    Log.d(logTag, "currPath:$currentPath")
                    val filesInDirectory = listFilteredFiles(file, ".m3u8")
                    if (!filesInDirectory.isEmpty()) {
                        files.addAll(filesInDirectory)
                    }
                    handler.post { adapter.setFiles(files, showParent) }
                }
            } else {
                // Anything else, normally a .m3u8 file, is parsed on a worker thread while the
                // dialog shows a spinner and shrinks to wrap its content.
                handler.post {
                    dialog.setTitle(R.string.parsing)
                    dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT)
                    listView.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    thread {
                        val playlist = parsePlaylist(file)
                        handler.post {
                            // The elvis operator makes a null playlist count as zero tracks. Only
                            // a playlist with at least one matched track reaches the rename
                            // dialog, and the chooser closes in both cases, so a file whose lines
                            // match no library path closes silently.
                            if (playlist?.tracks?.size ?: 0 > 0) {
                                showRenameDialog(themedContext, isNight, playlist!!)
                            }
                            dialog.dismiss()
                        }
                    }
                }
            }
        }

        // Returning true for every key consumes all keys, so back never closes the dialog by
        // itself. The handler below decides what back does and acts once per press, on
        // ACTION_DOWN.
        dialog.setOnKeyListener { thisDialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {

                    thread {
                        Log.d(logTag, "dialog on back pressed")
                        // There are three cases. At the root list, back closes the dialog. At a
                        // storage root, it returns to the root list. Anywhere else, it moves to
                        // the parent directory.
                        if (currentPath != pathSeparator) {
                            if (containsPath(rootPaths, currentPath)) {
                                files.clear()
                                val rootPaths = rootPaths ?: emptyArray<String>()
                                for (path in rootPaths) files.add(File(path))
                                currentPath = pathSeparator
                                handler.post { adapter.setFiles(files, false) }
                                return@thread
                            }
                            val parent = File(currentPath).parent
                            Log.d(logTag, "back pressed: " + parent)
                            if (parent != null) {
                                currentPath = parent
                                files.clear()
                                val parents = File(parent).parent
                                var showParent = false
                                // The parent gets an up entry only when it has a parent of its own
                                // and that parent is readable; at a storage root it is the marker
                                // of the root list, as in the click handler.
                                if (parents != null) {
                                    val addedFile = File(if (containsPath(rootPaths, parent)) pathSeparator else parents)
                                    if (addedFile.canRead()) {
                                        files.add(0, addedFile)
                                        showParent = true
                                    }
                                }
                                val filesInDirectory = listFilteredFiles(File(parent), ".m3u8")
                                if (!filesInDirectory.isEmpty()) {
                                    files.addAll(filesInDirectory)
                                }
                                handler.post { adapter.setFiles(files, showParent) }
                                return@thread
                            }
                        } else {
                            Log.d(logTag, "root path pressed back")
                        }
                        // This is reached at the root list, or when the current path has no
                        // parent.
                        thisDialog.dismiss()
                    }
                }
            }
            true
        }
        DialogUtils.applyDialogBackground(dialog, isNight)
        dialog.show()
        // Cancel stays hidden until the storage roots are loaded, and the loader shows it again at
        // the end.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.GONE
        // Loads the storage roots off the main thread and keeps them in the rootPaths field, so
        // the click and back handlers can tell when they stand at a root.
        thread {
            val rootPaths = StoragePaths.getStorageDirectories(context)
            this.rootPaths = rootPaths
            for (path in rootPaths) files.add(File(path))
            currentPath = pathSeparator
            handler.post {
                progressBar.visibility = View.GONE
                dialog.setTitle(R.string.choose_file)
                dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT)
                // A full-height placeholder stretches the dialog once, then its height is fixed
                val dummyView = View(context)
                val displayMetrics = context.resources.displayMetrics
                val heightPixels = displayMetrics.heightPixels
                dummyView.layoutParams = ViewGroup.LayoutParams(0, heightPixels)
                (root as ViewGroup).addView(dummyView)
                // This runs on every later layout of root, each time pinning its height to the
                // current one, so the dialog keeps that size while the list contents change.
                root.addOnLayoutChangeListener { p0, p1, p2, p3, p4, p5, p6, p7, p8 ->
                    (root as ViewGroup).layoutParams.height = root.height
                    (root as ViewGroup).removeView(dummyView)
                    root.requestLayout()
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
                listView.visibility = View.VISIBLE
                adapter.setFiles(files, false)
            }
        }
    }

    /**
     * Returns null for a missing or unreadable file. The playlist name is the file name up to its
     * first dot, so my.mix.m3u8 becomes my. Both timestamps are set to the current time.
     */
    private fun parsePlaylist(playlistFile: File?): Playlist? {
        if (playlistFile == null || !playlistFile.exists() || !playlistFile.canRead()) return null
        val startIndex = playlistFile.name.indexOf('.')
        val name = playlistFile.name.substring(0, startIndex)
        // readLines loads the whole file at once, decoding it as UTF-8.
        val lines = playlistFile.readLines()
        val libraryManager = LibraryManager.getInstance(null)
        val allTracks = libraryManager.tracks
        val matchedPaths = ArrayList<String>()
        val playlist = Playlist(name, System.currentTimeMillis(), System.currentTimeMillis(), matchedPaths)
        // Each line must equal the path of some library track exactly. Comment lines such as
        // #EXTM3U and relative paths are dropped, and a path listed twice is kept twice. The work
        // grows with lines times tracks.
        for (line in lines) {
            for (track in allTracks) {
                if (line == track.path) {
                    matchedPaths.add(line)
                    break
                }
            }
        }
        return playlist
    }

    /**
     * Writes on a worker thread, then posts a dialog showing success or failure and the target
     * path to the thread that called this method.
     */
    private fun saveAndShowResult(context: Context, isNight: Boolean, playlist: Playlist, filePath: String) {
        val handler = Handler()
        thread {
            val succeed = writePlaylistFile(playlist, filePath)
            handler.post {
                val dialog = AlertDialog.Builder(context)
                        .setTitle(if (succeed) R.string.succeeded else R.string.failed)
                        .setMessage(String.format(context.resources.getString(
                                R.string._file_path), filePath))
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                DialogUtils.applyDialogBackground(dialog, isNight)
                dialog.show()
            }
        }
    }

    /**
     * A storage browser that reports its result through callback. With a filter, it lists
     * directories and files ending in that filter, and clicking a file returns it. With null, it
     * lists directories only, and the OK button returns currentPath. startPath acts as the top: it
     * gets no up entry, and pressing back there returns null and closes the dialog.
     */
    private fun showFileChooser(context: Context, isNight: Boolean, title: String, startPath: String,
                                filters: String?, callback: (File?) -> Unit) {
        val handler = Handler()
        val themedContext = ContextThemeWrapper(context,
                if (isNight) R.style.AppTheme_Night else R.style.AppTheme)
        val root = LayoutInflater.from(themedContext).inflate(R.layout.dialog_filechooser, null, false)
        val listView = root.findViewById<ListView>(R.id.list_files)!!
        val progressBar = root.findViewById<ProgressBar>(R.id.progressbar_loading)!!
        val files = ArrayList<File>()

        val adapter = FileChooserAdapter(context, isNight)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            val file = adapter.getFile(position)
            if (file != null && file.isDirectory) {
                thread {
                    currentPath = file.absolutePath
                    files.clear()
                    val parent = file.parent
                    var showParent = false
                    if (position != 0) {
                        Log.d(logTag, "pos: " + parent + " " + listView.firstVisiblePosition)
                        scrollPositions.put(parent, listView.firstVisiblePosition)
                    }
                    // No up entry is added at startPath, so clicking cannot climb above it. Below
                    // startPath, the up entry is File(parent).
                    if (parent != null && currentPath != startPath) {
                        files.add(0, File(parent))
                        showParent = true
                    }
                    Log.d(logTag, "currPath:$currentPath")
                    val filesInDirectory = listFilteredFiles(file, filters)
                    if (!filesInDirectory.isEmpty()) {
                        files.addAll(filesInDirectory)
                    }
                    handler.post { adapter.setFiles(files, showParent) }
                }
            } else {
                // Posted, so the callback runs after the click handling has returned.
                handler.post { callback(file) }
            }
        }

        // OK reports the directory being shown, and AlertDialog closes itself after the button
        // click.
        val dialog = AlertDialog.Builder(themedContext)
                .setTitle(R.string.loading)
                .setView(root)
                .setPositiveButton(android.R.string.ok, { _, _ -> callback(File(currentPath)) })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
        dialog.setOnKeyListener { thisDialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    thread {
                        Log.d(logTag, "dialog on back pressed")
                        if (currentPath != startPath) {
                            // rootPaths comes from the import chooser. If that never loaded, this
                            // check is always false.
                            if (containsPath(rootPaths, currentPath)) {
                                files.clear()
                                val rootPaths = rootPaths ?: emptyArray<String>()
                                for (path in rootPaths) files.add(File(path))
                                currentPath = pathSeparator
                                handler.post { adapter.setFiles(files, false) }
                                return@thread
                            }
                            val parent = File(currentPath).parent
                            Log.d(logTag, "back pressed: " + parent)
                            if (parent != null) {
                                currentPath = parent
                                files.clear()
                                val parents = File(parent).parent
                                var showParent = false
                                // As in the click handler, startPath gets no up entry.
                                if (parents != null && parent != startPath) {
                                    val addedFile = File(parents)
                                    if (addedFile.canRead()) {
                                        files.add(0, addedFile)
                                        showParent = true
                                    }
                                }
                                val filesInDirectory = listFilteredFiles(File(parent), filters)
                                if (!filesInDirectory.isEmpty()) {
                                    files.addAll(filesInDirectory)
                                }
                                handler.post { adapter.setFiles(files, showParent) }
                                return@thread
                            }
                        } else {
                            Log.d(logTag, "root path pressed back")
                            // Back at startPath reports no choice. Unlike the click path, this
                            // callback runs on the worker thread.
                            callback(null)
                        }
                        thisDialog.dismiss()
                    }
                }
            }
            true
        }
        DialogUtils.applyDialogBackground(dialog, isNight)
        dialog.show()
        // Both buttons stay hidden while the first listing loads, and OK comes back only in
        // directory mode.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.GONE
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.GONE
        // The first listing always reads the external storage directory and then sets currentPath
        // to startPath. The two agree only when startPath is that directory, as in
        // showExportDialog.
        thread {
            val rootDirectory = Environment.getExternalStorageDirectory()
            files.addAll(listFilteredFiles(rootDirectory, filters))
            currentPath = startPath
            handler.post {
                progressBar.visibility = View.GONE
                dialog.setTitle(title)
                dialog.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT)
                // A full-height placeholder stretches the dialog once, then its height is fixed
                val dummyView = View(context)
                val displayMetrics = context.resources.displayMetrics
                val heightPixels = displayMetrics.heightPixels
                dummyView.layoutParams = ViewGroup.LayoutParams(0, heightPixels)
                (root as ViewGroup).addView(dummyView)
                root.addOnLayoutChangeListener { p0, p1, p2, p3, p4, p5, p6, p7, p8 ->
                    (root as ViewGroup).layoutParams.height = root.height
                    (root as ViewGroup).removeView(dummyView)
                    root.requestLayout()
                }
                if (filters == null) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility = View.VISIBLE
                }
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility = View.VISIBLE
                listView.visibility = View.VISIBLE
                adapter.setFiles(files, false)
            }
        }
    }

    /**
     * listFiles returns null for an unreadable path or a non-directory. A null result and an empty
     * result both become an empty list; otherwise the entries are sorted with FileNameComparator.
     */
    private fun listFilteredFiles(directory: File, filter: String?): List<File> {
        var files = directory.listFiles(ExtensionFileFilter(filter))
        if (files != null && files.isNotEmpty()) {
            Arrays.sort(files, FileNameComparator.INSTANCE)
        } else {
            files = emptyArray<File>()
        }
        return Arrays.asList(*files)
    }

    /**
     * Creates the file when it is absent and replaces any existing content with one track path per
     * line, each ending in the platform line separator. For example, tracks a and b give "a",
     * newline, "b", newline. Any exception, such as a missing directory or no write permission,
     * returns false.
     */
    private fun writePlaylistFile(playlist: Playlist, path: String): Boolean {
        val file = File(path)
        try {
            if (file.exists() || file.createNewFile()) {
                val content = StringBuilder()
                if (playlist.tracks != null) {
                    for (filePath in playlist.tracks) {
                        content.append(filePath).append(System.lineSeparator())
                    }
                }
                file.writeText(content.toString())
                return true
            } else {
                return false
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Matches exact strings only, so /storage/emulated/0/ with a trailing slash does not match
     * /storage/emulated/0. A null or empty list, or an empty target, gives false.
     */
    private fun containsPath(paths: Array<String>?, targetPath: String?): Boolean {
        if (paths == null || paths.isEmpty() || TextUtils.isEmpty(targetPath)) return false
        for (path in paths) {
            if (path == targetPath) return true
        }
        return false
    }

    /**
     * Accepts every directory. With a null extension it rejects all files. Otherwise a file passes
     * when its name ends with the extension, case-sensitively, so List.M3U8 fails the filter
     * .m3u8.
     */
    class ExtensionFileFilter(private val extension: String?) : FileFilter {

        override fun accept(pathname: File): Boolean {
            if (pathname.isDirectory) return true
            if (extension == null) return false
            return pathname.name.endsWith(extension)
        }
    }

    // Files come before directories, each group ordered by name ignoring case
    class FileNameComparator private constructor() : Comparator<File> {

        /**
         * Names are compared after upper-casing in the default locale, so readme and README tie.
         * An entry that is neither a file nor a directory, such as one that has vanished, skips
         * the group checks and is compared by name only.
         */
        override fun compare(o1: File, o2: File): Int {
            if (o1.isDirectory && o2.isFile) return 1
            if (o1.isFile && o2.isDirectory) return -1
            return o1.name.uppercase(Locale.getDefault()).compareTo(o2.name.uppercase(Locale.getDefault()))
        }

        companion object {
            /**
             * The comparator holds no state, so this one instance serves every sort.
             */
            val INSTANCE = FileNameComparator()
        }
    }

    /**
     * Enables button only while the text is non-empty. Whitespace counts as text, so a name made
     * only of spaces keeps OK enabled.
     */
    class ButtonEnableWatcher(private val button: Button) : TextWatcher {

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
        }

        override fun afterTextChanged(p0: Editable?) {
            if (p0 != null) button.isEnabled = !TextUtils.isEmpty(p0.toString())
        }
    }

    /**
     * Wraps KeyboardUtils.showKeyboard as a Runnable, so the keyboard request can go through
     * View.post and run once editText is attached.
     */
    class KeyboardShowRunnable(private val editText: EditText) : Runnable {

        override fun run() {
            KeyboardUtils.showKeyboard(editText)
        }
    }

    /**
     * Reads the name from editText at click time, so the playlist is stored under whatever text
     * the user left in the field.
     */
    class RenameClickListener(private val playlist: Playlist,
                              private val editText: EditText,
                              private val context: Context) : DialogInterface.OnClickListener {

        override fun onClick(p0: DialogInterface?, p1: Int) {
            playlist.name = editText.text.toString()
            val libraryManager = LibraryManager.getInstance(context)
            // The stored result is not inspected; RenameCallback only announces that the library
            // changed.
            libraryManager.addPlaylist(playlist, RenameCallback.INSTANCE)
        }

        class RenameCallback : LibraryManager.ResultCallback<Playlist> {

            /**
             * Posts a MessageEvent with code 100 on the default EventBus, whatever the result list
             * holds.
             */
            override fun onResult(result: MutableList<Playlist>) {
                EventBus.getDefault().post(MessageEvent(100))
            }

            companion object {
                /**
                 * RenameCallback holds no state, so every click shares this one instance.
                 */
                val INSTANCE = RenameCallback()
            }
        }
    }
}
