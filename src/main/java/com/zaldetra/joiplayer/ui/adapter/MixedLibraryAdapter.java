/*
 * Presents the three library sections (tracks, albums and artists) in one ListView, with each
 * section preceded by a header row showing its name and size. getItemViewType maps a flat position
 * onto six view types: three headers and three content kinds. getItem subtracts the rows that
 * precede a section to index into that section's list. getView inflates or recycles a row for each
 * type and loads cover art through Glide, using models from the shared CoverPathCache. Each setter
 * replaces one list wholesale and refreshes the list.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverKey;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.library.NameSortItem;
import com.zaldetra.joiplayer.library.NamedItem;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class MixedLibraryAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private CoverPathCache artworkProvider;
    private boolean nightMode;
    private final int artSize;
    private final int cornerRadius;
    private List<Track> tracks = new ArrayList<Track>();
    private List<NamedItem> albums = new ArrayList<NamedItem>();
    private List<NameSortItem> artists = new ArrayList<NameSortItem>();
    private final String songsLabel;
    private final int primaryTextColor;
    private final int secondaryTextColor;
    private final int primaryTextColorNight;
    private final int secondaryTextColorNight;
    /**
     * This is built once in the constructor as a round text drawable that uses the primary text
     * color and no border.
     */
    private com.amulyakhare.textdrawable.TextDrawable.IBuilder placeholderDrawable;
    private com.amulyakhare.textdrawable.util.ColorGenerator placeholderStyle;

    public MixedLibraryAdapter(Context context, boolean nightMode) {
        this.context = context;
        this.nightMode = nightMode;

        inflater = LayoutInflater.from(context);

        artworkProvider = CoverPathCache.getInstance(context);
        Resources resources = context.getResources();
        primaryTextColorNight = resources.getColor(R.color.list_textview_primary_night);
        primaryTextColor = resources.getColor(R.color.list_textview_primary);
        secondaryTextColorNight = resources.getColor(R.color.list_textview_secondary_night);
        secondaryTextColor = resources.getColor(R.color.list_textview_secondary);
        songsLabel = resources.getString(R.string._songs);
        artSize = DisplayUtils.dpToPx(context, 200.0F);
        cornerRadius = DisplayUtils.dpToPx(context, 6.0F);
        placeholderStyle = com.amulyakhare.textdrawable.util.ColorGenerator.MATERIAL;
        placeholderDrawable = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig()
                .textColor(primaryTextColor)
                .withBorder(0)
                .endConfig().round();
    }

    /**
     * There is one header per section. getCount, getItem and isEnabled all rely on this matching
     * the number of header rows that getItemViewType lays out.
     */
    private int headerRowCount() {
        return 3;
    }

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }
    public List<NamedItem> getAlbums() {
        return albums;
    }
    public void setAlbums(List<NamedItem> albums) {
        this.albums = albums;
        notifyDataSetChanged();
    }
    public void setArtists(List<NameSortItem> artists) {
        this.artists = artists;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Example: 2 tracks, 1 album and 2 artists give 2 + 1 + 2 + 3 = 8 rows. The track header
        // is at 0, tracks at 1-2, the album header at 3, the album at 4, the artist header at 5
        // and artists at 6-7.
        return tracks.size() + albums.size() + artists.size() + headerRowCount();
    }

    @Override
    public Object getItem(int position) {
        Log.d("query", "tracks:" + tracks.size() + " albums:" + albums.size() + " artists:" + artists.size() + "pos:" + position);
        switch (getItemViewType(position)) {
            case 3:
                // Tracks start right after the single track header, so position 1 maps to index 0.
                return tracks.get(position - 1);
            case 4:
                // Albums come after the tracks and two headers, and Math.min(2, 3) is 2. In the
                // 8-row example, position 4 gives 4 - 2 - 2 = 0, the first album.
                return albums.get(position - tracks.size() - Math.min(2, headerRowCount()));
            case 5:
                // Artists follow all three headers. In the example, position 6 gives 6 - 2 - 1 - 3
                // = 0.
                return artists.get(position - tracks.size() - albums.size() - headerRowCount());
            default:
                // Header positions carry no data item and return null.
                return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0; // track header
        }

        if (position > 0 && position <= tracks.size()) {
            return 3; // track
        }

        if (position == tracks.size() + 1) {
            return 1; // album header
        }

        if (position >= tracks.size() + 2 && position < tracks.size() + albums.size() + 2) {
            return 4; // album
        }

        if (position == tracks.size() + albums.size() + 2) {
            return 2; // artist header
        }

        else {
            return 5; // artist
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;
        HeaderViewHolder headerHolder;
        Object item;
        CoverModel cover;
        String header;
        boolean isSectionEmpty = false;

        if (type == 3 ) { // track
            Log.d("query", "track type, position: " + position);
            // Since ListView recycles views separately for each view type, a non-null convertView
            // here comes from a row of the same type and carries a ViewHolder tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_list_normal, parent, false);
                holder.cover = (RoundedBadgeImageView) convertView.findViewById(R.id.iv_cover);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.lineTwo = (TextView) convertView.findViewById(R.id.tv_line_two);
                holder.lineThree = (TextView) convertView.findViewById(R.id.tv_line_three);
                holder.cover.setRoundingRadius(cornerRadius);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            item = getItem(position);
            Track track = (Track) item;
            holder.title.setText(track.title);
            holder.lineTwo.setText(track.artist);
            holder.lineThree.setText(track.album);
            // The cover model comes from the shared cache, keyed by the track's file path. The
            // CoverKey signature puts that model into Glide's cache key, so different covers are
            // not served from one cached image.
            cover = artworkProvider.getCover(track.path);
            com.bumptech.glide.request.RequestOptions op = new com.bumptech.glide.request.RequestOptions().dontAnimate().
                    signature(new CoverKey(cover))
                    .placeholder(nightMode ? R.drawable.ic_album_white : R.drawable.ic_album_black)
                    .override(100, 100)
                    .error(nightMode ? R.drawable.ic_album_white : R.drawable.ic_album_black);
            // Both callbacks return false, which lets Glide go on with its default handling and
            // set the loaded image or the error drawable on the view.
            Glide.with(context).load(cover).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                @Override
                public boolean onResourceReady(Drawable resource, Object model, com.bumptech.glide.request.target.Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onLoadFailed(com.bumptech.glide.load.engine.GlideException e, Object model, com.bumptech.glide.request.target.Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }
            }).apply(op).into(holder.cover);
        } else if (type == 4) { // album
            Log.d("query", "album type, position: " + position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_album, parent, false);
                convertView = inflater.inflate(R.layout.item_list_normal, parent, false);
                holder.cover = (RoundedBadgeImageView) convertView.findViewById(R.id.iv_cover);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.lineTwo = (TextView) convertView.findViewById(R.id.tv_line_two);
                holder.lineThree = (TextView) convertView.findViewById(R.id.tv_line_three);
                holder.cover.setRoundingRadius(cornerRadius);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            item = getItem(position);
            NamedItem album = (NamedItem) item;
            holder.title.setText(album.name);
            holder.lineTwo.setText(album.sortKey);
            // songsLabel is a format string from resources, filled here with the album's count.
            holder.lineThree.setText(String.format(songsLabel, album.count));
            cover = artworkProvider.getCover(album.label);
            com.bumptech.glide.request.RequestOptions op = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(nightMode ? R.drawable.ic_album_white_24dp : R.drawable.ic_album_black_24dp)
                    .override(200, 200)
                    .error(nightMode ? R.drawable.ic_album_white_24dp : R.drawable.ic_album_black_24dp);
            Glide.with(context).load(cover).apply(op).into(holder.cover);
        } else if (type == 5) { // artist
            Log.d("query", "artist type, position: " + position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_artist, parent, false);
                convertView = inflater.inflate(R.layout.item_list_normal, parent, false);
                holder.cover = (RoundedBadgeImageView) convertView.findViewById(R.id.iv_cover);
                holder.title = (TextView) convertView.findViewById(R.id.tv_title);
                holder.lineTwo = (TextView) convertView.findViewById(R.id.tv_line_two);
                holder.lineThree = (TextView) convertView.findViewById(R.id.tv_line_three);
                holder.cover.setRoundingRadius(cornerRadius);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            item = getItem(position);
            NameSortItem artist = (NameSortItem) item;
            holder.title.setText(artist.name);
            // The artist row's third line shows artist.position through the same songs format
            // string.
            holder.lineThree.setText(String.format(songsLabel, artist.position));
            // Artist rows use only the title and third line. The second line is hidden on the
            // first bind, and recycled artist rows keep it hidden.
            if (holder.lineTwo.getVisibility() == View.VISIBLE) {
                holder.lineTwo.setVisibility(View.GONE);
            }
            cover = artworkProvider.getCover(artist.label);

            com.bumptech.glide.request.RequestOptions op = new com.bumptech.glide.request.RequestOptions()
                    .placeholder(nightMode ? R.drawable.ic_person_white_24dp : R.drawable.ic_person_black_24dp)
                    .override(200, 200)
                    .error(nightMode ? R.drawable.ic_person_white_24dp : R.drawable.ic_person_black_24dp);
            Glide.with(context).load(cover).apply(op).into(holder.cover);
        } else {
            // Each header reads as the localized section name followed by the section size in
            // parentheses, so an empty section shows a count of 0.
            if (type == 0) { // tracks header
                Log.d("query", "track header type, position: " + position);
                header = context.getResources().getString(R.string.tracks) + " (" + tracks.size() + ")";
                isSectionEmpty = tracks.size() == 0;
            } else if (type == 1){ //albums header
                Log.d("query", "album header type, position: " + position);
                header = context.getResources().getString(R.string.albums) + " (" + albums.size() + ")";
                isSectionEmpty = albums.size() == 0;
            } else { // artists header
                Log.d("query", "artist header type, position: " + position);
                header = context.getResources().getString(R.string.artists) + " (" + artists.size() + ")";
                isSectionEmpty = artists.size() == 0;
            }

            // empty sections get a blank row instead of a header
            if (convertView == null ||
                    ((HeaderViewHolder) convertView.getTag()).headerText == null ||
                    isSectionEmpty) {
                // A new view is inflated in three cases: nothing is recycled, the recycled header
                // came from the empty layout (its holder has no headerText), or the section is
                // empty. A populated section therefore reuses only a view built from item_header.
                headerHolder = new HeaderViewHolder();
                convertView = inflater.inflate(
                        isSectionEmpty ? R.layout.item_empty : R.layout.item_header,
                        parent, false);

                // The empty layout has no header text view, so headerText stays null. That null is
                // what the check above uses to recognize such a view later.
                if (!isSectionEmpty) {
                    headerHolder.headerText = (TextView) convertView.findViewById(R.id.tv_header);
                }
                convertView.setTag(headerHolder);
            } else {
                headerHolder = (HeaderViewHolder) convertView.getTag();
            }

            if (!isSectionEmpty) {
                headerHolder.headerText.setText(header);
            }
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // This must exceed every value getItemViewType returns (0 to 5), because ListView keeps
        // one recycle pool per type index.
        return 6;
    }

    @Override
    public boolean isEnabled(int position) {
        // The three header positions, computed as in getItemViewType, cannot be clicked; every
        // track, album and artist row can.
        return position != 0 && position != tracks.size() + 1 && position != tracks.size() + albums.size() + 2 ;
    }

    /**
     * Holds the cover and three text lines of a content row; all three content types use it.
     */
    static class ViewHolder {
        RoundedBadgeImageView cover;
        TextView title;
        TextView lineTwo;
        TextView lineThree;
    }

    /**
     * headerText is null for rows inflated from the empty layout.
     */
    static class HeaderViewHolder {
        TextView headerText;
    }
}
