/*
 * Shows candidate album-art images in a RecyclerView, each cell with a rounded cover, a centered
 * title and a centered size line. setAlbums supplies the AlbumArtItem list, and bindItem sets the
 * item's bitmap directly on the cover, with the pixel size and a checkmark badge chosen by the
 * item's badge type. Holders are styled once in buildViewHolder, so binding only sets per-item
 * content.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.ui.widget.RoundedBadgeImageView;

import java.util.List;

public final class AlbumArtAdapter extends BaseCoverAdapter {

    private final Context context;
    private final boolean nightMode;
    /**
     * Color of the checkmark badge drawn on items whose badge type is 0 or 2.
     */
    private final int badgeColor;
    private List<AlbumArtItem> albums;

    /**
     * Only swaps the list and does not notify, so the caller must refresh the adapter afterwards
     * for the change to show.
     */
    public final void setAlbums(List<AlbumArtItem> albums) {
        this.albums = albums;
    }

    public AlbumArtAdapter(Context context, boolean nightMode, int badgeColor) {
        // The placeholder is always the white album icon, whatever the night mode.
        super(context, R.drawable.ic_album_white);
        this.context = context;
        this.nightMode = nightMode;
        this.badgeColor = badgeColor;
    }

    public AlbumArtViewHolder buildViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's.
        View root = LayoutInflater.from(context).inflate(R.layout.item_albumart, parent, false);
        AlbumArtViewHolder viewHolder = new AlbumArtViewHolder(root);
        RoundedBadgeImageView iv = viewHolder.getCover();
        // Styling is applied once per holder: the corner radius, white badge text, and text colors
        // taken from the night mode fixed at construction.
        iv.setRoundingRadius(getCornerRadius());
        iv.setBadgeTextColor(Color.WHITE);
        TextView tv = viewHolder.getTitle();
        tv.setTextColor(context.getResources().getColor(
                nightMode ? R.color.list_textview_primary_night : R.color.list_textview_primary));
        tv.setGravity(Gravity.CENTER);
        // A MATCH_PARENT width lets CENTER gravity center the text across the whole cell instead
        // of inside a wrap-content box.
        tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        tv = viewHolder.getSubtitle();
        tv.setTextColor(context.getResources().getColor(
                nightMode ? R.color.list_textview_secondary_night : R.color.list_textview_secondary));
        // The subtitle is forced visible because it carries the image size line.
        tv.setVisibility(View.VISIBLE);
        tv.setGravity(Gravity.CENTER);
        tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        return viewHolder;
    }

    @Override
    public int getItemCount() {
        // A list that was never set counts as empty.
        return albums != null ? albums.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((AlbumArtViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    public void bindItem(AlbumArtViewHolder holder, int position) {
        // With no list or a null entry, the holder is left untouched and keeps whatever it showed
        // last.
        AlbumArtItem item = albums != null? albums.get(position) : null;
        if (item != null && holder != null) {
            holder.getCover().setImageBitmap(item.getBitmap());
            holder.getTitle().setText(item.getTitle());
            // The first item never shows a size. Later items show their stored width and height,
            // e.g. (600x600), but only when a bitmap is present, and a blank line otherwise.
            if (position == 0) {
                holder.getSubtitle().setText("");
            } else {
                if (item.getBitmap() != null) {
                    holder.getSubtitle().setText("(" + item.getWidth() + "x" + item.getHeight() + ")");
                } else {
                    holder.getSubtitle().setText("");
                }
            }
            // Badge types 0 and 2 get a checkmark. Any other type clears the badge explicitly,
            // because a recycled cover would otherwise keep the previous item's mark.
            if (item.getBadgeType() == 0 || item.getBadgeType() == 2) {
                holder.getCover().setBadge("✔", badgeColor);
            } else {
                holder.getCover().setBadge(null, 0);
            }
        }
    }

    /**
     * Immutable record of one candidate image: the bitmap, its width and height, a title, a url
     * and a badge type.
     */
    public static final class AlbumArtItem {

        public static final AlbumArtItemCompanion Companion = new AlbumArtItemCompanion();

        private final Bitmap bitmap;

        private final int width;

        private final int height;

        private final String title;

        private final String url;

        private final int badgeType;

        public AlbumArtItem(Bitmap bitmap, int width, int height, String title, String url, int badgeType) {
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
            this.title = title;
            this.url = url;
            this.badgeType = badgeType;
        }

        public final Bitmap getBitmap() {
            return this.bitmap;
        }

        public final int getWidth() {
            return this.width;
        }

        public final int getHeight() {
            return this.height;
        }

        public final String getTitle() {
            return this.title;
        }

        public final int getBadgeType() {
            return this.badgeType;
        }

        public static final class AlbumArtItemCompanion {
            private AlbumArtItemCompanion() {
            }
        }
    }

    /**
     * Finds the cover, title and summary views by id in item_albumart. The cover must be a
     * RoundedBadgeImageView for the cast.
     */
    public static final class AlbumArtViewHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final TextView subtitle;
        private RoundedBadgeImageView cover;
        public AlbumArtViewHolder(View root) {
            super(root);
            View view = root.findViewById(R.id.iv_cover);
            this.cover = (RoundedBadgeImageView)view;
            view = root.findViewById(R.id.tv_title);
            this.title = (TextView)view;
            view = root.findViewById(R.id.tv_summary);
            this.subtitle = (TextView)view;
        }

        public final TextView getTitle() {
            return this.title;
        }

        public final TextView getSubtitle() {
            return this.subtitle;
        }

        public final RoundedBadgeImageView getCover() {
            return cover;
        }
    }
}
