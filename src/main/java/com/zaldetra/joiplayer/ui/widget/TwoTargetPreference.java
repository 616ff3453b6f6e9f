/*
 * A preference row that uses the two-target layout and shows its divider and widget frame only
 * when a widget layout is supplied. Each constructor calls initLayout, which sets the row layout
 * and, for a nonzero getWidgetLayoutId, the widget layout. onBindView then hides both views when
 * that id is 0.
 */
package com.zaldetra.joiplayer.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.zaldetra.joiplayer.R;

public class TwoTargetPreference extends Preference {
	public TwoTargetPreference(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initLayout();
	}

	public TwoTargetPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initLayout();
	}

	public TwoTargetPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	public TwoTargetPreference(Context context) {
		super(context);
		initLayout();
	}

	private void initLayout() {
		setLayoutResource(R.layout.preference_two_target);

		int layoutResId = getWidgetLayoutId();
		if (layoutResId != 0) setWidgetLayoutResource(layoutResId);
	}

	/**
	 * Subclasses return their widget layout id here. Because it is called from the constructor, an
	 * override must not rely on the subclass's own instance fields.
	 */
	protected int getWidgetLayoutId() {
		return 0;
	}

	protected boolean hasNoWidget() {
		return (getWidgetLayoutId() == 0);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		View divider = view.findViewById(R.id.two_target_divider);
		View frame = view.findViewById(android.R.id.widget_frame);

		boolean noWidget = hasNoWidget();

		if (divider != null)
			divider.setVisibility(noWidget ? View.GONE : View.VISIBLE);

		if (frame != null)
			frame.setVisibility(noWidget ? View.GONE : View.VISIBLE);
	}
}
