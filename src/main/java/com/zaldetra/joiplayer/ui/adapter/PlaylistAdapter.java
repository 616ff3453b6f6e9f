/*
 * Lists playlists in a RecyclerView behind a fixed first row used to start a new playlist, so
 * adapter positions run one ahead of indexes in the playlist list. getItemCount adds one for that
 * row, getItem subtracts one, and addPlaylist and removePlaylist add one when notifying. bindItem
 * draws the first row with add and cancel icons and a label, and every other row with name, song
 * count and a selection highlight. Selection is kept as playlist objects compared with equals, and
 * night mode switches the cached colors, highlight and header icon tint.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.library.Playlist;
import com.zaldetra.joiplayer.util.IndexLetters;

import java.util.ArrayList;
import java.util.List;

public class PlaylistAdapter extends BaseCoverAdapter implements FastScrollRecyclerView.SectionedAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Backing list; the playlist at index i shows at adapter position i + 1.
     */
    private List<Playlist> playlists = new ArrayList<>();
    private List<Playlist> selectedPlaylists = new ArrayList<>();
    /**
     * Format string expected to take the song count as its one argument.
     */
    private final String songCountFormat;
    private boolean nightMode;

    private final int headerHeight;
    private final int itemHeight;

    private final int primaryTextColorNight;
    private final int primaryTextColor;
    private final int secondaryTextColorNight;
    private final int secondaryTextColor;

    public PlaylistAdapter(Context context, boolean nightMode) {
        super(context, nightMode ? R.drawable.ic_queue_music_white_24dp : R.drawable.ic_queue_music_black_24dp);
        this.context = context;
        inflater = LayoutInflater.from(context);
        songCountFormat = context.getResources().getString(R.string._songs);
        this.nightMode = nightMode;
        final Resources resources = context.getResources();
        headerHeight = resources.getDimensionPixelSize(R.dimen.playlist_header);
        itemHeight = resources.getDimensionPixelSize(R.dimen.playlist_item);
        primaryTextColorNight = resources.getColor(R.color.list_textview_primary_night);
        primaryTextColor = resources.getColor(R.color.list_textview_primary);
        secondaryTextColorNight = resources.getColor(R.color.list_textview_secondary_night);
        secondaryTextColor = resources.getColor(R.color.list_textview_secondary);
    }

    @Override
    public RecyclerView.ViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PlaylistViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The extra one is the new-playlist row, so an empty list still shows one row.
        return playlists.size() + 1;
    }

    /**
     * The new playlist goes to the head of the list, which is adapter position 1, just below the
     * new-playlist row; with three playlists the count goes from 4 to 5 and only the inserted row
     * is animated in.
     */
    public void addPlaylist(Playlist playlist) {
        playlists.add(0, playlist);
        notifyItemInserted(1);
    }

    public void bindItem(PlaylistViewHolder holder, int position) {
        // Position 0 is the "new playlist" row
        if (position == 0) {
            // The add and cancel icons are built on every bind of this row, tinted white or black
            // by night mode.
            final AppResourcesLoader appResourcesLoader = AppResourcesLoader.getInstance();
            final int iconColor = nightMode ? Color.WHITE : Color.BLACK;
            holder.iconView.setImageDrawable(appResourcesLoader.createDrawable(context, R.drawable.ic_action_add, iconColor, true));
            // Both branches set background and visibilities because one holder type serves both
            // kinds of row; a recycled playlist row reused here would otherwise keep its
            // highlight, title and count.
            holder.itemView.setBackground(null);
            holder.titleView.setVisibility(View.INVISIBLE);
            holder.songCountView.setVisibility(View.INVISIBLE);
            holder.newPlaylistLabel.setVisibility(View.VISIBLE);
            holder.newPlaylistButton.setImageDrawable(appResourcesLoader.createDrawable(context, R.drawable.ic_action_cancel, iconColor, true));
        } else {
            Playlist playlist = getItem(position);
            if (selectedPlaylists.contains(playlist)) {
                holder.itemView.setBackgroundColor(nightMode ? 0x24FFFFFF : 0x24000000);
            } else {
                holder.itemView.setBackground(null);
            }
            holder.titleView.setVisibility(View.VISIBLE);
            holder.songCountView.setVisibility(View.VISIBLE);
            holder.newPlaylistLabel.setVisibility(View.INVISIBLE);
            holder.titleView.setText(playlist.name);
            // A playlist whose tracks list is null counts as 0 songs.
            holder.songCountView.setText(
                    String.format(songCountFormat,
                            playlist.tracks == null
                                    ? 0
                                    : playlist.tracks.size()
                    )
            );
            holder.iconView.setImageDrawable(getPlaceholder());
        }
        // Applied to both kinds of row, so colors follow nightMode even while the title and count
        // are hidden.
        holder.titleView.setTextColor(nightMode ? primaryTextColorNight : primaryTextColor);
        holder.songCountView.setTextColor(nightMode ? secondaryTextColorNight : secondaryTextColor);
    }

    /**
     * A null list is ignored and the previous one kept.
     */
    public void setPlaylists(List<Playlist> playlists) {
        if (playlists == null) return;
        this.playlists = playlists;
        notifyDataSetChanged();
    }

    public void removePlaylist(Playlist playlist) {
        // Linear search by equals; only the first match is removed, and a playlist not in the list
        // changes nothing. index + 1 is notified to skip the new-playlist row, so index 0 removes
        // adapter row 1.
        int index = -1;
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).equals(playlist)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            playlists.remove(index);
            notifyItemRemoved(index + 1);
        }
    }

    public void updatePlaylists(List<Playlist> playlists) {
        // setPlaylists already notifies for a non-null list, so this notifies again; with null the
        // old list stays and this is the only notify.
        setPlaylists(playlists);
        notifyDataSetChanged();
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        notifyDataSetChanged();
    }

    public PlaylistViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // All rows, the new-playlist row included, share one layout and holder; bind toggles which
        // parts show.
        return new PlaylistViewHolder(inflater.inflate(R.layout.item_playlist, parent, false));
    }

    /**
     * Select a playlist
     *
     * @param playlist The playlist to select
     */
    public void selectPlaylist(Playlist playlist) {
        // A playlist is selected only if it is in the list and not yet selected, so the selection
        // holds no duplicates.
        if (playlists.contains(playlist) && !isSelected(playlist)) {
            selectedPlaylists.add(playlist);
            notifyDataSetChanged();
        }
    }

    /**
     * Deselect a playlist
     *
     * @param playlist The playlist to deselect
     */
    public void deselectPlaylist(Playlist playlist) {
        if (selectedPlaylists.contains(playlist)) {
            selectedPlaylists.remove(playlist);
            notifyDataSetChanged();
        }
    }

    @Override
    public String getSectionName(int position) {
        // The new-playlist row has no name, so it gets a fixed section label.
        if (position == 0) {
            return "+";
        } else {
            // getItem subtracts one, so position 1 reads the first playlist.
            return IndexLetters.getIndexLetter(getItem(position).name);
        }
    }

    /**
     * @param playlist The playlist
     * @return True if the playlist is selected
     */
    public boolean isSelected(Playlist playlist) {
        return selectedPlaylists.contains(playlist);
    }

    public Playlist getItem(int position) {
        // Valid only for positions 1 to getItemCount() - 1; position 0 maps to index -1 and
        // throws.
        return playlists.get(position - 1);
    }

    public List<Playlist> getPlaylists() {
        return playlists;
    }

    public List<Playlist> getSelectedPlaylists() {
        // Returns the live list; changes made through it show at the next bind.
        return selectedPlaylists;
    }

    public void clearSelection() {
        selectedPlaylists.clear();
        notifyDataSetChanged();
    }

    /**
     * The new-playlist views are public, unlike title and count; bind never touches
     * newPlaylistNameEdit.
     */
    public static class PlaylistViewHolder extends RecyclerView.ViewHolder {

        public ImageView iconView;
        TextView titleView;
        TextView songCountView;

        public TextView newPlaylistLabel;
        public EditText newPlaylistNameEdit;
        public ImageButton newPlaylistButton;

        public PlaylistViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.iv_playlist_icon);
            titleView = (TextView) view.findViewById(R.id.tv_playlist_name);
            songCountView = (TextView) view.findViewById(R.id.tv_playlist_songs_total);
            newPlaylistLabel = (TextView) view.findViewById(R.id.tv_new_playlist);
            newPlaylistNameEdit = (EditText) view.findViewById(R.id.et_new_playlist);
            newPlaylistButton = (ImageButton) view.findViewById(R.id.btn_new_playlist);
        }
    }

}
