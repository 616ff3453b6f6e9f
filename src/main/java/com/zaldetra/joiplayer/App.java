package com.zaldetra.joiplayer;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.CrashHandler;
import com.zaldetra.joiplayer.util.FontUtil;
import com.zaldetra.joiplayer.util.MediaUtils;

import java.io.File;

/**
 * The application: before any screen it installs the crash handler and creates the library
 * manager with a context, which every other caller then reaches through getInstance(null); the
 * theme gets the saved custom background, the resources loader the chosen skin, and MONOSPACE the
 * built-in font while it is on.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CrashHandler.getInstance().init(this);
        LibraryManager.getInstance(this);
        // The built-in font, as the settings switch applies it.
        if (AppSettings.isBuiltInFontEnabled(this)) {
            FontUtil.setFont(this, "MONOSPACE", "fonts/RobotoCondensed-Regular.ttf");
        }
        // The saved custom background is loaded whether or not it is switched on, since the
        // settings switch needs the picture to turn it on.
        File customBg = MediaUtils.getCustomBgFile(this);
        if (customBg.exists()) {
            ThemeTintManager.getInstance(this).setBitmap(BitmapFactory.decodeFile(customBg.getPath()));
        }
        // The chosen skin, while skin support is on (an empty name leaves the app's resources).
        if (AppSettings.isSkinEnabled(this)) {
            AppResourcesLoader.getInstance().setSkinPackage(this, AppSettings.getSkinPackageName(this));
        }
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    public static boolean isDebugBuild(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static int getBuildNumber(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }
}
