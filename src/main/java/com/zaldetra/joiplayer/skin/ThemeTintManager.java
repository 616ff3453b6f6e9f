/*
 * Holds process-wide theme state (night mode, custom background, compact layout, icon tint colour
 * and a background bitmap), read from AppSettings when the singleton is first created. The
 * night-mode and tinted setters, and setBitmap, post an EventBus MessageEvent only when the value
 * actually changes. release recycles the bitmap and drops the singleton, so the next getInstance
 * reads the settings again.
 */
package com.zaldetra.joiplayer.skin;

import android.content.Context;
import android.graphics.Bitmap;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.util.AppSettings;

import org.greenrobot.eventbus.EventBus;

public class ThemeTintManager {
    private boolean nightMode;
    private boolean tinted;
    private boolean compact;

    private Bitmap bitmap;
    private static ThemeTintManager instance;
    private int tintColor;

    private ThemeTintManager(Context context) {
        init(context);
    }

    /**
     * Context is used only on first creation; later calls return the existing instance whatever
     * context is passed.
     */
    public static ThemeTintManager getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeTintManager(context);
        }
        return instance;
    }

    private void init(Context context) {
        nightMode = AppSettings.isNightModeEnabled(context);
        tinted = AppSettings.isCustomBg(context);
        compact = AppSettings.isSlidingUpPanelUiStyle(context);
        // The day tint is used only when neither night mode nor custom background is on. The value
        // is computed once here, and the setters do not recompute it.
        tintColor = (!nightMode && !tinted) ? context.getResources().getColor(R.color.pref_icon_tint) : context.getResources().getColor(R.color.pref_icon_tint_night);
    }


    public void setBitmap(Bitmap bitmap) {
        // A null bitmap or one equal to the current bitmap is ignored; the code-2 event is posted
        // only in day mode with a custom background.
        if (bitmap == null || bitmap.equals(this.bitmap)) {
            return;
        }
        this.bitmap = bitmap;
        if (!isNightMode() && isTinted()) {
            EventBus.getDefault().post(new MessageEvent(2));
        }
    }


    public void setNightMode(boolean nightMode) {
        if (this.nightMode != nightMode) {
            this.nightMode = nightMode;
            EventBus.getDefault().post(new MessageEvent(0));
        }
    }

    public boolean isNightMode() {
        return nightMode;
    }


    public void setTinted(boolean tinted) {
        if (this.tinted != tinted) {
            this.tinted = tinted;
            EventBus.getDefault().post(new MessageEvent(1));
        }
    }

    public boolean isTinted() {
        return tinted;
    }


    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setCompact(boolean compact) {
        if (this.compact != compact) {
            this.compact = compact;
        }
    }

    public int getTintColor() {
        return tintColor;
    }

    // 回收bitmap
    public void recycleBitmap() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }


    // 回收bitmap并释放单例
    public void release() {
        recycleBitmap();
        instance = null;
    }
}
