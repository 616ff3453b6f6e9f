/*
 * Shows an ordered list of tracks as numbered rows with title and artist, where rows can be
 * dragged by a handle to reorder and swiped to remove, using the advrecyclerview drag and swipe
 * interfaces. setData supplies the list, which is kept by reference, so onMoveItem and
 * SwipeLeftAction change the caller's list directly. bindItem draws each row from shared state:
 * the current position (accent title), the pending set (tinted background), the drag flag, and the
 * entry animation window that starts at startPosition. Clicks and long clicks find the row through
 * the holder stored as the view's tag and pass its adapter position to the registered listeners.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.util.ArrayList;
import java.util.List;

public final class QueueAdapter extends RecyclerView.Adapter
        implements View.OnClickListener, View.OnLongClickListener,
        com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter, com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter {

    /**
     * Used to inflate rows and to read colours; it is held for the adapter's whole life.
     */
    private final Context context;
    private final boolean nightMode;
    /**
     * Tracks marked by addPending; membership uses equals via contains/remove, and bindItem tints
     * these rows.
     */
    private final List<Track> pendingTracks = new ArrayList<>();
    /**
     * accentColor and textColor are read once in the constructor, so a later theme change does not
     * reach them.
     */
    private final int accentColor;
    private final int textColor;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    private OnItemRemovedListener removedListener;
    /**
     * Null until setData runs; getItemCount then reports 0 and bindItem skips the track text.
     */
    private List<Track> tracks;
    private boolean skipAnimation;
    /**
     * Rows below this index neither animate nor delay; rows from it onward get their delays
     * counted from it.
     */
    private int startPosition = -1;
    private boolean animateEntries;
    private int lastIndex = -1;
    private boolean dragEnabled = true;
    private int currentPosition = -1;
    private boolean animateExit;
    /**
     * Highest row that has played the entry animation so far; setData sets it back to -1.
     */
    private int lastAnimatedPosition = -1;
    private Track highlightedTrack;

    public QueueAdapter(Context context, boolean nightMode) {
        this.context = context;
        this.nightMode = nightMode;
        // Stable ids come from getItemId, which is the track's hashCode, so tracks with equal hash
        // codes share an id.
        setHasStableIds(true);
        accentColor = context.getResources().getColor(R.color.accent);
        textColor = context.getResources().getColor(nightMode ? R.color.text_color_summary_night : R.color.text_color_summary);
    }

    /**
     * Each position animates only once per list: lastAnimatedPosition only grows until setData
     * resets it. Scrolling back to rows already shown does not replay the slide-in.
     */
    private void animateEnter(final int position, final View view) {
        if (position > lastAnimatedPosition) {
            // Each row starts 100 pixels lower and fully transparent, then slides up and fades in
            // over 400 ms.
            view.setTranslationY(100);
            view.setAlpha(0);
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            // The delay grows by 30 ms per row past startPosition: with startPosition 5, row 8
            // waits 90 ms, which staggers the rows.
            view.animate().translationY(0).alpha(1).setDuration(400)
                    .setStartDelay((position - startPosition) * 30)
                    .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator())
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            // The software layer is only needed while the animation runs.
                            view.setLayerType(View.LAYER_TYPE_NONE, null);
                            // Clearing the delay and the end action means a recycled view does not
                            // carry them into its next animation.
                            view.animate().setStartDelay(0).withEndAction(null).cancel();
                        }
                    }).start();
            // Recording the position here is what stops the same row from animating again when it
            // is bound a second time.
            lastAnimatedPosition = position;
        }
    }

    private void animateExit(int position, View view) {
        // The delay grows by 20 ms for each row between position and lastIndex.
        view.animate().translationY(100).alpha(0).setDuration(200)
                .setStartDelay((lastIndex - position) * 20)
                .setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator()).start();
    }

    @Override
    public int getItemCount() {
        return tracks != null ? tracks.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    @Override
    public void onItemDragFinished(int positionStart, int itemCount, boolean toLeft) {
        // A full rebind renumbers the position labels and clears the drag tint after a reorder.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        bindItem((QueueViewHolder) holder, i);
    }

    /**
     * This swipe hook forwards to the three-argument bindItem, which has an empty body, so nothing
     * in the row changes here.
     */
    @Override
    public void onSetSwipeBackground(RecyclerView.ViewHolder holder, int i, int i2) {
        bindItem((QueueViewHolder) holder, i, i2);
    }

    public final void setHighlightedTrack(Track track) {
        this.highlightedTrack = track;
    }

    public final void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public final void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.itemLongClickListener = onItemLongClickListener;
    }

    public final void setOnItemRemovedListener(OnItemRemovedListener onItemRemovedListener) {
        this.removedListener = onItemRemovedListener;
    }

    public void bindItem(QueueViewHolder holder, int position) {
        if (holder != null) {
            // tracks.get throws if position is out of range; a null list or a null entry skips
            // only the text and background steps.
            Track track = tracks != null ? tracks.get(position) : null;
            if (track != null) {
                // Items that are pending or currently dragged get a translucent highlight
                boolean showBackground = pendingTracks.contains(track) || (holder.getDragStateFlags() & com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants.STATE_FLAG_DRAGGING) != 0;
                if (showBackground) {
                    holder.getContainer().setBackgroundColor(nightMode ? 0x24FFFFFF : 0x24000000);
                } else {
                    holder.getContainer().setBackgroundColor(0);
                }
                // Labels are 1-based: row 0 shows "1".
                holder.getPositionView().setText(String.valueOf(position + 1));
                holder.getTitleView().setText(track.title);
                holder.getArtistView().setText(track.artist);
            }

            // Only the row at currentPosition gets the accent title colour; -1 marks no row.
            holder.getTitleView().setTextColor(currentPosition == position ? accentColor : textColor);

            if (dragEnabled) {
                holder.getDragHandle().setVisibility(View.VISIBLE);
            } else {
                holder.getDragHandle().setVisibility(View.GONE);
            }

            // The last row hides its divider. The check runs on every bind, so a row that stops
            // being last gets its divider back.
            if (position == getItemCount() - 1) {
                holder.getDivider().setVisibility(View.GONE);
            } else {
                holder.getDivider().setVisibility(View.VISIBLE);
            }

            // Entry animation needs animateEntries on, skipAnimation off and a row at or past
            // startPosition. The exit branch is checked only when the entry branch did not run.
            if (animateEntries && !skipAnimation && position >= startPosition) {
                View itemView = holder.itemView;
                animateEnter(position, itemView);
            } else if (animateExit && position >= startPosition) {
                View itemView = holder.itemView;
                animateExit(position, itemView);
            }
        }
    }

    public void bindItem(QueueViewHolder holder, int position, int payload) {
    }

    /**
     * The list is stored, not copied. Resetting lastAnimatedPosition lets every row of the new
     * list animate once more.
     */
    public final void setData(List<Track> tracks, boolean animate, int startPosition, int currentPosition) {
        this.tracks = tracks;
        this.animateEntries = animate;
        this.startPosition = startPosition;
        this.lastAnimatedPosition = -1;
        setCurrentPosition(currentPosition);
        notifyDataSetChanged();
    }

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return canDrag((QueueViewHolder) holder, position, x, y);
    }

    public boolean canDrag(QueueViewHolder holder, int position, int x, int y) {
        // Logged before the checks below, so it is printed even when drag is off.
        boolean result = StatusBarUtils.isPointInView(holder.getDragHandle(), x, y);
        Log.d("adapter", "drag:" + result);
        // A drag starts only when drag is enabled, the list has at least two rows, and the touch
        // point lies on the drag handle.
        return dragEnabled && getItemCount() > 1 && result;
    }

    @Override
    public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        return getDraggableItemInfo((QueueViewHolder) holder, position);
    }

    @Override
    public int onGetSwipeReactionType(RecyclerView.ViewHolder holder, int position, int x, int y) {
        return getDragFlags((QueueViewHolder) holder, position, x, y);
    }

    public int getDragFlags(QueueViewHolder holder, int position, int x, int y) {
        // The swipe reaction reuses the drag test: 2 when a drag could start at this point,
        // otherwise 0.
        return canDrag(holder, position, x, y) ? 2 : 0;
    }

    @Override
    public long getItemId(int position) {
        Track track = tracks != null ? tracks.get(position) : null;
        // A missing list or a null entry gives id 0.
        return track != null ? track.hashCode() : 0;
    }

    public com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange getDraggableItemInfo(QueueViewHolder holder, int position) {
        return null;
    }

    @Override
    public com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction onSwipeItem(RecyclerView.ViewHolder holder, int position, int result) {
        return createSwipeAction((QueueViewHolder) holder, position, result);
    }

    public com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction createSwipeAction(QueueViewHolder holder, int position, int result) {
        com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction action;
        // A result of 2 removes the row through SwipeLeftAction; any other result uses
        // SwipeDefaultAction.
        if (result == 2) {
            Log.d("adapter", "swiped left");
            action = new SwipeLeftAction(this, position);
        } else {
            action = new SwipeDefaultAction(this, position);
        }
        return action;
    }

    public final void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("adapter", "swap from:" + fromPosition + " to:" + toPosition);
        // Removing first and then inserting leaves the track at toPosition. Moving from 0 to 2 in
        // [A,B,C,D] gives [B,C,D], then [B,C,A,D].
        Track track = tracks != null ? tracks.remove(fromPosition) : null;
        if (track != null && tracks != null) {
            tracks.add(toPosition, track);
        }
    }

    @Override
    public boolean onCheckCanDrop(int toPosition, int dropPosition) {
        Log.d("adapter", "can drop:" + dragEnabled);
        // Drops are allowed wherever dragging is enabled; the target position is not checked.
        return dragEnabled;
    }

    public QueueViewHolder createItemViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_now_playing, viewGroup, false);
        QueueViewHolder holder = new QueueViewHolder(view);
        // The holder is stored as the tag so onClick and onLongClick can find it from the view
        // alone.
        view.setTag(holder);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return holder;
    }

    public void refreshItem(QueueViewHolder holder, int position) {
        notifyDataSetChanged();
    }

    public final void setSkipAnimation(boolean skip) {
        this.skipAnimation = skip;
    }

    @Override
    public void onItemDragStarted(int fromPosition) {
        // A full rebind at drag start lets the dragged row pick up the tint that bindItem gives to
        // rows whose drag flag is set.
        notifyDataSetChanged();
    }

    public final List<Track> getTracks() {
        return tracks;
    }

    public final List<Track> getPendingTracks() {
        return pendingTracks;
    }

    public final void setCurrentPosition(int i) {
        currentPosition = i;
        // Notifies itself, so setData ends up calling notifyDataSetChanged twice.
        notifyDataSetChanged();
    }

    public final boolean isDragEnabled() {
        return dragEnabled;
    }

    public final boolean isPending(int i) {
        // Needs setData to have supplied a list and i to be a valid index, or tracks.get throws.
        return pendingTracks.contains(tracks.get(i));
    }

    public final Track getHighlightedTrack() {
        return highlightedTrack;
    }

    public final void addPending(int i) {
        // Adding the same track twice stores two entries, and removePending takes out one at a
        // time. notifyItemChanged rebinds only this row, which updates its tint.
        pendingTracks.add(tracks.get(i));
        notifyItemChanged(i);
    }

    @Override
    public void onSwipeItemStarted(RecyclerView.ViewHolder holder, int i) {
        refreshItem((QueueViewHolder) holder, i);
    }

    public final OnItemRemovedListener getRemovedListener() {
        return removedListener;
    }

    public final void removePending(int i) {
        pendingTracks.remove(tracks.get(i));
        notifyItemChanged(i);
    }

    @Override
    public void onClick(View view) {
        Object tag = view != null ? view.getTag() : null;
        if ((tag instanceof QueueViewHolder)) {
            OnItemClickListener listener = itemClickListener;
            if (listener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION when the row is no longer
                // bound to a position; the listener gets that value unchanged.
                listener.onItemClick(view, ((QueueViewHolder) tag).getAdapterPosition());
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        Object tag = view != null ? view.getTag() : null;
        OnItemLongClickListener listener;
        boolean handled = false;

        if ((tag instanceof QueueViewHolder)) {
            listener = itemLongClickListener;
            if (listener != null) {
                // Returns false when there is no holder tag or no listener, so the long press is
                // not consumed.
                handled = listener.onItemLongClick(view, ((QueueViewHolder) tag).getAdapterPosition());
            }
        }
        return handled;
    }

    public interface OnItemRemovedListener {
        void onItemRemoved(int i);
    }

    /**
     * Removes the swiped row from the adapter's list and later tells the removed listener. The
     * adapter reference is dropped in onCleanUp, and the null checks make any call after that do
     * nothing.
     */
    private static final class SwipeLeftAction extends com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionRemoveItem {
        private QueueAdapter adapter;
        private final int position;

        public SwipeLeftAction(QueueAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
            if (adapter != null) {
                // The removed track is kept as highlightedTrack; if the list is null,
                // highlightedTrack becomes null.
                adapter.setHighlightedTrack(adapter.getTracks() != null ? adapter.getTracks().remove(position) : null);
                adapter.notifyItemRemoved(position);
            }
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if (adapter != null) {
                OnItemRemovedListener removedListener = adapter.getRemovedListener();
                if (removedListener != null) {
                    // Reports the position captured when the swipe was made, not one looked up
                    // again after the removal.
                    removedListener.onItemRemoved(position);
                }
            }
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }

    /**
     * Keeps the adapter and position only until onCleanUp; onPerformAction adds nothing to the
     * superclass behaviour.
     */
    private static final class SwipeDefaultAction extends com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault {
        private QueueAdapter adapter;
        private final int position;

        public SwipeDefaultAction(QueueAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        protected void onPerformAction() {
            super.onPerformAction();
        }

        @Override
        protected void onCleanUp() {
            super.onCleanUp();
            adapter = null;
        }
    }

    /**
     * Caches the row's views once, so binding does no findViewById lookups. The casts need the
     * layout's tv_position, tv_song_title and tv_song_artist to be TextViews and drag_handle to be
     * an ImageView.
     */
    public static final class QueueViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableSwipeableItemViewHolder {

        private final View rootView;
        private final View container;
        private final TextView positionView;
        private final TextView titleView;
        private final TextView artistView;
        private final ImageView dragHandle;
        private final View divider;

        public QueueViewHolder(View root) {
            super(root);
            rootView = root;
            View containerView = rootView.findViewById(R.id.container);
            this.container = containerView;
            View positionText = rootView.findViewById(R.id.tv_position);
            this.positionView = (TextView) positionText;
            View titleText = rootView.findViewById(R.id.tv_song_title);
            this.titleView = (TextView) titleText;
            View artistText = rootView.findViewById(R.id.tv_song_artist);
            this.artistView = (TextView) artistText;
            View handleView = rootView.findViewById(R.id.drag_handle);
            this.dragHandle = (ImageView) handleView;
            View dividerView = rootView.findViewById(R.id.v_list_divider);
            this.divider = dividerView;
        }

        public final View getContainer() {
            return this.container;
        }

        public final TextView getPositionView() {
            return this.positionView;
        }

        public final TextView getTitleView() {
            return this.titleView;
        }

        public final TextView getArtistView() {
            return this.artistView;
        }

        public final ImageView getDragHandle() {
            return this.dragHandle;
        }

        public final View getDivider() {
            return this.divider;
        }

        @Override
        public View getSwipeableContainerView() {
            // Returns the same container whose background bindItem tints.
            return container;
        }

    }
}
