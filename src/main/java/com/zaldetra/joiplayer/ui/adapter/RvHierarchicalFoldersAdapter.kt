/*
 * Feeds a RecyclerView that browses a folder tree, laying out one flat position range as an
 * optional parent row, then the folder entries, then the tracks. setData replaces all three parts
 * and redraws everything. getItemViewType, getFolder, getTrack and getTrackPosition each turn a
 * position into a part by subtracting the sizes of the parts before it. newViewHolder overrides
 * BaseCoverAdapter and picks a layout from viewMode. onBindViewHolder fills folder rows with an
 * icon and text, and track rows with tags and a cover loaded through Glide.
 */
package com.zaldetra.joiplayer.ui.adapter

import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.zaldetra.joiplayer.R
import com.zaldetra.joiplayer.glide.CoverKey
import com.zaldetra.joiplayer.library.PathEntry
import com.zaldetra.joiplayer.library.Track
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView

class RvHierarchicalFoldersAdapter(private val context: Context, private val darkTheme: Boolean) : BaseCoverAdapter<RecyclerView.ViewHolder>(context, if (darkTheme) R.drawable.ic_album_white_24dp else R.drawable.ic_album_black_24dp) {

    /**
     * View type codes returned by getItemViewType and compared in newViewHolder and
     * onBindViewHolder.
     */
    internal val folderViewType = 0
    internal val trackViewType = 1

    private var folders: List<PathEntry>? = null
    var tracks: List<Track>? = null
        private set
    var showParent: Boolean = false
        private set

    /**
     * These colors are resolved once; the folder branch of onBindViewHolder picks day or night
     * values from them.
     */
    private val primaryTextNight: Int = context.resources.getColor(R.color.list_textview_primary_night)
    private val primaryText: Int = context.resources.getColor(R.color.list_textview_primary)
    private val secondaryTextNight: Int = context.resources.getColor(R.color.list_textview_secondary_night)
    private val secondaryText: Int = context.resources.getColor(R.color.list_textview_secondary)

    init {
        // Stable ids are requested, and getItemId supplies the adapter position as the id.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        // Example: showParent true, 3 folders and 5 tracks give 1 + 3 + 5 = 9 rows; a null list
        // counts as 0.
        return (if (showParent) 1 else 0) + (if (folders != null) folders!!.size else 0) + if (tracks != null) tracks!!.size else 0
    }

    // The parent entry and the folders come first, the tracks after them
    override fun getItemViewType(position: Int): Int {
        // With showParent and 3 folders, positions 0 to 3 are folder rows and positions 4 onward
        // are track rows.
        return if (position < (if (folders != null) folders!!.size else 0) + if (showParent) 1 else 0)
            folderViewType
        else
            trackViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val type = getItemViewType(position)

        if (type == folderViewType) {
            Log.d("adapter", "pos:$position")
            val fHolder = holder as FolderViewHolder
            fHolder.cover.setImageResource(if (darkTheme) R.drawable.ic_folder_white_24dp else R.drawable.ic_folder_black_24dp)

            // The parent row hides the path line and reads no folder; getFolder would return null
            // for it anyway, since its index is -1.
            if (showParent && position == 0) {
                fHolder.title.text = ".."
                fHolder.lineTwo.visibility = View.GONE
            } else {
                val f = getFolder(position)
                fHolder.lineTwo.visibility = View.VISIBLE
                fHolder.title.text = f?.name
                fHolder.lineTwo.text = f?.path
                // lineThree gets the entry's position, or "null" when f is null, though
                // newViewHolder already hid this view for folder rows.
                fHolder.lineThree.text = (f?.position).toString()

                fHolder.title.setTextColor(if (darkTheme) primaryTextNight else primaryText)
                fHolder.lineTwo.setTextColor(if (darkTheme) secondaryTextNight else secondaryText)
            }
        } else {
            val tHolder = holder as TrackViewHolder
            val track = getTrack(position)
            // A position past the end gives a null track, and the recycled row keeps whatever it
            // was bound to before.
            if (track != null) {
                tHolder.title.text = track.title
                tHolder.lineTwo.text = track.artist
                tHolder.lineThree.text = track.album

                val textColor = context.resources.getColor(if (darkTheme) R.color.list_textview_primary_night else R.color.list_textview_primary)
                tHolder.title.setTextColor(textColor)
                tHolder.lineTwo.setTextColor(textColor)

                // The model comes from the base class's imageLoader for the track's path. The
                // signature built from it joins Glide's cache key, and override(coverSize) fixes
                // the decoded size.
                val model = imageLoader.getCover(track.path)
                val options = com.bumptech.glide.request.RequestOptions().dontAnimate()
                        .signature(CoverKey(model))
                        .error(placeholder)
                        .placeholder(placeholder)
                        .override(coverSize)

                // Both listener methods return false, so Glide still sets the loaded image or the
                // error drawable itself.
                Glide.with(context).load(model).listener(object : com.bumptech.glide.request.RequestListener<Drawable> {
                    override fun onLoadFailed(e: com.bumptech.glide.load.engine.GlideException?, model: Any, target: com.bumptech.glide.request.target.Target<Drawable>, isFirstResource: Boolean): Boolean = false
                    override fun onResourceReady(resource: Drawable, model: Any, target: com.bumptech.glide.request.target.Target<Drawable>, dataSource: com.bumptech.glide.load.DataSource, isFirstResource: Boolean): Boolean = false
                }).apply(options).into(tHolder.cover)
            }
        }
    }

