/*
 * A single-choice list dialog that shows the summary text only under the selected row. The entry
 * arrays are cached from the base class and kept in step by the overridden setters.
 * onPrepareDialogBuilder finds the current value's index and gives the builder an adapter. Row
 * taps move the selection without closing the dialog, and the OK button commits through
 * onDialogClosed.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

/**
 * 列表首选项，选中项下方显示其摘要
 */
public class SummaryListPreference extends StyleableListPreference {
    /**
     * This class's own index of the highlighted row; it is -1 when the current value matches no
     * entry.
     */
    private int selectedIndex;

    private CharSequence[] entries;
    private CharSequence[] summaries;
    private CharSequence[] entryValues;

    private SummaryAdapter adapter;

    public SummaryListPreference(Context context) {
        super(context);
        loadEntries();
    }

    public SummaryListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadEntries();
    }

    private void loadEntries() {
        // Picks up the arrays set from XML attributes by the base constructor; later changes
        // arrive through the overridden setters.
        entries = getEntries();
        entryValues = getEntryValues();
    }

    private int findCurrentIndex() {
        return findIndexOfValue(getValue());
    }

    public void setSummaries(CharSequence[] summaries) {
        this.summaries = summaries;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Commits only on OK and only with a row chosen. If the value matched no entry and no row
        // was tapped, the index is still -1 and nothing is saved. A null entry value is passed on
        // as a null string.
        if (positiveResult && selectedIndex >= 0 && entryValues != null) {
            String v = entryValues[selectedIndex] != null ?
                    entryValues[selectedIndex].toString() : null;
            if (callChangeListener(v)) {
                setValue(v);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        if (entries == null || entryValues == null) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues array.");
        }

        // The index is taken again each time the dialog is built, so it follows the stored value
        // rather than an earlier, unconfirmed tap.
        selectedIndex = findCurrentIndex();
        adapter = new SummaryAdapter();
        adapter.setSelectedPosition(selectedIndex);

        // This replaces any item list given to the builder in the super call with the summary
        // adapter. Taps only move the highlight, and the adapter redraws so the summary follows
        // the selection.
        builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                adapter.setSelectedPosition(which);
            }
        });
        // The OK button calls onDialogClosed(true) itself, so the chosen index is committed from
        // here.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onDialogClosed(true);
            }
        });
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        this.entries = entries;
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        super.setEntryValues(entryValues);
        this.entryValues = entryValues;
    }

    class SummaryAdapter extends BaseAdapter {
        private int selectedPosition = -1;

        public CharSequence getEntry(int position) {
            return entries[position];
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return entries.length;
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // getContext goes through the parent's theme wrapper, so rows inflate with the
                // dialog theme when one is set.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.pref_single_choise, parent, false);
                holder = new ViewHolder();
                holder.radioButton = convertView.findViewById(R.id.radio_button);
                holder.titleView = convertView.findViewById(android.R.id.title);
                holder.summaryView = convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.titleView.setText(entries[position]);
            if (position == selectedPosition) {
                holder.radioButton.setChecked(true);
                // A summary appears only for the selected row, and only when the summaries array
                // reaches that position with non-empty text; in every other case it is hidden.
                if (summaries != null && position < summaries.length && !TextUtils.isEmpty(summaries[position])) {
                    holder.summaryView.setVisibility(View.VISIBLE);
                    holder.summaryView.setText(summaries[position]);
                } else {
                    holder.summaryView.setVisibility(View.GONE);
                }
            } else {
                holder.radioButton.setChecked(false);
                holder.summaryView.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            RadioButton radioButton;
            TextView titleView;
            TextView summaryView;
        }

    }
}
