/*
 * An adapter that shows a track list under a single header row, with drag-to-reorder and
 * swipe-to-remove handled through the advrecyclerview draggable and swipeable interfaces. setItems
 * copies the tracks into the items list. That list is then shared state: binding reads it, and
 * onMoveItem and the swipe action edit it in place. Every adapter position maps to list index
 * position minus one. The playlistMode flag decides whether handles are shown and whether drags
 * and swipes are allowed. Clicks find their row through a holder stored as a view tag and are
 * passed on to the two listener interfaces.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverKey;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The track list of SubSongsFragment (an album, artist, folder or playlist). Row 0 is the header
 * view passed in, so adapter position p shows list index p - 1. Clicks and long clicks on the
 * header come to the listeners too, as position 0. In playlist mode the rows show drag handles,
 * are dragged by them, and are removed by a swipe to the left; the removed track is kept for an
 * undo.
 */
public class SongsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener, View.OnLongClickListener,
        DraggableItemAdapter<RecyclerView.ViewHolder>, SwipeableItemAdapter<RecyclerView.ViewHolder> {

    /**
     * Only position 0 gets TYPE_HEADER; every other position is a track row.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TRACK = 1;

    private final Context context;
    private final boolean nightMode;
    private final View headerView;
    /**
     * Read once from the skin loader, then applied to each newly created cover view.
     */
    private final float cornerRadius;
    private final CoverPathCache coverCache;

    /**
     * Null until the first setItems; getItemCount still reports 1 then, so the header alone shows.
     */
    private List<Track> items;
    private boolean playlistMode;
    /**
     * Overwritten by each successful swipe removal and never cleared here.
     */
    private Track removedTrack;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    public SongsAdapter(Context context, boolean nightMode, View headerView) {
        this.context = context;
        this.nightMode = nightMode;
        this.headerView = headerView;
        cornerRadius = AppResourcesLoader.getInstance().getSkinDimension(context, R.dimen.cover_corner_radius);
        coverCache = CoverPathCache.getInstance(context);
        // The drag manager needs stable ids; a row's id follows its track.
        setHasStableIds(true);
    }

    /**
     * The adapter keeps its own copy, which getItems returns and the callers edit in place.
     */
    public void setItems(List<Track> items) {
        // Copying means later edits to the caller's list do not reach the adapter; a null argument
        // stays null.
        this.items = items == null ? null : new ArrayList<>(items);
        notifyDataSetChanged();
    }

    /**
     * The live list, or null before the first setItems.
     */
    public List<Track> getItems() {
        return items;
    }

    public void setPlaylistMode(boolean playlistMode) {
        this.playlistMode = playlistMode;
        // A full rebind is needed because every bound row sets its drag handle visibility from
        // this flag.
        notifyDataChanged();
    }

    /**
     * The track taken out by the last swipe, or null.
     */
    public Track getRemovedTrack() {
        return removedTrack;
    }

    /**
     * Rebinds every row, after the list was edited in place or the covers changed.
     */
    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        // Example: 3 tracks give 4 rows; a null or empty list gives 1, the header only.
        return items == null ? 1 : items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : TYPE_TRACK;
    }

    @Override
    public long getItemId(int position) {
        // The header and the case with no list both get id 0.
        if (position == 0 || items == null) {
            return 0;
        }
        // The id comes from the Track object itself, so a dragged track keeps its id as its
        // position changes; position 3 takes its id from items.get(2).
        return System.identityHashCode(items.get(position - 1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER) {
            RecyclerView.ViewHolder holder = new HeaderViewHolder(headerView);
            // There is one header view, so its holder must never be recycled for another row.
            holder.setIsRecyclable(false);
            // onClick and onLongClick read this tag to find the holder, and through it the current
            // position.
            headerView.setTag(R.id.tag_view_holder, holder);
            headerView.setOnClickListener(this);
            headerView.setOnLongClickListener(this);
            return holder;
        }
        View view = LayoutInflater.from(context).inflate(R.layout.item_list, parent, false);
        TrackViewHolder holder = new TrackViewHolder(view);
        // Only title and artist are shown, so the third line is always hidden.
        holder.lineThree.setVisibility(View.GONE);
        holder.cover.setRoundingRadius(cornerRadius);
        view.setTag(R.id.tag_view_holder, holder);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header needs no binding; its content belongs to whoever built headerView.
        if (position == 0 || items == null) {
            return;
        }
        TrackViewHolder trackHolder = (TrackViewHolder) holder;
        Track track = items.get(position - 1);
        trackHolder.title.setText(track.title);
        trackHolder.lineTwo.setText(track.artist);
        // Both text lines get the same color, chosen by night mode.
        int color = context.getResources().getColor(nightMode ? R.color.list_textview_primary_night
                : R.color.list_textview_primary);
        trackHolder.title.setTextColor(color);
        trackHolder.lineTwo.setTextColor(color);
        // Because setPlaylistMode rebinds every row, toggling the mode shows or hides all handles.
        trackHolder.dragHandle.setVisibility(playlistMode ? View.VISIBLE : View.GONE);

        // The cover model is looked up by track path. Using CoverKey(model) as the Glide signature
        // makes it part of the cache key, so a changed model is fetched again instead of reusing a
        // stale image.
        CoverModel model = coverCache.getCover(track.path);
        int placeholder = nightMode ? R.drawable.ic_album_white_24dp : R.drawable.ic_album_black_24dp;
        RequestOptions options = new RequestOptions()
                .signature(new CoverKey(model))
                .placeholder(placeholder)
                .error(placeholder)
                .override(100, 100);
        Glide.with(context).load(model).apply(options).into(trackHolder.cover);
    }

    @Override
    public void onClick(View v) {
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.tag_view_holder);
        if (itemClickListener != null && holder != null) {
            // The listener gets the raw adapter position: 0 for the header, list index plus one
            // for tracks.
            itemClickListener.onItemClick(v, holder.getAdapterPosition());
        }
    }

    @Override
    public boolean onLongClick(View v) {
        RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag(R.id.tag_view_holder);
        if (itemLongClickListener != null && holder != null) {
            return itemLongClickListener.onItemLongClick(v, holder.getAdapterPosition());
        }
        // With no listener the long click is not consumed.
        return false;
    }

    // Drag: only track rows in playlist mode, picked up by the handle, dropped below the header.

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // All three conditions must hold; the header holder fails the instanceof check, so it can
        // never be dragged.
        return playlistMode && holder instanceof TrackViewHolder
                && StatusBarUtils.isPointInView(((TrackViewHolder) holder).dragHandle, x, y);
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // Adapter positions 1 through size cover every track and exclude the header; with 5 tracks
        // the range is 1 to 5.
        return new ItemDraggableRange(1, items == null ? 1 : items.size());
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        if (items != null && fromPosition != toPosition) {
            // Removing first and then inserting at toPosition - 1 gives the right order: moving 1
            // to 3 in [A,B,C] yields [B,C,A].
            items.add(toPosition - 1, items.remove(fromPosition - 1));
        }
    }

    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // The draggable range already keeps the header out, so any drop inside it is accepted.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
    }

    // Swipe: only track rows in playlist mode, to the left, which removes the row.

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Position 0 is the header, which never swipes; tracks may only swipe left.
        return playlistMode && position > 0 ? SwipeableItemConstants.REACTION_CAN_SWIPE_LEFT
                : SwipeableItemConstants.REACTION_CAN_NOT_SWIPE_ANY;
    }

    @Override
    public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int position, int type) {
    }

    @Override
    public SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, final int position, int result) {
        // Any result other than a left swipe returns the default action, which leaves the row in
        // place.
        if (result != SwipeableItemConstants.RESULT_SWIPED_LEFT) {
            return new SwipeResultActionDefault();
        }
        return new SwipeResultActionRemoveItem() {
            @Override
            protected void onPerformAction() {
                super.onPerformAction();
                // The position was captured when the swipe began, so it is checked again against
                // the current list; with 4 tracks a stale position 5 is skipped.
                if (items != null && position > 0 && position <= items.size()) {
                    // The removed track is kept so getRemovedTrack can offer it back for an undo.
                    removedTrack = items.remove(position - 1);
                    // The removal is notified with the adapter position, not the list index.
                    notifyItemRemoved(position);
                }
            }
        };
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Looks up its child views once, so binding only sets their contents.
     */
    static class TrackViewHolder extends AbstractDraggableSwipeableItemViewHolder {
        final View container;
        final RoundedBadgeImageView cover;
        final TextView title;
        final TextView lineTwo;
        final TextView lineThree;
        final ImageView dragHandle;

        TrackViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.container);
            cover = (RoundedBadgeImageView) view.findViewById(R.id.iv_cover);
            title = (TextView) view.findViewById(R.id.tv_title);
            lineTwo = (TextView) view.findViewById(R.id.tv_line_two);
            lineThree = (TextView) view.findViewById(R.id.tv_line_three);
            dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
        }

        @Override
        public View getSwipeableContainerView() {
            // The library moves this container during a swipe, so it must wrap the row's visible
            // content.
            return container;
        }
    }
}
