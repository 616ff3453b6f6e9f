package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.zaldetra.joiplayer.R;

import java.util.Locale;

/**
 * Applies the language chosen in the settings (key_language: auto, English, simplified or
 * traditional Chinese) to contexts; auto follows the device locale.
 */
public class LocaleHelper {

    /**
     * For attachBaseContext: the base context with the chosen language applied.
     */
    public static Context wrap(Context context) {
        return updateResources(context, getChosenLocale(context));
    }

    /**
     * The same job under the other name.
     */
    public static Context wrapContext(Context context) {
        return wrap(context);
    }

    /**
     * Makes the locale the default and applies it to the context's resources at once, so the
     * activities recreated afterwards and the application context agree.
     */
    @SuppressWarnings("deprecation")
    public static void setLocale(Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        setConfigLocale(config, locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The device locale, which the app's own overrides don't touch.
     */
    @SuppressWarnings("deprecation")
    public static Locale getSystemLocale() {
        Configuration config = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return config.getLocales().get(0);
        }
        return config.locale;
    }

    private static Locale getChosenLocale(Context context) {
        Resources resources = context.getResources();
        String language = AppSettings.getLanguage(context);
        if (resources.getString(R.string.lan_en).equals(language)) {
            return Locale.US;
        } else if (resources.getString(R.string.lan_zh_rCN).equals(language)) {
            return Locale.CHINA;
        } else if (resources.getString(R.string.lan_zh_rTW).equals(language)) {
            return Locale.TAIWAN;
        }
        return getSystemLocale();
    }

    @SuppressWarnings("deprecation")
    private static Context updateResources(Context context, Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        setConfigLocale(config, locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return context.createConfigurationContext(config);
        }
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context;
    }

    @SuppressWarnings("deprecation")
    private static void setConfigLocale(Configuration config, Locale locale) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
        } else {
            config.locale = locale;
        }
    }
}
