/*
 * Feeds a ListView with menu rows, each showing the icon and title of a MenuItem2, and highlights
 * whichever items are marked selected. Selection is keyed by icon resource id: selectItem flags
 * the matching items and refreshes the list. getView then paints each row's background and
 * selection bar from two colors that applyTheme derives from the night-mode flag. Rows are
 * recycled through a MenuViewHolder stored as the view's tag.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class MenuAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * This initial empty list is replaced by the list passed to the constructor, which the adapter
     * keeps by reference rather than copying.
     */
    private List<MenuItem2> menuItems = new ArrayList<MenuItem2>();
    private int selectedColor;
    private int baseColor;
    private boolean nightMode;
    private int layoutResId;

    public MenuAdapter(int layoutResId, Context context, List<MenuItem2> menuItems, boolean nightMode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.layoutResId = layoutResId;
        this.menuItems = menuItems;
        this.nightMode = nightMode;
        applyTheme();
    }

    /**
     * Recomputes the two row colors from nightMode, so it has to run after every change to that
     * flag; both the constructor and setNightMode call it for that reason.
     */
    private void applyTheme() {
        if (nightMode) {
            baseColor = Color.TRANSPARENT;
            // The sum is 0x16ffffff, which is white at a low alpha of 0x16 and gives a faint light
            // tint. The day value below works out to 0x15000000, a faint black tint.
            selectedColor = 0x16000000 + 0x00ffffff;
        } else {
            baseColor = 0xff000000;
            selectedColor = 0x15000000 + 0x00000000 ;
        }
    }

    public ImageView getIconView(View view) {
        return (ImageView) view.findViewById(R.id.iv_menu_item_icon);
    }

    public MenuItem2 getMenuItem(int index) {
        return menuItems.get(index);
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
        applyTheme();
        notifyDataSetChanged();
    }

    public TextView getTitleView(View view) {
        return (TextView) view.findViewById(R.id.tv_menu_item_title);
    }

    /**
     * Marks every item whose iconRes equals the argument as selected and clears all the others.
     * Several items sharing one icon id would all be selected, and an id that matches none leaves
     * nothing selected.
     */
    public void selectItem(int iconRes) {
        for (MenuItem2 item : menuItems) {
            item.selected = item.iconRes == iconRes;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return getMenuItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuViewHolder holder;
        // Child views are looked up only on a fresh inflation; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            holder = new MenuViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
            holder.root = convertView.findViewById(R.id.view_menu_item_root);
            holder.selectedBar = convertView.findViewById(R.id.view_menu_item_selected);
            holder.icon = (ImageView) convertView.findViewById(R.id.iv_menu_item_icon);
            holder.title = (TextView) convertView.findViewById(R.id.tv_menu_item_title);
            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }

        MenuItem2 menuItem = getMenuItem(position);
        int titleColor = nightMode ? 0xffffffff : 0xff000000;

        holder.title.setTextColor(0xff000000);
        holder.selectedBar.setBackgroundColor(baseColor);

        // A recycled view may still carry another row's selected look. Both branches therefore set
        // the background and the bar visibility explicitly.
        if (menuItem.selected) {
            holder.root.setBackgroundColor(selectedColor);
            holder.selectedBar.setVisibility(View.VISIBLE);
        } else {
            holder.root.setBackgroundColor(Color.TRANSPARENT);
            holder.selectedBar.setVisibility(View.GONE);
        }

        holder.icon.setImageDrawable(menuItem.icon);
        holder.title.setText(menuItem.title);
        // This is set after the text, so the final color follows nightMode: white at night and
        // black by day.
        holder.title.setTextColor(titleColor);

        return convertView;
    }

    public static class MenuItem2 {
        public String title;
        public Drawable icon;
        public int iconRes;
        public boolean selected;

        /**
         * selected starts false; only selectItem or a direct field write changes it.
         */
        public MenuItem2(int iconResource, Drawable icon, String title) {
            this.iconRes = iconResource;
            this.icon = icon;
            this.title = title;
        }
    }

    static class MenuViewHolder {
        public View root;
        public ImageView icon;
        public TextView title;
        public View selectedBar;
    }
}
