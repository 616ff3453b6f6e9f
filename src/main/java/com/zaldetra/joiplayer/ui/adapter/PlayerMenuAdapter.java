/*
 * Lists player menu entries in a BaseAdapter, each a text row colored by whether its item is
 * checked. setItems replaces the entries, setShowLyrics sets the checked flag of the lyrics entry,
 * and applyTheme swaps the checked and normal colors to contrast with a main color. Each of these
 * ends in a rebind.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.util.ColorUtils;

import java.util.ArrayList;
import java.util.List;

public class PlayerMenuAdapter extends BaseAdapter {
    private List<PlayerMenuItem> items = new ArrayList<>();
    private Context context;
    private int checkedColor;
    private int normalColor;

    public PlayerMenuAdapter(Context context) {
        this.context = context;

        // The initial colors match the dark-color branch of applyTheme.
        checkedColor = context.getResources().getColor(R.color.player_menu_tv_checked);
        normalColor = context.getResources().getColor(R.color.player_menu_tv_normal);
    }

    public PlayerMenuItem getMenuItem(int position) {
        return items.get(position);
    }

    public void setItems(List<PlayerMenuItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setShowLyrics(boolean showLyrics) {
        // Only the first item with the show-lyrics id changes. If there is no such item, nothing
        // changes and no rebind happens.
        for (PlayerMenuItem item : items) {
            if (item.id == R.id.player_menu_show_lyrics) {
                item.checked = showLyrics;
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void applyTheme(int mainColor) {
        int normalColor;
        // A dark main color keeps the resource colors. A light one uses black for checked items
        // and 0x98000000, black at alpha 152 of 255 (about 60%), for the rest.
        if (ColorUtils.isDarkColor(mainColor)) {
            checkedColor = context.getResources().getColor(R.color.player_menu_tv_checked);
            normalColor = context.getResources().getColor(R.color.player_menu_tv_normal);
        } else {
            checkedColor = Color.BLACK;
            normalColor = 0x98000000;
        }
        // The local value is copied into the field here, while checkedColor is set directly in
        // each branch.
        this.normalColor = normalColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PlayerMenuViewHolder viewHolder;
        // Recycles rows through the tagged holder, so findViewById runs once per inflated row.
        if (convertView == null) {
            viewHolder = new PlayerMenuViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_player_menu, parent, false);
            viewHolder.text = (TextView) convertView.findViewById(R.id.tv_player_menu_item);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PlayerMenuViewHolder) convertView.getTag();
        }

        PlayerMenuItem item = items.get(position);
        viewHolder.text.setText(item.title);
        if (item.checked) {
            viewHolder.text.setTextColor(checkedColor);
        } else {
            viewHolder.text.setTextColor(normalColor);
        }
        return convertView;
    }

    /**
     * Mutable entry: setShowLyrics writes checked in place on the same objects that were passed to
     * setItems.
     */
    public static class PlayerMenuItem {
        public String title;
        public int id;
        public boolean checked;

        public PlayerMenuItem(int id, String title, boolean checked) {
            this.id = id;
            this.title = title;
            this.checked = checked;
        }
    }

    static class PlayerMenuViewHolder {
        TextView text;
    }
}
