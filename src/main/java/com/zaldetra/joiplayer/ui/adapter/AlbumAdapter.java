/*
 * Shows albums in a RecyclerView as list rows or grid cells, each with a title, an artist line, a
 * song count and a cover loaded through Glide. setAlbums replaces the backing list,
 * buildViewHolder picks a layout from the current view mode, and bindItem fills each holder from a
 * NamedItem. A second list holds the selected albums. selectItem, deselectItem and clearSelection
 * edit that list and rebind every row so the translucent highlight follows. getSectionName gives
 * the fast-scroll index letter for the album name.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.IndexLetters;

import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends BaseCoverAdapter implements FastScrollRecyclerView.SectionedAdapter {
    private Context context;
    private LayoutInflater inflater;
    private boolean nightMode;

    /**
     * Starts empty, so getItemCount is 0 before setAlbums is called. setAlbums keeps the caller's
     * list object itself.
     */
    private List<NamedItem> albums = new ArrayList<>();
    /**
     * Membership is tested with List.contains, so an album counts as selected when it equals an
     * entry under NamedItem's equals.
     */
    private List<NamedItem> selectedAlbums = new ArrayList<>();

    private final String songsFormat;
    private final String unknownArtist;
    private final String unknownAlbum;
    private int primaryTextNight;
    private int primaryText;
    private int secondaryTextNight;
    private int secondaryText;
    private int coverSize;

    public AlbumAdapter(Context context, boolean nightMode) {
        // The placeholder icon is fixed here from the initial night mode. setNightMode later
        // changes the text and highlight colors, but not this drawable.
        super(context, nightMode ? R.drawable.ic_album_white_24dp : R.drawable.ic_album_black_24dp);
        this.context = context;
        this.nightMode = nightMode;
        this.songsFormat = context.getResources().getString(R.string._songs);
        this.unknownAlbum = context.getResources().getString(R.string.unknown_album);
        this.unknownArtist = context.getResources().getString(R.string.unknown_artist);
        // 72 dp converted to pixels for the device density, e.g. 144 px at density 2.0, and logged
        // under the AlbumArtSize tag.
        this.coverSize = DisplayUtils.dpToPx(context, 72.0F);
        Log.d("AlbumArtSize", coverSize + " px");
        this.inflater = LayoutInflater.from(context);
        Resources resources = context.getResources();
        // The day and night colors are both resolved once, so bindItem can switch on nightMode
        // without reading resources again.
        this.primaryTextNight = resources.getColor(R.color.list_textview_primary_night);
        this.primaryText = resources.getColor(R.color.list_textview_primary);
        this.secondaryTextNight = resources.getColor(R.color.list_textview_secondary_night);
        this.secondaryText = resources.getColor(R.color.list_textview_secondary);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((AlbumViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public void bindItem(AlbumViewHolder holder, int position) {
        NamedItem info = albums.get(position);
        // Rows are recycled, so the background must be cleared when an album is not selected, or a
        // reused view would keep another album's highlight. An alpha of 0x24 is about 14% white or
        // black.
        if (selectedAlbums.contains(info)) {
            holder.itemView.setBackgroundColor(nightMode ? 0x24ffffff : 0x24000000);
        } else {
            holder.itemView.setBackground(null);
        }
        // Makes the count line visible whatever state a reused holder arrives in.
        if (holder.songCount.getVisibility() != View.VISIBLE) {
            holder.songCount.setVisibility(View.VISIBLE);
        }
        holder.title.setText(TextUtils.isEmpty(info.name) ? unknownAlbum : info.name);
        // The second line shows the item's sortKey field, or the unknown-artist string when that
        // field is null or empty.
        holder.artist.setText(TextUtils.isEmpty(info.sortKey) ? unknownArtist : info.sortKey);
        // songsFormat is a format string that takes the count, so a count of 12 fills its
        // placeholder with 12.
        holder.songCount.setText(String.format(songsFormat, info.count));
        holder.title.setTextColor(nightMode ? primaryTextNight : primaryText);
        holder.artist.setTextColor(nightMode ? secondaryTextNight : secondaryText);
        holder.songCount.setTextColor(nightMode ? secondaryTextNight : secondaryText);
        Log.d("albums round", "radius:" + getCornerRadius());
        // The cover model comes from the shared CoverPathCache, keyed by the item's label, and
        // Glide decodes it as a bitmap.
        CoverModel model = getImageLoader().getCover(info.label);
        // The placeholder shows while loading and on error. override sizes the decode to
        // getCoverSize, e.g. 200 px in view mode 2.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .placeholder(getPlaceholder())
                .override(getCoverSize())
                .error(getPlaceholder());

        Glide.with(context)
                .asBitmap()
                .load(model)
                .apply(options)
                .into(holder.cover);
    }

    /**
     * A null list is ignored and the current albums stay. Any other list is adopted as is, and all
     * rows rebind.
     */
    public void setAlbums(List<NamedItem> albums) {
        if (albums == null) {
            return;
        }
        this.albums = albums;
        notifyDataSetChanged();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        notifyDataSetChanged();
    }

    /**
     * The layout depends on the mode at creation time: 1 inflates item_list_normal, 2 and 3
     * inflate item_grid, and any other mode inflates item_list. The cover view in that layout must
     * be a RoundedBadgeImageView, or the cast fails.
     */
    public AlbumViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        AlbumViewHolder viewHolder;
        int viewMode = getViewMode();
        if (viewMode == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_list_normal, parent, false);
            viewHolder = new AlbumViewHolder(view);
        } else if (viewMode == 2 || viewMode == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_grid, parent, false);
            viewHolder = new AlbumViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_list, parent, false);
            viewHolder = new AlbumViewHolder(view);
        }
        ((RoundedBadgeImageView) viewHolder.cover).setRoundingRadius(getCornerRadius());
        return viewHolder;
    }

    @Override
    public String getSectionName(int position) {
        // Returns the fast-scroll popup letter that IndexLetters computes from the album name at
        // this position.
        return IndexLetters.getIndexLetter(albums.get(position).name);
    }

    public NamedItem getAlbum(int position) {
        return albums.get(position);
    }

    /**
     * Adds the album only when it is not already selected, so this path never adds a duplicate. It
     * then rebinds all rows to show the highlight.
     */
    public void selectItem(int position) {
        if (!isSelected(position)) {
            selectedAlbums.add(getAlbum(position));
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when the row is not selected. Otherwise it removes the first equal entry and
     * rebinds.
     */
    public void deselectItem(int position) {
        if (isSelected(position)) {
            selectedAlbums.remove(getAlbum(position));
            notifyDataSetChanged();
        }
    }

    public boolean isSelected(int position) {
        NamedItem album = getAlbum(position);
        return selectedAlbums.contains(album);
    }

    public void clearSelection() {
        selectedAlbums.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so any change the caller makes also changes which rows bindItem
     * highlights.
     */
    public List<NamedItem> getSelectedAlbums() {
        return selectedAlbums;
    }

    /**
     * Each layout chosen in buildViewHolder must define tv_title, tv_line_two, tv_line_three and
     * iv_cover, because the holder looks them up by id.
     */
    static class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView artist;
        ImageView cover;
        TextView songCount;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_title);
            artist = (TextView) itemView.findViewById(R.id.tv_line_two);
            songCount = (TextView) itemView.findViewById(R.id.tv_line_three);
            cover = (ImageView) itemView.findViewById(R.id.iv_cover);
        }
    }
}
