/*
 * Lists folder entries in a RecyclerView with name, path, a number and a folder icon, and keeps a
 * separate list of selected entries that bind highlights. Selection is tracked by the entries
 * themselves, compared with equals, rather than by position, and each select, deselect or clear
 * redraws the whole list. setItems replaces the shown list without touching the selection, so
 * selected entries equal to ones in the new list stay highlighted. The row layout comes from the
 * inherited view mode, and getSectionName gives the fast scroller an index letter from each name.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.PathEntry;
import com.zaldetra.joiplayer.util.IndexLetters;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends BaseCoverAdapter implements FastScrollRecyclerView.SectionedAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<PathEntry> items = new ArrayList<>();
    /**
     * Entries currently selected; selectItem keeps it free of duplicates, and it may still hold
     * entries absent from items after setItems.
     */
    private List<PathEntry> selectedItems = new ArrayList<>();
    private boolean nightMode;

    private final int primaryTextColorNight;
    private final int primaryTextColor;
    private final int secondaryTextColorNight;
    private final int secondaryTextColor;

    public FolderAdapter(Context context, boolean nightMode) {
        super(context, nightMode
                ? R.drawable.ic_folder_white_24dp
                : R.drawable.ic_folder_black_24dp);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.nightMode = nightMode;
        final Resources resources = context.getResources();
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
        bindItem((FolderViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The background is set on both branches because holders are recycled: without the reset a row
     * that showed a selected entry would keep its highlight for the next one. The highlight color
     * depends on night mode.
     */
    public void bindItem(FolderViewHolder holder, int position) {
        PathEntry entry = getItem(position);
        if (selectedItems.contains(entry)) {
            holder.itemView.setBackgroundColor(nightMode ? 0x24FFFFFF : 0x24000000);
        } else {
            holder.itemView.setBackground(null);
        }
        holder.titleView.setText(entry.name);
        holder.subtitleView.setText(entry.path);
        // The third line shows the entry's own position field as a number, not the adapter
        // position.
        holder.countView.setText(String.valueOf(entry.position));
        holder.titleView.setTextColor(nightMode ? primaryTextColorNight : primaryTextColor);
        holder.subtitleView.setTextColor(nightMode ? secondaryTextColorNight : secondaryTextColor);
        // Folders always show the placeholder icon; no image is loaded.
        holder.coverView.setImageDrawable(getPlaceholder());
    }

    public void setItems(List<PathEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Only switches which cached colors and highlight bind uses; the placeholder icon chosen in
     * the constructor stays as it was.
     */
    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        notifyDataSetChanged();
    }

    /**
     * Any mode other than 1, 2 or 3 falls back to the plain list layout; viewType is not
     * consulted.
     */
    public FolderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        int mode = getViewMode();
        // View mode 1 uses the detailed list layout, 2 and 3 the grid layout
        if (mode == 1) {
            return new FolderViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list_normal, parent, false)
            );
        } else if (mode == 2 || mode == 3) {
            return new FolderViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_grid, parent, false)
            );
        } else {
            return new FolderViewHolder(
                    LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.item_list, parent, false)
            );
        }
    }

    @Override
    public String getSectionName(int position) {
        return IndexLetters.getIndexLetter(items.get(position).name);
    }

    public PathEntry getItem(int position) {
        return items.get(position);
    }

    /**
     * Select a folder
     *
     * @param position The position of the folder in the adapter's list
     */
    public void selectItem(int position) {
        // Looking up the entry first means an out-of-range position throws before anything
        // changes; an entry already selected causes no redraw.
        final PathEntry entry = items.get(position);
        if (!selectedItems.contains(entry)) {
            selectedItems.add(entry);
            notifyDataSetChanged();
        }
    }

    /**
     * Deselect a folder
     *
     * @param position The position of the folder in the adapter's list
     */
    public void deselectItem(int position) {
        if (isSelected(position)) {
            // List.remove drops the first entry equal to this one, and isSelected above guarantees
            // there is one.
            selectedItems.remove(items.get(position));
            notifyDataSetChanged();
        }
    }

    /**
     * @param position The position of the folder in the adapter's list
     * @return True if the folder is selected
     */
    public boolean isSelected(int position) {
        return selectedItems.contains(items.get(position));
    }

    /**
     * Returns the live list, so callers see later selection changes and anything they change in it
     * alters what bind highlights.
     */
    public List<PathEntry> getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        // Redraws even when nothing was selected.
        selectedItems.clear();
        notifyDataSetChanged();
    }

    /**
     * Caches the row's views once; the casts assume every layout inflateViewHolder picks has these
     * ids with these types.
     */
    static class FolderViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        TextView countView;
        ImageView coverView;

        public FolderViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.tv_title);
            subtitleView = (TextView) itemView.findViewById(R.id.tv_line_two);
            countView = (TextView) itemView.findViewById(R.id.tv_line_three);
            coverView = (ImageView) itemView.findViewById(R.id.iv_cover);
        }
    }

}
