/*
 * Shows a list of tracks in a RecyclerView, each row with a numbered badge over a cover image, the
 * title, the artist and a formatted hit count. The constructor reads colors and the count format
 * from resources once, and setTracks swaps the list and redraws. inflateViewHolder picks a row
 * layout from the inherited view mode, bindItem fills one holder from the track at that position,
 * and getSectionName feeds the fast-scroll bubble with an index letter from the title. Night mode
 * is fixed at construction and only switches which of the cached colors each bind applies.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.IndexLetters;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter2 extends BaseCoverAdapter implements FastScrollRecyclerView.SectionedAdapter {

    private Context context;
    /**
     * Backing list; adapter positions map one to one onto it, so getItemCount, getItem and
     * getSectionName all index it directly and throw on an out-of-range position.
     */
    private List<Track> tracks = new ArrayList<>();
    private boolean nightMode;
    private com.amulyakhare.textdrawable.TextDrawable badgeDrawables[] = new com.amulyakhare.textdrawable.TextDrawable[10];
    private com.amulyakhare.textdrawable.TextDrawable.IBuilder drawableBuilder;
    private com.amulyakhare.textdrawable.util.ColorGenerator colorGenerator;

    private final int primaryTextColorNight;
    private final int primaryTextColor;
    private final int secondaryTextColorNight;
    private final int secondaryTextColor;
    private String trackCountFormat;

    /**
     * Picks the white or black album icon for the base class by night mode, then caches all four
     * text colors so bindItem never reads resources. trackCountFormat is a format string expected
     * to take the hit count as its one argument.
     */
    public AlbumAdapter2(Context context, boolean nightMode) {
        super(context, nightMode
                ? R.drawable.ic_album_white_24dp
                : R.drawable.ic_album_black_24dp);
        this.context = context;
        this.nightMode = nightMode;
        final Resources resources = context.getResources();
        primaryTextColorNight = resources.getColor(R.color.list_textview_primary_night);
        primaryTextColor = resources.getColor(R.color.list_textview_primary);
        secondaryTextColorNight = resources.getColor(R.color.list_textview_secondary_night);
        secondaryTextColor = resources.getColor(R.color.list_textview_secondary);
        trackCountFormat = resources.getString(R.string._times);
        drawableBuilder = com.amulyakhare.textdrawable.TextDrawable.builder()
                .beginConfig()
                .textColor(primaryTextColor)
                .withBorder(0)
                .endConfig()
                .roundRect(getCornerRadius());
        colorGenerator = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TrackViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Holders are recycled, so every view here is set on each call and a reused holder shows only
     * this track's values.
     */
    public void bindItem(TrackViewHolder holder, int position) {
        Track track = getItem(position);
        // The first ten badges get generated colors, the rest a fixed grey
        int mColor = (position < 10) ? colorGenerator.getColor(position) : -7297874;
        // The badge shows the one-based position: position 0 reads 1, while position 12 reads 13
        // and, being past the first ten, takes the fixed color.
        holder.coverView.setBadge(String.valueOf(position + 1), mColor);

        // Each bind starts a cover load for this track's path into the holder's cover view. It
        // uses the shared placeholder and cover size.
        CoverModel coverModel = getImageLoader().getCover(track.path);

        // The placeholder doubles as the error image, so a failed load looks the same as one still
        // pending; override sizes the request to the inherited cover size.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .placeholder(getPlaceholder())
                .override(getCoverSize())
                .error(getPlaceholder());

        Glide.with(context)
                .load(coverModel)
                .apply(options)
                .into(holder.coverView);

        holder.titleView.setText(track.title);
        holder.subtitleView.setText(track.artist);
        // Visibility changes only when needed; the text below is set on every bind either way.
        if (holder.detailView.getVisibility() != View.VISIBLE) {
            holder.detailView.setVisibility(View.VISIBLE);
        }
        holder.detailView.setText(String.format(trackCountFormat, track.hits));

        holder.titleView.setTextColor(nightMode ? primaryTextColorNight : primaryTextColor);
        holder.subtitleView.setTextColor(nightMode ? secondaryTextColorNight : secondaryTextColor);
        holder.detailView.setTextColor(nightMode ? primaryTextColorNight : secondaryTextColor);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it show here but need
     * another notify to redraw.
     */
    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    /**
     * Every view type gets the same holder class; only the layout differs by mode, and any mode
     * other than 1, 2 or 3 falls back to the plain list layout. viewType is not consulted.
     */
    public TrackViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        int mode = getViewMode();
        TrackViewHolder vh;
        // View mode 1 uses the detailed list layout, 2 and 3 the grid layout
        if (mode == 1) {
            vh = new TrackViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list_normal, parent, false)
            );
        } else if (mode == 2 || mode == 3) {
            vh = new TrackViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_grid, parent, false)
            );
        } else {
            vh = new TrackViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list, parent, false)
            );
        }
        // Rounding is applied once per holder at inflation, not per bind, so it uses whatever
        // corner radius the base reports at that moment.
        vh.coverView.setRoundingRadius(getCornerRadius());
        return vh;
    }

    @Override
    public String getSectionName(int position) {
        // Gives the letter the fast scroller shows while dragging at this position.
        return IndexLetters.getIndexLetter(tracks.get(position).title);
    }

    public Track getItem(int position) {
        return tracks.get(position);
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * Looks up the four views once so binds avoid repeated findViewById; the casts assume each
     * layout chosen in inflateViewHolder holds these ids with these types.
     */
    static class TrackViewHolder extends RecyclerView.ViewHolder {

        RoundedBadgeImageView coverView;
        TextView titleView;
        TextView subtitleView;
        TextView detailView;

        public TrackViewHolder(View view) {
            super(view);
            coverView = (RoundedBadgeImageView) view.findViewById(R.id.iv_cover);
            titleView = (TextView) view.findViewById(R.id.tv_title);
            subtitleView = (TextView) view.findViewById(R.id.tv_line_two);
            detailView = (TextView) view.findViewById(R.id.tv_line_three);
        }
    }
}
