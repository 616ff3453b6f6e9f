/*
 * Works out the storage root directories: the primary external storage and, when one can be found
 * and exists on disk, a removable card. How the removable path is found depends on the SDK level.
 * From N on it uses the StorageManager volume list, on M a per-user environment object, and before
 * that the SECONDARY_STORAGE environment variable, each reached through reflection or the
 * environment. Every lookup returns null on failure instead of throwing, so getStorageDirectories
 * can fall back to the primary directory alone.
 */
package com.zaldetra.joiplayer.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class StoragePaths {
    private static final String externalStoragePath = System.getenv("EXTERNAL_STORAGE");
    private static final String secondaryStoragePath = System.getenv("SECONDARY_STORAGE");
    private static final String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");

    @SuppressLint("SdCardPath")
    private static final String[] sdCardPaths = {
            "/storage/sdcard0",
            "/storage/sdcard1",
            "/storage/extsdcard",
            "/storage/sdcard0/external_sdcard",
            "/mnt/extsdcard",
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/external_sd",
            "/mnt/media_rw/sdcard1",
            "/removable/microsd",
            "/mnt/emmc",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/removable/sdcard1",
            "/data/sdext",
            "/data/sdext2",
            "/data/sdext3",
            "/data/sdext4",
            "/sdcard1",
            "/sdcard2",
            "/storage/microsd",
    };

    /**
     * Scans the environment keys for SECONDARY_STORAGE. The variable may hold several paths
     * separated by colons, and only the first is kept, e.g. "/storage/a:/storage/b" gives
     * "/storage/a". Returns null when the variable isn't set or reading fails.
     */
    private static String getSecondaryStorage() {
        try {
            Map<String, String> env = System.getenv();
            for (String key : System.getenv().keySet()) {
                String name = env.get(key);
                if ("SECONDARY_STORAGE".equals(key)) {
                    if (!TextUtils.isEmpty(name) && name.contains(":")) {
                        name = name.split(":")[0];
                    }
                    return name;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * 通过反射调用获取内置存储和外置sd卡根路径
     *
     * @param mContext    上下文
     * @param is_removale 是否可移除，false返回内部存储路径，true返回外置SD卡路径
     */
    private static String findVolumePath(Context mContext, boolean is_removale) {
        StorageManager mStorageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            // getVolumeList is reached by reflection and its result is handled as a generic array,
            // so each element's getPath and isRemovable are also invoked reflectively.
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(mStorageManager);
            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                // Returns the first volume whose removable flag matches, so with several removable
                // volumes only the first in list order is reported.
                if (is_removale == removable) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Null when no volume matches or any reflective step fails.
        return null;
    }

    public static String[] getStorageDirectories(Context context) {
        String[] storageDirectories;
        String removableStorage = getRemovableStoragePath(context);
        // The removable path is used only if it is non-null and exists on disk; otherwise only the
        // primary external storage is returned. Primary storage is always at index 0.
        if (removableStorage == null || !new File(removableStorage).exists()) {
            storageDirectories = new String[1];
            storageDirectories[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storageDirectories = new String[2];
            storageDirectories[0] = Environment.getExternalStorageDirectory().getAbsolutePath();
            storageDirectories[1] = removableStorage;
        }

        return storageDirectories;
    }

    /**
     * Returns the first removable external directory of the current user, found through
     * reflection on Environment$UserEnvironment, or null.
     */
    private static String getRemovableUserStorage() {
        try {
            Class<?> environmentUserClass = Class.forName("android.os.Environment$UserEnvironment");
            Method getExternalDirsMethod = environmentUserClass.getDeclaredMethod("getExternalDirs");
            getExternalDirsMethod.setAccessible(true);
            Class<?> userHandleClass = Class.forName("android.os.UserHandle");
            // myUserId is static, and the user id it returns selects which per-user environment is
            // constructed below.
            Method getUserIdMethod = userHandleClass.getDeclaredMethod("myUserId");
            getUserIdMethod.setAccessible(true);
            int userId = (int) getUserIdMethod.invoke(UserHandle.class);

            Constructor<?> environemntUserConstructor = environmentUserClass.getDeclaredConstructor(int.class);
            Object environmentUSerObject = environemntUserConstructor.newInstance(userId);
            // Each returned directory is tested with Environment.isExternalStorageRemovable, and
            // the first removable one wins.
            File[] dirs = (File[]) getExternalDirsMethod.invoke(environmentUSerObject);

            for (File dir : dirs) {
                if (Environment.isExternalStorageRemovable(dir)) {
                    return dir.getPath();
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    private static String getRemovableStoragePath(Context context) {
        // SDK N and newer use the volume list, M uses the per-user environment, and older releases
        // read the environment variable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return findVolumePath(context, true);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getRemovableUserStorage();
        } else {
            return getSecondaryStorage();
        }
    }
}
