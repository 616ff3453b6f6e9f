package com.zaldetra.joiplayer.ui.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.drawable.ScaledLayerDrawable;

public abstract class SimpleBgActivity extends Activity {
	private Bitmap background;
	protected ThemeTintManager appTheme;

	/**
	 * Returns null until onCreate has run.
	 */
	protected final ThemeTintManager getAppTheme() {
		ThemeTintManager themeTintManager = this.appTheme;
		return themeTintManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThemeTintManager themeManager = ThemeTintManager.getInstance(getApplicationContext());
		this.appTheme = themeManager;

		ThemeTintManager themeTintManager = this.appTheme;
		// Night mode takes precedence over a tinted background.
		if (themeTintManager.isNightMode()) {
			setTheme(R.style.AppTheme_Night);
		} else {
			ThemeTintManager theme = this.appTheme;
			if (theme.isTinted()) {
				ThemeTintManager theme2 = this.appTheme;
				Bitmap bitmap = theme2.getBitmap();
				if (bitmap != null) {
					// A tinted bitmap background uses the night theme. The theme must be set
					// before super.onCreate.
					setTheme(R.style.AppTheme_Night);
					// Copies the bitmap as mutable RGB_565. The activity owns the copy, so
					// onDestroy recycles only that copy.
					this.background = bitmap.copy(Bitmap.Config.RGB_565, true);
					Window window = getWindow();
					Resources resources = getResources();
					Drawable scaledLayerDrawable = new ScaledLayerDrawable(new BitmapDrawable(resources, this.background));
					window.setBackgroundDrawable(scaledLayerDrawable);
				}
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Bitmap bitmap = this.background;
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		this.background = null;
	}
}
