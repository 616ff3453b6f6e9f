package com.zaldetra.joiplayer;

/**
 * Process-wide theme helper. Its one caller, RecentlyAddedAdapter, only takes the instance.
 */
public class ThemeHelper {
    private static ThemeHelper instance;

    private ThemeHelper() {
    }

    public static synchronized ThemeHelper getInstance() {
        if (instance == null) {
            instance = new ThemeHelper();
        }
        return instance;
    }
}
