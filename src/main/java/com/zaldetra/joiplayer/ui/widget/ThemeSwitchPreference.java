/*
 * A preference row with two tap targets. A tap on the widget frame toggles a switch and persists
 * it as a boolean, while a tap elsewhere on the row starts the preference's intent, if it has one.
 * On each bind the stored value replaces the in-memory checked state, and the enabled state is
 * applied to the switch view.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import com.zaldetra.joiplayer.R;

public class ThemeSwitchPreference extends TwoTargetPreference {

    /**
     * Mirror of the switch state; it is replaced by the stored value on each bind.
     */
    private boolean checked;
    private boolean switchEnabled = true;
    private Switch  switchView;

    public ThemeSwitchPreference(Context context) {
        super(context);
    }

    public ThemeSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ThemeSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getWidgetLayoutId() {
        return R.layout.preference_widget_theme_switch;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if(switchView !=null)
            switchView.setChecked(checked);
    }

    public void setSwitchEnabled(boolean switchEnabled) {
        this.switchEnabled = switchEnabled;
        if(switchView !=null)
            switchView.setEnabled(switchEnabled);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View checkableView = view.findViewById(android.R.id.widget_frame);
        if (checkableView != null) {
            checkableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A disabled switch makes taps on the frame do nothing.
                    if(switchView!=null && !switchView.isEnabled())
                        return;

                    // The state is flipped before the change listener is asked; on a veto it is
                    // flipped back, so the switch shows the attempted state only briefly and
                    // nothing is persisted.
                    setChecked(!checked);
                    if (callChangeListener(checked)) {
                        persistBoolean(checked);
                    }else{
                        setChecked(!checked);
                    }
                }
            });
        }

        // When nothing is stored yet, the row shows unchecked.
        checked = getPersistedBoolean(false);
        switchView = view.findViewById(R.id.switchWidget);
        if(switchView!=null){
            switchView.setContentDescription(getTitle());
            switchView.setChecked(checked);
            switchView.setEnabled(switchEnabled);
        }

        final View iconFrame = view.findViewById(R.id.icon_frame);
        // The icon frame is hidden on every bind.
        iconFrame.setVisibility(View.GONE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row click starts the intent only when one is set; otherwise it does nothing.
                if(getIntent()!=null)
                    getContext().startActivity(getIntent());
            }
        });
    }
}
