/*
 * Supplies rows for a file-picking list. setFiles stores a copy of the given list and a flag, then
 * asks the list to redraw, and getView draws one row per stored file. A directory gets a folder
 * icon and anything else a music icon, with white or black artwork and text to suit the theme.
 * Until setFiles runs, the list shows no rows.
 */
package com.zaldetra.joiplayer.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.zaldetra.joiplayer.R
import java.io.File

class FileChooserAdapter(private val context: Context, private val darkTheme: Boolean) : BaseAdapter() {
    /**
     * Null until setFiles is first called; getCount and getFile treat that as empty.
     */
    private var files: List<File>? = null
    // When set, the first row stands for the parent directory
    private var showParent: Boolean = false

    /**
     * Returns null only when no list is set; a position outside the list throws from the list
     * lookup.
     */
    fun getFile(position: Int): File? {
        return if (files != null) this.files!![position] else null
    }

    fun setFiles(files: List<File>, showParent: Boolean) {
        // A copy: the chooser refills its list on a worker thread while this one is shown.
        this.files = ArrayList(files)
        this.showParent = showParent
        notifyDataSetChanged()
    }

    /**
     * The count is the list size alone, with no extra row added for showParent, so the parent row
     * is the list's own first entry.
     */
    override fun getCount(): Int {
        return if (files != null) files!!.size else 0
    }

    override fun getItem(position: Int): Any? {
        return getFile(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        var v = convertView
        // The list hands back a recycled row when it has one, and its holder is read from the tag
        // instead of searching the layout again.
        if (v == null) {
            holder = ViewHolder()
            v = LayoutInflater.from(context).inflate(R.layout.item_file, parent, false)
            holder.iv = v!!.findViewById<View>(R.id.iv_file_icon) as ImageView
            holder.tv = v.findViewById<View>(R.id.tv_filename) as TextView
            v.tag = holder;
        } else {
            holder = v.tag as ViewHolder
        }

        val file = getFile(position)
        val icon: Int
        if (file != null && file.isDirectory) {
            icon = if (darkTheme) R.drawable.ic_folder_white_48dp else R.drawable.ic_folder_black_48dp
        } else {
            icon = if (darkTheme) R.drawable.ic_queue_music_white_48dp else R.drawable.ic_queue_music_black_48dp
        }
        holder.iv.setImageResource(icon)

        if (darkTheme) holder.tv.setTextColor(Color.WHITE) else holder.tv.setTextColor(Color.BLACK)

        // Only the label becomes ".."; the icon still comes from the file at index 0.
        if (position == 0 && showParent)
            holder.tv.text = ".."
        else
            holder.tv.text = file?.name
        return v
    }

    internal inner class ViewHolder {
        lateinit var iv: ImageView
        lateinit var tv: TextView
    }
}
