/*
 * Shows a list of tracks with title, artist, album and a cover image that Glide loads from a
 * CoverModel looked up by the track's path. Row layouts depend on the view mode given by the base
 * cover adapter, and that class's newViewHolder hook leads to createItemViewHolder. A separate
 * selected list tints its rows, and getSectionName gives the fast-scroll bubble the index letter
 * of each title. Only updateTracks, setNightMode, selection changes and removeItem notify the
 * RecyclerView; setTracks only swaps the list.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.ThemeHelper;
import com.zaldetra.joiplayer.glide.CoverKey;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.IndexLetters;

import java.util.ArrayList;
import java.util.List;

public class RecentlyAddedAdapter extends BaseCoverAdapter implements
        FastScrollRecyclerView.SectionedAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * Held by reference: removeItem removes from the list handed to setTracks or updateTracks.
     */
    private List<Track> tracks = new ArrayList<>();
    private boolean nightMode;
    private ThemeHelper themeHelper;
    /**
     * Compared with equals. selectTrack adds without checking, so selecting a track twice stores
     * two entries and one deselectTrack removes one of them.
     */
    private List<Track> selectedTracks = new ArrayList<>();
    private boolean coverEnabled = true;
    private long lastItemId = -1;

    public RecentlyAddedAdapter(Context context, boolean nightMode) {
        super(context, nightMode ? R.drawable.ic_album_white_24dp : R.drawable.ic_album_black_24dp);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.nightMode = nightMode;
        this.themeHelper = ThemeHelper.getInstance();
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((RecentlyAddedViewHolder) holder, position);
    }

    public void selectTrack(Track track) {
        selectedTracks.add(track);
        notifyDataSetChanged();
    }

    public void bindItem(RecentlyAddedViewHolder holder, int position) {
        Track item = tracks.get(position);
        if (selectedTracks.contains(item)) {
            // Selected rows get a translucent tint; other rows have their background cleared, so a
            // recycled view does not keep an old tint.
            holder.itemView.setBackgroundColor(nightMode ? 0x24FFFFFF : 0x24000000);
        } else {
            holder.itemView.setBackground(null);
        }

        holder.titleView.setText(item.title);
        holder.lineTwoView.setText(item.artist);
        holder.lineThreeView.setText(item.album);

        // The same primary colour goes to the title and the second line, while the third line
        // keeps its colour from the layout.
        int color = nightMode ? context.getResources().getColor(
                R.color.list_textview_primary_night) : context
                .getResources().getColor(R.color.list_textview_primary);
        holder.titleView.setTextColor(color);
        holder.lineTwoView.setTextColor(color);

        if (coverEnabled) {
            // The cover is looked up by the track's path.
            CoverModel model = getImageLoader().getCover(item.path);
            com.bumptech.glide.request.RequestListener<Drawable> listener = new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException exception, Object source, com.bumptech.glide
                        .request.target.Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object source, com.bumptech.glide.request
                        .target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    // Both callbacks return false, so Glide goes on to its normal handling and
                    // sets the placeholder or image on the target.
                    return false;
                }
            };
            // The CoverKey signature ties Glide's cache entry to this model. The placeholder
            // drawable is also used on error, and override fixes the decoded size to getCoverSize.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions().dontAnimate().signature(new CoverKey
                    (model)).error(getPlaceholder()).placeholder
                    (getPlaceholder()).override(getCoverSize());
            Glide.with(context).load(model).listener(listener).apply(options)
                    .into(holder.coverView);
        } else {
            // With covers off, the cover's width and right margin go to 0 so the text takes its
            // space.
            holder.coverView.getLayoutParams().width = 0;
            ((ViewGroup.MarginLayoutParams) holder
                    .coverView.getLayoutParams()).rightMargin = 0;
        }
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public void updateTracks(List<Track> data) {
        setTracks(data);
        notifyDataSetChanged();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        notifyDataSetChanged();
    }

    public boolean isSelected(Track track) {
        return selectedTracks.contains(track);
    }

    public RecentlyAddedViewHolder createItemViewHolder(ViewGroup viewGroup,
                                                        int viewType) {
        final RecentlyAddedViewHolder holder;
        int viewMode = getViewMode();
        // Mode 1 uses item_list_normal and modes 2 and 3 use item_grid; any other mode falls back
        // to item_list.
        if (viewMode == 1) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_list_normal, viewGroup, false);
            holder = new RecentlyAddedViewHolder(itemView);
        } else if (viewMode == 2 || viewMode == 3) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_grid, viewGroup, false);
            holder = new RecentlyAddedViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_list, viewGroup, false);
            holder = new RecentlyAddedViewHolder(itemView);
        }
        ((RoundedBadgeImageView) holder.coverView).setRoundingRadius
                (getCornerRadius());
        // The cast before this line needs iv_cover in every layout above to be a
        // RoundedBadgeImageView, or creating the holder throws.
        return holder;
    }

    public void deselectTrack(Track track) {
        if (isSelected(track)) {
            selectedTracks.remove(track);
        }
        // Notifies even when the track was not selected.
        notifyDataSetChanged();
    }

    @Override
    public String getSectionName(int position) {
        // The section letter comes from the title alone, so it matches the row order only if the
        // list is sorted by title.
        String letter = IndexLetters.getIndexLetter(tracks.get(position).title);
        return letter;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup viewGroup, int i) {
        return createItemViewHolder(viewGroup, i);
    }

    public Track getItem(int position) {
        return tracks.get(position);
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
    }

    public void removeItem(int index) {
        // Indices outside the list are ignored, with no change and no notification.
        if (index < 0 || index >= tracks.size()) {
            return;
        }
        tracks.remove(index);
        notifyItemRemoved(index);
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void clearSelected() {
        selectedTracks.clear();
        notifyDataSetChanged();
    }

    public List<Track> getSelectedTracks() {
        return selectedTracks;
    }

    /**
     * Holds public view references that bindItem reads directly. drag_handle is looked up but not
     * used by this adapter.
     */
    public static class RecentlyAddedViewHolder extends
            RecyclerView.ViewHolder {

        public ImageView coverView;
        public TextView titleView;
        public TextView lineTwoView;
        public TextView lineThreeView;
        public ImageView dragHandle;

        RecentlyAddedViewHolder(View view) {
            super(view);
            coverView = (ImageView) view.findViewById(R.id.iv_cover);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            lineTwoView = (TextView) view.findViewById(R.id.tv_line_two);
            lineThreeView = (TextView) view.findViewById(R.id
                    .tv_line_three);
            dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
        }
    }
}
