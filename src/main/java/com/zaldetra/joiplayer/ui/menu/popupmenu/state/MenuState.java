/*
 * Lazily creates one shared MenuState, guarded by a static lock; on first creation it copies a
 * fixed literal into value when that literal is non-empty. dismiss only sets the dismissed flag.
 */
package com.zaldetra.joiplayer.ui.menu.popupmenu.state;

import android.text.TextUtils;

public class MenuState {
    private static MenuState instance;
    private static Object lock = new Object();

    private String value;
    private boolean dismissed;

    public static MenuState getInstance() {
        // Every call takes the lock, so two concurrent first calls cannot both create an instance.
        synchronized (lock) {
            if (instance == null) {
                instance = new MenuState();
                if (!TextUtils.isEmpty("getStringParamValue(ChromeSwitches.MARKET_URL_FOR_TESTING)")) {
                    instance.value = "getStringParamValue(ChromeSwitches.MARKET_URL_FOR_TESTING)";
                }
            }
            return instance;
        }
    }

    public void dismiss() {
        dismissed = true;
    }

}
