/*
 * Reads and writes the app's user settings in the default SharedPreferences, each under a key
 * taken from a string resource, so every call needs a Context that can resolve resources. Many
 * choice settings are stored as strings and parsed into ints here. When the text isn't a number or
 * lies outside the accepted set, a fallback value is used, so callers always get something usable.
 * Range-limited numbers such as blur radius and transparency are checked both when written and
 * when read. Setters use apply(), so the new value is visible in memory at once while the disk
 * write happens in the background.
 */
package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zaldetra.joiplayer.R;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds only static helpers and no state of its own. All shared state lives in the preferences
 * file, so a setter and a getter see the same value as long as both use the same key and the same
 * value type.
 */
public class AppSettings {

    /**
     * False until the user turns it on.
     */
    public static boolean isVisualizationEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_visualization_enabled), false);
    }

    /**
     * @return stored background style index, 0 if it can't be parsed
     */
    public static int getNowPlayingUiBgStyle(Context c) {
        // The value is stored as text, so it is read with getString and parsed; reading this key
        // with getInt would throw ClassCastException.
        String value = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_nowplaying_ui_bg_style), "0");
        int result = 0;
        try {
            // Non-numeric text such as "abc" leaves result at 0. Negative or large numbers are
            // returned as parsed.
            result = Integer.parseInt(value);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * @return stored cover style index, 0 if it can't be parsed
     */
    public static int getNowPlayingUiCoverStyle(Context c) {
        String value = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_nowplaying_ui_cover_style), "0");
        int result = 0;
        try {
            // Same parse as the background style: "2" gives 2, unparsable text gives 0, and no
            // upper bound is applied.
            result = Integer.parseInt(value);
        } catch (Exception ignored) {
        }

        return result;
    }

    public static void setNowPlayingUiCoverStyle(Context c, int style) {
        // Writes the index as a string to match the getString read in getNowPlayingUiCoverStyle;
        // storing an int under this key would make that getter throw ClassCastException.
        PreferenceManager.getDefaultSharedPreferences(c)
                .edit()
                .putString(c.getString(R.string.key_nowplaying_ui_cover_style), String.valueOf(style))
                .apply();
    }

    /**
     * Returns the raw stored index text, or "0" when unset. The is...NowPlayingUi checks below
     * compare this text with index strings from resources.
     */
    public static String getNowPlayingUiStyle(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_nowplaying_ui_style), "0");
    }

    public static boolean isDefaultNowPlayingUi(Context c) {
        // True only when the stored text equals this resource string exactly. There is no parsing,
        // so "01" would not match "1".
        return c.getResources().getString(R.string.nowplaying_ui_style_default_index)
                .equals(getNowPlayingUiStyle(c));
    }

    public static boolean isColorfulNowPlayingUi(Context c) {
        return c.getResources().getString(R.string.nowplaying_ui_style_colorful_index)
                .equals(getNowPlayingUiStyle(c));
    }

    public static boolean isBlackAndWhiteNowPlayingUi(Context c) {
        return c.getResources().getString(R.string.nowplaying_ui_style_blackandwhite_index)
                .equals(getNowPlayingUiStyle(c));
    }

    /**
     * Off by default.
     */
    public static boolean isHideNavbarAtNowPlayingUi(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean(c.getResources()
                        .getString(R.string.key_hide_navbar_at_nowplaying_ui), false);
    }

    /**
     * On by default, unlike most boolean settings here.
     */
    public static boolean isShowNowPlayingUiFirst(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getBoolean(c.getResources()
                        .getString(R.string.key_show_now_playing_ui_first), true);
    }

    public static String getStatusBarStyle(Context c) {
        // The default depends on DisplayUtils.isOreo(): "0" when it returns true, "1" otherwise. A
        // stored value always takes precedence over this default.
        String defaultValue = DisplayUtils.isOreo() ? "0" : "1";
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_status_bar_style), defaultValue);
    }

    public static String getNavigationBarStyle(Context c) {
        // Uses the same version-dependent default as the status bar style.
        String defaultValue = DisplayUtils.isOreo() ? "0" : "1";
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                c.getResources().getString(R.string.key_navigation_bar_style), defaultValue);
    }

    public static String getAppUiStyle(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_app_ui_style), "0");
    }

    /**
     * Like the now-playing checks, these compare the stored string with resource index strings, so
     * at most one of them is true as long as those resource values differ.
     */
    public static boolean isDrawerUiStyle(Context c) {
        return c.getResources().getString(R.string.app_ui_style_drawer_index)
                .equals(getAppUiStyle(c));
    }

    public static boolean isSlidingUpPanelUiStyle(Context c) {
        return c.getResources().getString(R.string.app_ui_style_slidinguppanel_index)
                .equals(getAppUiStyle(c));
    }

    public static void setCustomBgBlurRadius(Context c, float radius) {
        // Out-of-range values are reset to 0 rather than clamped: 30 is stored as 0, not 25, while
        // 12.5 is stored as is.
        if (radius < 0 || radius > 25.0F) {
            radius = 0;
        }

        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putFloat(c.getResources().getString(R.string.key_custom_bg_blur_radius), radius)
                .apply();
    }

    public static float getCustomBgBlurRadius(Context c) {
        float radius = PreferenceManager.getDefaultSharedPreferences(c)
                .getFloat(c.getResources().getString(R.string.key_custom_bg_blur_radius), 0);
        // The range is checked again on read, so a value written under this key by other code
        // still comes back within 0 to 25.
        if (radius < 0 || radius > 25.0F) {
            radius = 0;
        }

        return radius;
    }

    public static boolean isNightModeEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_night_mode_enabled), false);
    }

    public static boolean isDarkModeActive(Context c) {
        // True when night mode is on, or when a custom background is set together with popup
        // window style 1. For example, night mode off, custom background on and popup style "1"
        // gives true.
        return isNightModeEnabled(c) || (isCustomBg(c) && getPopupWindowStyle(c) == 1);
    }

    public static boolean isAdvancedAudioOptionsEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).
                getBoolean(c.getString(R.string.key_advanced_audio_options_enabled), false);
    }

    /**
     * Stored as an int, unlike the string-based style settings, so the getter reads it with
     * getInt.
     */
    public static void setAlbumsLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_albums_layout), layout).apply();
    }

    public static int getAlbumsLayout(Context context) {
        // Defaults to layout 2, while the other list layouts default to 0.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_albums_layout), 2);
    }

    public static String getSkinPackageName(Context context) {
        // Null until a name has been stored with setSkinPackageName.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_skin_package_name), null);
    }

    public static boolean isSkinEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_skin_enabled), false);
    }

    public static int getResampler(Context c) {
        String value = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getString(R.string.key_resampler), "0");
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {
        }

        // Only 0 and 1 are accepted; "2" or unparsable text both yield 0. getResamplerCutoff uses
        // this result to pick its default.
        return result == 0 || result == 1 ? result : 0;
    }

    /**
     * @return the normalized cutoff frequency in [0.0, 1.0]
     */
    public static float getResamplerCutoff(Context c) {
        // The default cutoff follows the resampler: 97 percent for resampler 0, 91 for resampler
        // 1.
        int defaultVal = getResampler(c) == 0 ? 97 : 91;
        int cutoffPercent = PreferenceManager.getDefaultSharedPreferences(c)
                .getInt(c.getString(R.string.key_resampler_cutoff), defaultVal);
        // A stored percentage outside 0..100 falls back to the resampler's default rather than
        // being clamped.
        if (cutoffPercent < 0 || cutoffPercent > 100) {
            cutoffPercent = defaultVal;
        }

        // Converts percent to a fraction: 95 becomes 0.95f, and the default 97 becomes 0.97f.
        return cutoffPercent / 100f;
    }

    /**
     * @return stored dither level, 0 if it can't be parsed
     */
    public static int getResamplerDither(Context c) {
        // Read as a string and parsed like the other list-style values. Unlike getResampler, the
        // parsed level gets no range check.
        String value = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getString(R.string.key_resampler_dither), "0");

        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {

        }

        return result;
    }

    /**
     * The default follows DisplayUtils.isLollipop(), so an unset value is true exactly when that
     * check holds.
     */
    public static boolean isOStyleNotificationEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_o_style_notification_enabled),
                DisplayUtils.isLollipop());
    }

    public static int getNotificationStyle(Context c) {
        // The defaults are applied in order, each later check overwriting the earlier ones. The
        // start is "2" when isLollipop() is false or "0" when it is true; then "1" if
        // isMarshmallow() holds; then "0" again if isOreo() holds.
        String defaultStyle = DisplayUtils.isLollipop() ? "0" : "2";
        if (DisplayUtils.isMarshmallow()) {
            defaultStyle = "1";
        }
        if(DisplayUtils.isOreo()){
            defaultStyle = "0";
        }

        String value = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_notification_style), defaultStyle);
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {
        }

        // This check runs after parsing, so it also catches unparsable text, which leaves result
        // at 0. With isLollipop() false, both "0" and "x" end as 2.
        if(result == 0 && !DisplayUtils.isLollipop()) {
            result = 2; // style 0 falls back to 2 before Lollipop
        }

        return result;
    }

    /**
     * Off by default; setPlayLastSongToEnd writes the same key.
     */
    public static boolean isPlayLastSongToEnd(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).
                getBoolean(c.getString(R.string.key_play_last_song_to_end), false);
    }

    public static void setPlayLastSongToEnd(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getString(R.string.key_play_last_song_to_end), enabled).apply();
    }

    /**
     * Read by isDarkModeActive together with the popup window style.
     */
    public static boolean isCustomBg(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_custom_bg), false);
    }

    /**
     * @return 0 or 1; anything else falls back to 0
     */
    public static int getPopupWindowStyle(Context c) {
        String value = PreferenceManager.getDefaultSharedPreferences(c)
                .getString(c.getResources().getString(R.string.key_popup_window_style), "0");
        int result = 0;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {
        }

        // Only 0 and 1 pass; isDarkModeActive uses the value 1 as one of its conditions.
        return result == 0 || result == 1 ? result : 0;
    }

    public static boolean isBuiltInFontEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_built_in_font_enabled), true);
    }

    public static String getLanguage(Context c) {
        // Falls back to the text of a resource string when no language is stored.
        return PreferenceManager.getDefaultSharedPreferences(c).getString(
                c.getResources().getString(R.string.key_language),
                c.getResources().getString(R.string.lan_auto));
    }

    public static int getDownloadCover(Context c) {
        // The default text is "1". Any stored number outside 0..2, or unparsable text, also ends
        // at 1, so the result is always 0, 1 or 2.
        String value = PreferenceManager.getDefaultSharedPreferences(c).getString(
                c.getResources().getString(R.string.key_download_cover), "1");
        try {
            int result = Integer.parseInt(value);
            if (result >= 0 && result <= 2) {
                return result;
            }
        } catch (Exception ignored) {

        }

        return 1;
    }

    public static boolean isResumeOnStartEnabled(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_resume_on_start_enabled), false);
    }

    public static void setSkinEnabled(Context c, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getResources().getString(R.string.key_skin_enabled), enabled).apply();
    }

    public static int getInAlbumSort(Context context) {
        // Int-typed setting with default 0; setInAlbumSort writes the same key as an int.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getResources().getString(R.string.key_in_album_sort), 0);
    }


    public static void setInAlbumSort(Context context, int sort) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getResources().getString(R.string.key_in_album_sort), sort).apply();
    }

    public static void setLastScanTime(Context context, long time) {
        // Stored as a long, so the getter must read it with getLong.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(context.getString(R.string.key_last_scan), time).apply();
    }

    public static long getLastScanTime(Context context){
        // Returns -1 when no scan time has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(context.getString(R.string.key_last_scan), -1);
    }

    public static void setSkinPackageName(Context context, String name) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getResources().getString(R.string.key_skin_package_name), name).apply();
    }

    public static boolean isReverseNotificationTitleColor(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(
                c.getResources().getString(R.string.key_reverse_notification_title_color), false);
    }

    public static boolean isOnlineLyricsEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getString(R.string.key_online_lyrics_enabled), false);
    }

    public static void setScanFolders(Context context, List<String> folders) {
        // Copying into a HashSet drops duplicate folder strings and the list order. For example,
        // ["/a", "/b", "/a"] is stored as {"/a", "/b"}.
        Set<String> stringSet = new HashSet<>(folders);
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putStringSet(context.getResources().getString(R.string.key_scan_folders), stringSet)
                .apply();
    }

    public static Set<String> getScanFolders(Context context) {
        // Returns a new empty set when nothing is stored. Otherwise the set comes from
        // SharedPreferences, and callers should copy it rather than modify it.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet(context.getResources().getString(R.string.key_scan_folders), new HashSet<String>());
    }

    public static void setCustomBg(Context c, boolean customBg) {
        PreferenceManager.getDefaultSharedPreferences(c).edit()
                .putBoolean(c.getResources().getString(R.string.key_custom_bg), customBg).apply();
    }

    public static String getDecodingMode(Context context) {
        // The default is the text of a resource index string, so the result is compared as text
        // rather than parsed.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_decoding_mode),
                context.getResources().getString(R.string.decoding_ffmpeg_opensles_index));
    }

    public static int getOutputBitDepth(Context context) {
        // The default comes from a resource string that must parse as an int; if it doesn't, the
        // catch returns 16.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_output_bit_depth),
                context.getResources().getString(R.string.bit_depth_16_index));

        int result;
        try {
            result = Integer.parseInt(value);
        } catch (Exception ignored) {
            return 16;
        }

        // Only 16 and 32 are accepted, so a stored "24" becomes 16.
        return result == 16 || result == 32 ? result : 16;
    }

    public static int getCustomBgTransparency(Context context) {
        int transparency = PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getResources().getString(R.string.key_custom_bg_transparency), 0);
        // The valid range is 0..255; anything outside it, such as 300 or -1, reads back as 0.
        if (transparency < 0 || transparency > 255) {
            transparency = 0;
        }

        return transparency;
    }

    public static void setCustomBgTransparency(Context context, int transparency) {
        // Uses the same range check as the getter, so an out-of-range write stores 0 rather than
        // being clamped to 255.
        if (transparency < 0 || transparency > 255) {
            transparency = 0;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getResources().getString(R.string.key_custom_bg_transparency), transparency).apply();
    }

    public static boolean isLockscreenAlbumArtEnabled(Context context) {
        // On by default.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getBoolean(context.getString(R.string.key_lockscreen_album_art), true);
    }

    /**
     * @return launch page index, or null when context is null
     */
    public static String getLaunchPage(Context context) {
        if (context == null) {
            return null;
        }

        // Defaults to a resource index string when no launch page has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_launch_page),
                context.getResources().getString(R.string.launch_page_songs_index));
    }

    public static void setNightModeEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getResources().getString(R.string.key_night_mode_enabled), enabled).apply();
    }

    public static void setAllSongsLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_all_songs_layout), layout).apply();
    }

    public static int getAllSongsLayout(Context context) {
        // This getter and the layout getters below all default to 0 and read ints written by their
        // matching setters under the same key.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_all_songs_layout), 0);
    }

    public static void setArtistsLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_artists_layout), layout).apply();
    }

    public static int getArtistsLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_artists_layout), 0);
    }

    public static void setFoldersLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_folders_layout), layout).apply();
    }

    public static int getFoldersLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_folders_layout), 0);
    }

    public static void setHierarchicalFoldersLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_hierarchical_folders_layout), layout).apply();
    }

    public static int getHierarchicalFoldersLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_hierarchical_folders_layout), 0);
    }

    public static void setMostPlayedLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_most_played_layout), layout).apply();
    }

    public static int getMostPlayedLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_most_played_layout), 0);
    }

    public static void setRecentlyAddedLayout(Context context, int layout) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.key_recently_added_layout), layout).apply();
    }

    public static int getRecentlyAddedLayout(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.key_recently_added_layout), 0);
    }

    public static boolean isDisplayCrashLog(Context context) {
        // On by default.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                context.getResources().getString(R.string.key_display_crash_log), true);
    }

    /**
     * @return 0, 1 or 2; anything else falls back to 2
     */
    public static int getFloatingMiniPlayerPosition(Context context) {
        // Stored as text like the other list values. setFloatingMiniPlayerPosition writes
        // String.valueOf(position), so this getString read matches its type.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_floating_mini_player_position), "2");
        int result = 2;
        try {
            result = Integer.parseInt(value);
            if (result == 0 || result == 1 || result == 2) {
                return result;
            }
        } catch (Exception ignored) {
        }

        return 2;
    }

    public static void setFloatingMiniPlayerPosition(Context context, int position) {
        // The position is written without a range check; a stored 5 is read back as 2 by the
        // getter.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.key_floating_mini_player_position), String.valueOf(position)).apply();
    }

    public static long getIgnoreShortTracksDuration(Context context) {
        // The default comes from a resource string. Whatever that text is, a failure to parse it
        // gives 0 ms.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_ignore_short_tracks),
                context.getResources().getString(R.string.dont_ignore_duration));

        // For example, "30" yields 30000, while "abc" leaves the result at 0.
        long result = 0;
        try {
            // stored in seconds, returned in milliseconds
            result = Integer.parseInt(value) * 1_000;
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * @return 0 or 1; anything else falls back to 0
     */
    public static int getMiniPlayerStyle(Context context) {
        // Read with getString, so any setter for this key must store text, not an int.
        String value = PreferenceManager.getDefaultSharedPreferences(context).getString(
                context.getResources().getString(R.string.key_mini_player_style), "0");
        try {
            int result = Integer.parseInt(value);
            if (result == 0 || result == 1) {
                return result;
            }
        } catch (Exception ignored) {
        }

        return 0;
    }
}
