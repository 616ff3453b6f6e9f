/*
 * Turns a mutable list of Track objects into RecyclerView rows, where position 0 is one fixed
 * header view and positions 1..n show tracks[0..n-1]. Through the advrecyclerview interfaces, rows
 * can be dragged to reorder the list in place or swiped. A removal swipe takes the track out of
 * the list and leaves it in selectedTrack. Both gestures depend on dragEnabled, which
 * setDragEnabled toggles. Taps and long presses find their holder through each row's tag and reach
 * the registered listeners with adapter positions that still include the header offset. Covers are
 * loaded with Glide from values resolved by CoverPathCache.
 */
package com.zaldetra.joiplayer.ui.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import com.zaldetra.joiplayer.R
import com.zaldetra.joiplayer.glide.CoverKey
import com.zaldetra.joiplayer.glide.CoverPathCache
import com.zaldetra.joiplayer.library.Track
import com.zaldetra.joiplayer.skin.AppResourcesLoader
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView
import com.zaldetra.joiplayer.util.DisplayUtils
import com.zaldetra.joiplayer.util.StatusBarUtils

class QueueAdapter(private val context: Context,
                   private val nightMode: Boolean,
                   private val headerView: View
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
        View.OnClickListener,
        View.OnLongClickListener,
        DraggableItemAdapter<RecyclerView.ViewHolder>,
        SwipeableItemAdapter<RecyclerView.ViewHolder>,
        FastScrollRecyclerView.MeasurableAdapter<RecyclerView.ViewHolder> {

    /**
     * View types: 0 for the header row, 1 for every track row.
     */
    private val headerViewType: Int = 0

    private val trackViewType: Int = 1

    /**
     * Holds the track most recently removed by a swipe, or null if the list was null at that
     * moment; nothing in this class reads it.
     */
    var selectedTrack: Track? = null

    /**
     * Going from null or empty to a non-empty list reports a range insert after the header (5
     * tracks give inserts at positions 1..5), so the header is not rebound. Every other change,
     * including clearing the list, triggers a full refresh.
     */
    var tracks: MutableList<Track>? = null
        set(value) {

            if (field.isNullOrEmpty()) {
                if (!value.isNullOrEmpty()) {

                    field = value

                    // tracks!! reads the field just assigned, so this is the size of value.
                    notifyItemRangeInserted(1, tracks!!.size)

                    return
                }
            }
            field = value

            notifyDataSetChanged()
        }

    private var trackVisible = true

    private var dragEnabled = false

    /**
     * The skin's corner radius feeds both the cover view's rounding and Glide's RoundedCorners
     * transform.
     */
    private var cornerRadius: Float = AppResourcesLoader.getInstance()
            .getSkinDimension(context, R.dimen.cover_corner_radius).toFloat()

    private val coverCache: CoverPathCache = CoverPathCache.getInstance(context)

    private var itemClickListener: OnItemClickListener?  = null

    private var itemLongClickListener: OnItemLongClickListener?  = null

    init {
        // Stable ids let RecyclerView match rows across full refreshes; they come from getItemId.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int {
        // The header always counts, so a null list still yields 1 item and n tracks yield n + 1.
        return if (tracks == null) 1 else tracks!!.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) headerViewType else trackViewType
    }

    override fun getViewTypeHeight(recyclerView: RecyclerView?,
                                   viewHolder: RecyclerView.ViewHolder?, viewType: Int): Int {
        // The fast-scroll bar estimates positions from these heights: 250dp for the header and
        // 56dp for each track row.
        return DisplayUtils.dpToPx(context, if (viewType == headerViewType) 250f else 56f)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headerViewType) {

            val holder = HeaderViewHolder(headerView)

            // The header holder is kept out of the recycle pool, so the single headerView instance
            // stays bound to one holder.
            holder.setIsRecyclable(false)

            holder
        } else {

            val view = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false)

            val holder = TrackViewHolder(view)

            holder.lineThree.visibility = View.GONE

            holder.cover.setRoundingRadius(cornerRadius)

            val itemView = holder.itemView

            // The tag stores the holder so the shared onClick and onLongClick handlers can find it
            // from the clicked view.
            itemView.tag = holder
            itemView.setOnClickListener(this)
            itemView.setOnLongClickListener(this)

            holder
        }
    }

    override fun onSwipeItemStarted(holder: RecyclerView.ViewHolder, position: Int) {

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == trackViewType) {
            val trackHolder = holder as TrackViewHolder
            // INVISIBLE hides the row but keeps its space. trackVisible starts true and nothing in
            // this class changes it.
            if (trackVisible) {
                trackHolder.itemView.visibility = View.VISIBLE
            } else {
                trackHolder.itemView.visibility = View.INVISIBLE
            }

            if (!dragEnabled) {
                trackHolder.dragHandle.visibility = View.GONE
            } else {
                trackHolder.dragHandle.visibility = View.VISIBLE
            }

            if (tracks != null) {
                // The list index is the adapter position minus one for the header.
                val track = tracks!![position - 1]
                if (track != null) {
                    trackHolder.title.text = track.title
                    trackHolder.lineTwo.text = track.artist

                    val textColor = if (nightMode)
                        context.resources.getColor(R.color.list_textview_primary_night)
                    else
                        context.resources.getColor(R.color.list_textview_primary)

                    trackHolder.title.setTextColor(textColor)
                    trackHolder.lineTwo.setTextColor(textColor)

                    // The same resolved cover value is also wrapped in CoverKey as the request
                    // signature, so Glide's cache key follows that value.
                    val model = coverCache.getCover(track.path)
                    val options = com.bumptech.glide.request.RequestOptions()
                            .signature(CoverKey(model))
                            .placeholder(if (nightMode) R.drawable.ic_album_white else R.drawable.ic_album_black)
                            .transforms(com.bumptech.glide.load.resource.bitmap.CenterCrop(), com.bumptech.glide.load.resource.bitmap.RoundedCorners(cornerRadius.toInt()))
                            .override(100, 100)
                            .error(if (!nightMode) R.drawable.ic_album_black else R.drawable.ic_album_white)
                    com.bumptech.glide.Glide.with(context).load(model).apply(options).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(trackHolder.cover)
                }
            }
        }
    }

    override fun getItemId(position: Int): Long {
        if (position == 0) {
            return 0
        } else {
            val track = if (tracks != null) tracks!![position - 1] else null
            // The header's id is 0 and each track's id is its hashCode, so tracks with equal hash
            // codes get equal ids.
            return (track?.hashCode() ?: 0).toLong()
        }
    }

    override fun onSwipeItem(holder: RecyclerView.ViewHolder, position: Int, result: Int): SwipeResultAction {
        // A result of 2 builds RemoveItemAction and any other result builds MoveAction; both
        // receive the list index, position - 1.
        return if (result == 2) {
            RemoveItemAction(this, position - 1)
        } else {
            MoveAction(this, position - 1)
        }
    }

    override fun onSetSwipeBackground(holder: RecyclerView.ViewHolder, position: Int, type: Int) {

    }

    override fun onGetSwipeReactionType(holder: RecyclerView.ViewHolder, position: Int, x: Int, y: Int): Int {
        // Swiping follows dragEnabled: the reaction type is 2 when it is on and 0 when it is off.
        return if (dragEnabled) 2 else 0
    }

    override fun onCheckCanDrop(draggingPosition: Int, dropPosition: Int): Boolean {
        return true
    }

    /**
     * 拖拽手柄是否可用
     */
    fun setDragEnabled(enabled: Boolean) {
        dragEnabled = enabled
        // Rebinds only the track rows so each drag handle's visibility updates, leaving the header
        // alone.
        notifyItemRangeChanged(1, if (tracks != null) tracks!!.size else 0)
    }

    override fun onMoveItem(fromPosition: Int, toPosition: Int) {
        // position 0 is the header, so list indexes are shifted by one
        val from = fromPosition - 1
        val to = toPosition - 1
        if (tracks != null) {
            // For example, from = 0 and to = 2 turns [A,B,C,D] into [B,C,A,D]. No notify call is
            // made here.
            tracks!!.add(to, tracks!!.removeAt(from))
        }
    }

    override fun onItemDragStarted(position: Int) {

    }

    override fun onCheckCanStartDrag(holder: RecyclerView.ViewHolder, position: Int, x: Int, y: Int): Boolean {
        // A drag starts only on a track row, only while dragging is enabled, and only when the
        // touch point lies inside that row's drag handle.
        return getItemViewType(position) != headerViewType && dragEnabled &&
                StatusBarUtils.isPointInView((holder as TrackViewHolder).dragHandle, x, y)
    }

    override fun onGetItemDraggableRange(holder: RecyclerView.ViewHolder, position: Int): ItemDraggableRange {
        // The range 1..size keeps the header out of reach of drops; with a null list it collapses
        // to 1..1.
        return ItemDraggableRange(1, if (tracks != null) tracks!!.size else 1)
    }

    override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {

    }

    override fun onClick(v: View?) {
        // Only track rows carry a holder in their tag, so clicks on anything else are ignored.
        val viewHolder = v?.tag
        if (viewHolder is TrackViewHolder) {
            if (itemClickListener != null) {
                // The position passed on includes the header, so the listener must subtract one to
                // index tracks.
                itemClickListener!!.onItemClick(v, viewHolder.getAdapterPosition())
            }
        }
    }

    override fun onLongClick(v: View?): Boolean {
        val viewHolder = v?.tag
        if (viewHolder is TrackViewHolder) {
            return if (itemLongClickListener != null) {
                // The listener's return value decides whether the long press is consumed; with no
                // listener, it is not.
                itemLongClickListener!!.onItemLongClick(v, viewHolder.getAdapterPosition())
            } else false
        }
        return false
    }

    fun setOnItemClickListener(clickListener: OnItemClickListener?) {
        itemClickListener = clickListener
    }

    fun setOnItemLongClickListener(longClickListener: OnItemLongClickListener?) {
        itemLongClickListener = longClickListener
    }

    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v)

    class TrackViewHolder(v: View) : com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder(v) {

        /**
         * The swipeable container is what the library slides during a swipe; the drag handle and
         * cover live inside the same row view.
         */
        private val container: View = v.findViewById<View>(R.id.container)!!

        val cover: RoundedBadgeImageView = v.findViewById<RoundedBadgeImageView>(R.id.iv_cover)!!

        val title: TextView = v.findViewById<TextView>(R.id.tv_title)!!

        val lineTwo: TextView = v.findViewById<TextView>(R.id.tv_line_two)!!

        val lineThree: TextView = v.findViewById<TextView>(R.id.tv_line_three)!!

        val dragHandle: ImageView = v.findViewById<ImageView>(R.id.drag_handle)!!

        override fun getSwipeableContainerView(): View {
            return container
        }
    }

    /**
     * Removes at the list index it was given, then reports the removal at the adapter position,
     * shifted by one for the header.
     */
    private class RemoveItemAction internal constructor(private var adapter: QueueAdapter?, private val position: Int) : com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem() {

        override fun onPerformAction() {
            super.onPerformAction()

            if (adapter != null) {
                // For example, position 2 removes tracks[2], stores it in selectedTrack, and
                // notifies row 3.
                adapter!!.selectedTrack = if (adapter!!.tracks != null) adapter!!.tracks!!.removeAt(position) else null
                adapter!!.notifyItemRemoved(position + 1)
            }
        }

        override fun onSlideAnimationEnd() {
            super.onSlideAnimationEnd()
        }

        override fun onCleanUp() {
            super.onCleanUp()
            // After the adapter reference is dropped, a later onPerformAction() call does nothing.
            adapter = null
        }
    }

    /**
     * Adds nothing beyond the library's default result apart from dropping its adapter reference
     * on cleanup; the list is left unchanged.
     */
    private class MoveAction internal constructor(private var adapter: QueueAdapter?, private val position: Int) : com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault() {

        override fun onPerformAction() {
            super.onPerformAction()
        }

        override fun onCleanUp() {
            super.onCleanUp()
            adapter = null
        }
    }
}
