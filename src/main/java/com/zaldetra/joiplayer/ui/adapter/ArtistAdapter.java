/*
 * Shows artists in a RecyclerView as list rows or grid cells, each with a name, a song-count line
 * and an image that Glide loads from an artist key. setArtists replaces the backing list,
 * buildViewHolder picks the layout from the view mode, and bindItem fills a holder, putting the
 * count on a different text line depending on the mode. A separate list tracks the selected
 * artists for a translucent highlight. The constructor decides once, from the cover-download
 * setting and the Wi-Fi state, whether Glide may look beyond its cache.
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
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.IndexLetters;
import com.zaldetra.joiplayer.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends BaseCoverAdapter implements FastScrollRecyclerView.SectionedAdapter {

    private Context context;
    private LayoutInflater inflater;
    private boolean nightMode;
    /**
     * When this is false, the Glide request is limited to Glide's cache. Only the constructor sets
     * it.
     */
    private boolean skipAnimation;

    /**
     * Starts empty, so getItemCount is 0 before setArtists is called.
     */
    private List<NameSortItem> artists = new ArrayList<>();
    private List<NameSortItem> selectedArtists = new ArrayList<>();

    private final String songsFormat;
    private final String unknownArtist;
    private final int primaryTextNight;
    private final int primaryText;
    private final int secondaryTextNight;
    private final int secondaryText;

    public ArtistAdapter(final Context context, final boolean nightMode) {
        // The placeholder icon is fixed from the initial night mode. setNightMode later affects
        // only the text and highlight colors.
        super(context, nightMode ? R.drawable.ic_person_white_24dp : R.drawable.ic_person_black_24dp);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.songsFormat = context.getResources().getString(R.string._songs);
        this.nightMode = nightMode;
        Resources res = context.getResources();
        this.unknownArtist = res.getString(R.string.unknown_artist);
        this.primaryTextNight = res.getColor(R.color.list_textview_primary_night);
        this.primaryText = res.getColor(R.color.list_textview_primary);
        this.secondaryTextNight = res.getColor(R.color.list_textview_secondary_night);
        this.secondaryText = res.getColor(R.color.list_textview_secondary);
        // Setting 0 and any unknown value leave skipAnimation false. Setting 1 sets it only if
        // Wi-Fi is connected at construction, and setting 2 always sets it. The Wi-Fi check is not
        // repeated later.
        int downloadSetting = AppSettings.getDownloadCover(context);
        switch (downloadSetting) {
            case 0:
                break;
            case 1:
                if (NetworkUtils.isWifiConnected(context)) {
                    skipAnimation = true;
                }
                break;
            case 2:
                skipAnimation = true;
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindItem((ArtistViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public void bindItem(ArtistViewHolder holder, int position) {
        NameSortItem info = artists.get(position);
        // Recycled rows must have their background cleared when unselected, or they keep another
        // artist's highlight. An alpha of 0x24 is about 14%.
        if (selectedArtists.contains(info)) {
            holder.itemView.setBackgroundColor(nightMode ? 0x24ffffff : 0x24000000);
        } else {
            holder.itemView.setBackground(null);
        }
        holder.name.setText(TextUtils.isEmpty(info.name) ? unknownArtist : info.name);
        // In mode 1 the count goes on the third line and the second line is hidden. In other modes
        // it goes on the second line and the third is hidden. Neither branch restores visibility,
        // so a hidden line stays hidden for the life of that holder.
        if (getViewMode() == 1) {
            if (holder.subtitle.getVisibility() == View.VISIBLE) {
                holder.subtitle.setVisibility(View.GONE);
            }
            // The song-count format is filled with the item's position field, so a value of 12
            // puts 12 into the format's text.
            holder.detail.setText(String.format(songsFormat, info.position));
        } else {
            if (holder.detail.getVisibility() == View.VISIBLE) {
                holder.detail.setVisibility(View.GONE);
            }
            holder.subtitle.setText(String.format(songsFormat, info.position));
        }

        holder.name.setTextColor(nightMode ? primaryTextNight : primaryText);
        holder.detail.setTextColor(nightMode ? secondaryTextNight : secondaryText);
        holder.subtitle.setTextColor(nightMode ? secondaryTextNight : secondaryText);
        Log.d("artists round", "radius:" + getCornerRadius());
        // onlyRetrieveFromCache is true unless skipAnimation is set. Under setting 0, or setting 1
        // without Wi-Fi, only cached images appear, and a cache miss shows the error placeholder.
        com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                .onlyRetrieveFromCache(!skipAnimation)
                .placeholder(getPlaceholder())
                .override(getCoverSize())
                .error(getPlaceholder());
        Glide.with(context)
                .asBitmap()
                .load("artist_" + info.name)
                .apply(options)
                .into(holder.cover);
    }

    /**
     * Adopts the caller's list object itself and rebinds all rows.
     */
    public void setArtists(List<NameSortItem> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        notifyDataSetChanged();
    }

    /**
     * Uses the same layout rule as the album list: mode 1 inflates item_list_normal, 2 or 3
     * inflate item_grid, and any other mode inflates item_list. The cover must be a
     * RoundedBadgeImageView for the cast.
     */
    public ArtistViewHolder buildViewHolder(ViewGroup parent, final int viewType) {
        ArtistViewHolder viewHolder;
        int viewMode = getViewMode();
        if (viewMode == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_list_normal, parent, false);
            viewHolder = new ArtistViewHolder(view);
        } else if (viewMode == 2 || viewMode == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_grid, parent, false);
            viewHolder = new ArtistViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_list, parent, false);
            viewHolder = new ArtistViewHolder(view);
        }
        ((RoundedBadgeImageView) viewHolder.cover).setRoundingRadius(getCornerRadius());
        return viewHolder;
    }

    @Override
    public String getSectionName(int position) {
        // Returns the fast-scroll popup letter that IndexLetters computes from the artist name.
        return IndexLetters.getIndexLetter(artists.get(position).name);
    }

    public NameSortItem getArtist(int position) {
        return artists.get(position);
    }

    /**
     * Adds the artist only if it is not yet selected, so this path adds no duplicates, then
     * rebinds all rows.
     */
    public void selectItem(int position) {
        if (!isSelected(position)) {
            selectedArtists.add(getArtist(position));
            notifyDataSetChanged();
        }
    }

    /**
     * Does nothing when the row is not selected. Otherwise it removes the first equal entry and
     * rebinds.
     */
    public void deselectItem(int position) {
        if (isSelected(position)) {
            selectedArtists.remove(getArtist(position));
            notifyDataSetChanged();
        }
    }

    /**
     * Artist images always request 300 px, replacing the per-mode sizes of the base class.
     */
    @Override
    int getCoverSize() {
        return 300;
    }

    public boolean isSelected(int position) {
        NameSortItem artist = getArtist(position);
        return selectedArtists.contains(artist);
    }

    public void clearSelection() {
        selectedArtists.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so changes the caller makes show up in the highlight on the next
     * bind.
     */
    public List<NameSortItem> getSelectedArtists() {
        return selectedArtists;
    }

    /**
     * Every layout chosen in buildViewHolder must define iv_cover, tv_title, tv_line_two and
     * tv_line_three, because the holder looks them up by id.
     */
    static class ArtistViewHolder extends RecyclerView.ViewHolder {

        ImageView cover;
        TextView name;
        TextView subtitle;
        TextView detail;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.iv_cover);
            name = (TextView) itemView.findViewById(R.id.tv_title);
            subtitle = (TextView) itemView.findViewById(R.id.tv_line_two);
            detail = (TextView) itemView.findViewById(R.id.tv_line_three);
        }
    }

}