    /**
     * Any list may be null and then counts as empty; the whole list redraws because no finer
     * change is reported.
     */
    fun setData(folders: List<PathEntry>?, tracks: List<Track>?, showParent: Boolean) {
        this.showParent = showParent
        this.folders = folders
        this.tracks = tracks

        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun newViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
        val layout: Int
        // viewMode 1 selects item_list_normal, 2 or 3 selects item_grid, and any other value
        // selects item_list.
        if (viewMode == 1) {
            layout = R.layout.item_list_normal
        } else if (viewMode == 2 || viewMode == 3) {
            layout = R.layout.item_grid
        } else {
            layout = R.layout.item_list
        }

        Log.d("adapter", "createViewHolder() viewType:$viewType")
        val v = LayoutInflater.from(parent!!.context).inflate(layout, parent, false)
        val holder: RecyclerView.ViewHolder
        if (viewType == folderViewType) {
            holder = FolderViewHolder(v)
            // Holders are reused only for the same view type, so folder rows keep lineThree
            // hidden.
            holder.lineThree.visibility = View.GONE
        } else {
            holder = TrackViewHolder(v)
            // Only track covers get rounded corners, sized from the base class's cornerRadius.
            holder.cover.setRoundingRadius(cornerRadius.toFloat())
        }

        return holder
    }

    fun getFolder(position: Int): PathEntry? {
        // Skips the parent row: with showParent, position 1 maps to folders[0], and out-of-range
        // indexes give null.
        val index = position - if (showParent) 1 else 0
        return if (index >= 0 && index < (if (folders != null) folders!!.size else 0)) folders?.get(index) else null
    }

    fun getTrack(position: Int): Track? {
        // Example: showParent true and 3 folders; position 5 gives index 5 - 3 - 1 = 1, the second
        // track.
        val index = position - (if (folders != null) folders!!.size else 0) - if (showParent) 1 else 0
        return if (index >= 0 && index < (if (tracks != null) tracks!!.size else 0)) tracks?.get(index) else null
    }

    // Index into the track list for an adapter position
    fun getTrackPosition(position: Int): Int {
        // Unlike getTrack, this has no range check, so a folder or parent position gives a
        // negative value.
        return position - (if (folders != null) folders!!.size else 0) - if (showParent) 1 else 0
    }

    class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView = itemView.findViewById<View>(R.id.tv_title) as TextView
        var lineTwo: TextView = itemView.findViewById<View>(R.id.tv_line_two) as TextView
        var lineThree: TextView = itemView.findViewById<View>(R.id.tv_line_three) as TextView
        var cover: ImageView = itemView.findViewById<View>(R.id.iv_cover) as ImageView
    }

    class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var cover: RoundedBadgeImageView = itemView.findViewById<View>(R.id.iv_cover) as RoundedBadgeImageView
        var title: TextView = itemView.findViewById<View>(R.id.tv_title) as TextView
        var lineTwo: TextView = itemView.findViewById<View>(R.id.tv_line_two) as TextView
        var lineThree: TextView = itemView.findViewById<View>(R.id.tv_line_three) as TextView
    }
}
