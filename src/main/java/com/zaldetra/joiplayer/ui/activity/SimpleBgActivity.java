/*
 * Base activity that sets the theme before the window content is created. Night mode selects the
 * night style. A tinted theme with a bitmap also selects it, with a window background built from
 * an RGB_565 copy of that bitmap, which onDestroy recycles.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.drawable.ScaledLayerDrawable;

public abstract class SimpleBgActivity extends Activity {
	private Bitmap background;
	protected ThemeTintManager appTheme;

	protected final ThemeTintManager getAppTheme() {
		return appTheme;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.appTheme = ThemeTintManager.getInstance(getApplicationContext());

		if (appTheme.isNightMode()) {
			setTheme(R.style.AppTheme_Night);
		} else {
			if (appTheme.isTinted()) {
				Bitmap bitmap = appTheme.getBitmap();
				if (bitmap != null) {
					setTheme(R.style.AppTheme_Night);
					// Copying gives this activity its own bitmap, so recycling it in onDestroy
					// leaves the theme manager's bitmap untouched.
					this.background = bitmap.copy(Bitmap.Config.RGB_565, true);
					getWindow().setBackgroundDrawable(new ScaledLayerDrawable(new BitmapDrawable(getResources(), this.background)));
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
