/*
 * Lists lyric lines in a ListView-style BaseAdapter and recycles rows through a tagged view
 * holder. The line at currentIndex gets the highlight color and every other line is light gray.
 * setLines, setCurrentIndex and setHighlightColor each trigger a full rebind.
 */
package com.zaldetra.joiplayer.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

import java.util.ArrayList;
import java.util.List;

public class LyricsAdapter extends BaseAdapter {

    private List<String> lines = new ArrayList<>();
    /**
     * Defaults to 0, so the first line is highlighted until setCurrentIndex is called. An index
     * outside the list highlights nothing.
     */
    private int currentIndex;
    /**
     * Opaque light gray, which no setter changes.
     */
    private int normalColor = 0xffe6e6e6;
    private int highlightColor;

    public LyricsAdapter(Context context) {
        // Starts as the accent color, and setHighlightColor can replace it.
        highlightColor = context.getResources().getColor(R.color.accent);
    }

    public String getLine(int position) {
        return lines.get(position);
    }

    public void setLines(List<String> lines) {
        this.lines = lines;
        notifyDataSetChanged();
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
        notifyDataSetChanged();
    }

    public void setHighlightColor(int highlightColor) {
        this.highlightColor = highlightColor;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return lines.size();
    }

    @Override
    public Object getItem(int position) {
        return getLine(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LyricViewHolder viewHolder;
        // New rows are inflated and tagged with their holder. A recycled row reuses its tag
        // instead of calling findViewById again.
        if (convertView == null) {
            viewHolder = new LyricViewHolder();
            convertView = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_lyric, parent, false);
            viewHolder.text = (TextView) convertView.findViewById(R.id.tv_lyric);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (LyricViewHolder) convertView.getTag();
        }
        viewHolder.text.setText(lines.get(position));
        if (position == currentIndex) {
            viewHolder.text.setTextColor(highlightColor);
        } else {
            viewHolder.text.setTextColor(normalColor);
        }
        return convertView;
    }

    class LyricViewHolder {
        TextView text;
    }
}
