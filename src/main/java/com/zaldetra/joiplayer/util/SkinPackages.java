/*
 * Finds installed skin packages and reads their descriptions from manifest metadata.
 * findSkinPackages first filters installed packages by a package-name substring, then keeps only
 * those whose application metadata carries a true boolean flag. getSkinDescription reads a string
 * entry from the same metadata of a chosen package.
 */
package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 皮肤包工具类
 */
public class SkinPackages {

    public static List<PackageInfo> findSkinPackages(Context context) {
        List<PackageInfo> packageInfos = new ArrayList<>();

        PackageManager manager = context.getPackageManager();
        // Flags 0 returns basic info for each installed package. The name check below is a cheap
        // first filter before the costlier metadata lookup.
        List<PackageInfo> packageInfoList = manager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfoList) {
            if (packageInfo.packageName.contains(".joiplayer.skin.")) {
                try {
                    // Opens the skin's own package context; its package manager then reads the
                    // skin's ApplicationInfo with metadata.
                    Context skinContext =
                            context.createPackageContext(
                                    packageInfo.packageName,
                                    Context.CONTEXT_IGNORE_SECURITY);

                    PackageManager packageManager = skinContext.getPackageManager();
                    ApplicationInfo info = packageManager.getApplicationInfo(
                            packageInfo.packageName, PackageManager.GET_META_DATA);

                    // getBoolean returns false when the key is absent, so packages that match only
                    // by name are left out.
                    if (info.metaData != null && info.metaData.getBoolean("com.joiplayer.skin")) {
                        packageInfos.add(packageInfo);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that can't be resolved, for example one uninstalled after the list
                    // was taken, is logged and skipped, and scanning continues.
                    e.printStackTrace();
                }
            }
        }

        return packageInfos;
    }

    public static String getSkinDescription(Context context, PackageInfo info) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(
                    info.packageName, PackageManager.GET_META_DATA);

            // Null when the description key is absent.
            return appInfo.metaData.getString("com.joiplayer.skin_description");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Reached when the package is no longer installed.
        return null;
    }
}
