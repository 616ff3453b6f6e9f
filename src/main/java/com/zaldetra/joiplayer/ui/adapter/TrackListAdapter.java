/*
 * Binds a list of Track objects to ListView rows that show title, artist and a rounded cover
 * loaded with Glide from the shared CoverPathCache. getView recycles rows through a
 * TrackViewHolder and shows or hides a drag handle according to handleVisible. It also tints rows
 * whose track is in selectedTracks and colors the text for night or day mode. Callers replace the
 * whole list with setTracks or delete single entries by index with removeTrack.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverKey;
import com.zaldetra.joiplayer.glide.CoverModel;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class TrackListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private CoverPathCache artworkProvider;
    private boolean nightMode;
    private int artSize;
    private boolean artEnabled;
    private long currentTrackId = -1;
    private int cornerRadius;
    private String cachePath;
    private boolean handleVisible;
    private List<Track> tracks = new ArrayList<Track>();
    /**
     * Membership is tested with List.contains, so a row is tinted when an element equal to its
     * track under equals is present.
     */
    private List<Track> selectedTracks = new ArrayList<Track>();

    public TrackListAdapter(Context context, boolean nightMode) {
        this.artEnabled = true;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.nightMode = nightMode;

        artSize = DisplayUtils.dpToPx(context, 48.0F);
        cachePath = MediaUtils.getCoversDirectory(context).getAbsolutePath();
        cornerRadius = DisplayUtils.dpToPx(context, 6.0F);
        artworkProvider = CoverPathCache.getInstance(context);
        Log.d("AlbumArtSize", artSize + " px");
    }

    public Track getTrack(int index) {
        return tracks.get(index);
    }

    public List<Track> getTracks() {
        return tracks;
    }

    /**
     * The list is kept by reference, so removeTrack also changes the caller's list.
     */
    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        notifyDataSetChanged();
    }

    public void setHandleVisible(boolean visible) {
        this.handleVisible = visible;
        notifyDataSetChanged();
    }

    /**
     * Unlike setTracks, this does not call notifyDataSetChanged, so the caller has to call it
     * before the removed row disappears from the screen. An out-of-range index throws, as
     * List.remove does.
     */
    public void removeTrack(int index) {
        tracks.remove(index);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return getTrack(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when tracks are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TrackViewHolder holder;
        if (convertView == null) {
            holder = new TrackViewHolder();
            convertView = inflater.inflate(R.layout.item_list, parent, false);
            holder.cover = (RoundedBadgeImageView) convertView.findViewById(R.id.iv_cover);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.lineTwo = (TextView) convertView.findViewById(R.id.tv_line_two);
            holder.lineThree = (TextView) convertView.findViewById(R.id.tv_line_three);
            holder.dragHandle = (ImageView) convertView.findViewById(R.id.drag_handle);
            holder.cover.setRoundingRadius(cornerRadius);
            convertView.setTag(holder);
        } else {
            holder = (TrackViewHolder) convertView.getTag();
        }

        // The handle's visibility is set on every bind because a recycled row keeps whatever
        // visibility it had before.
        if (handleVisible) {
            holder.dragHandle.setVisibility(View.VISIBLE);
        } else {
            holder.dragHandle.setVisibility(View.GONE);
        }

        // Track rows use only two text lines. The third is hidden once and stays hidden on
        // recycled views.
        if (holder.lineThree.getVisibility() == View.VISIBLE) {
            holder.lineThree.setVisibility(View.GONE);
        }

        Track track = tracks.get(position);
        if (selectedTracks.contains(track)) {
            // Selected rows get a translucent white tint at night and a translucent black tint by
            // day. Other rows have their background cleared, because the view may be recycled from
            // a selected row.
            convertView.setBackgroundColor(nightMode ? 0x24FFFFFF : 0x24000000);
        } else {
            convertView.setBackground(null);
        }
        holder.title.setText(track.title);
        holder.lineTwo.setText(track.artist);
        int textColor = nightMode ? context.getResources().getColor(R.color.list_textview_primary_night) : context.getResources().getColor(R.color.list_textview_primary);
        holder.title.setTextColor(textColor);
        holder.lineTwo.setTextColor(textColor);

        if (artEnabled) {
            // The signature built from the cover model becomes part of Glide's cache key. The
            // image is center-cropped, rounded with the same radius set on the view, decoded at
            // 100 by 100 pixels and cross-faded in.
            CoverModel art = artworkProvider.getCover(track.path);
            com.bumptech.glide.request.RequestOptions op = new com.bumptech.glide.request.RequestOptions().
                    signature(new CoverKey(art))
                    .placeholder(nightMode ? R.drawable.ic_album_white : R.drawable.ic_album_black)
                    .transforms(new com.bumptech.glide.load.Transformation[]{
                            new com.bumptech.glide.load.resource.bitmap.CenterCrop(),
                            new com.bumptech.glide.load.resource.bitmap.RoundedCorners(cornerRadius)
                    })
                    .override(100, 100)
                    .error(nightMode ? R.drawable.ic_album_white : R.drawable.ic_album_black);

            Glide.with(context).load(art).apply(op).transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade()).into(holder.cover);
        } else {
            // collapse the cover so the text takes its place
            holder.cover.getLayoutParams().width = 0;
            ((ViewGroup.MarginLayoutParams)holder.cover.getLayoutParams()).rightMargin = 0;
        }

        return convertView;
    }

    /**
     * Holds the child views looked up once at inflation, so that rebinding a recycled row skips
     * findViewById.
     */
    public static class TrackViewHolder {
        public RoundedBadgeImageView cover;
        public ImageView dragHandle;
        public TextView title;
        public TextView lineTwo;
        public TextView lineThree;
    }
}
