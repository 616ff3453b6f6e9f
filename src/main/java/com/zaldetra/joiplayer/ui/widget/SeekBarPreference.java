/*
 * Shows an integer preference as a seek bar, keeps it in the preference store and shows an
 * optional unit label and summary. The constructor reads max, value and unit from styled
 * attributes and picks the row layout. onSetInitialValue loads the stored or default value, and
 * onBindView connects the inflated seek bar to this object as its listener. Every value goes
 * through setValue, which clamps it to max, moves a bound bar and persists it. User drags reach
 * onProgressChanged, which asks the change listener before storing and then passes every event on
 * to the optional extra listener.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

/**
 * 带有进度条的首选项
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    /**
     * Upper bound for value and for the bar; value is clamped only from above, so a negative value
     * stays stored as it is.
     */
    private int max = 100;
    private int value;
    private String unit;
    private CharSequence summary;
    private SeekBar seekBar;
    private SeekBar.OnSeekBarChangeListener changeListener;
    private TextView valueView;
    private TextView summaryView;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        // Index 0 is read before index 1 so that setValue clamps the initial value against the
        // configured max rather than the default 100.
        setMax(arr.getInt(0, max));
        setValue(arr.getInt(1, value));
        setUnit(arr.getString(2));
        arr.recycle();

        setLayoutResource(R.layout.preference_widget_seekbar);
    }

    private void setUnit(String unit) {
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public void setMax(int max) {
        if (max != this.max) {
            this.max = max;
        }
    }

    public void setChangeListener(SeekBar.OnSeekBarChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setValue(int value) {
        // For example, with max 100, 150 is stored as 100, while -5 is stored and persisted as -5
        // but the bar shows 0.
        if (value > max) {
            value = max;
        }
        this.value = value;

        if (seekBar != null) {
            seekBar.setProgress(this.value < 0 ? 0 : this.value);
        }
        persistInt(value);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        seekBar = view.findViewById(R.id.seekbar);

        summaryView = view.findViewById(android.R.id.summary);
        TextView titleView = view.findViewById(android.R.id.title);
        titleView.setMovementMethod(LinkMovementMethod.getInstance());

        if (summary != null) {
            summaryView.setVisibility(View.VISIBLE);
            summaryView.setText(summary);
        }

        // The bar's max is set before the stored value is pushed back in; otherwise a value above
        // the bar's previous max would be cut down by the bar itself.
        seekBar.setMax(max);
        setValue(value);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(isEnabled());

        if (unit != null && unit.length() > 0) {
            TextView unitText = view.findViewById(R.id.seekbar_unit);
            unitText.setText(unit);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A veto from the change listener skips both the store and the value text. Only user moves
        // are persisted, because programmatic moves already came through setValue. The extra
        // listener below is told about every change, vetoed or not.
        if (callChangeListener(progress)) {
            if (fromUser) {
                setValue(progress);
            }
            if (valueView != null) {
                valueView.setText(String.valueOf(progress));
            }
        }
        if (changeListener != null) {
            changeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoring, the current field value serves as the fallback if nothing is stored;
        // otherwise the Integer from onGetDefaultValue is used, which is 0 when the attribute
        // gives none.
        setValue(restoreValue ? getPersistedInt(value) : (Integer) defaultValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (changeListener != null) {
            changeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (changeListener != null) {
            changeListener.onStopTrackingTouch(seekBar);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // The text is kept in this class's own field so that onBindView can show it on the next
        // bind; an already bound summary view is updated at once.
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

}
