package com.zaldetra.joiplayer.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Locale;

public class RingtoneUtils {

    /**
     * Makes the audio file the default phone ringtone: its media store row is marked as a
     * ringtone (a row is added when the file has none) and its uri becomes the default. From
     * Android 10, which takes no file path, a row is added in Ringtones and the file's bytes are
     * written through its uri. Failures throw with a message for the user.
     */
    public static void setRingtone(Context context, File file) {
        if (!file.exists()) {
            throw new IllegalArgumentException("File not found: " + file.getAbsolutePath());
        }
        // Changing the default ringtone is a system setting; from Android 6 the user grants it on
        // the settings screen opened here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(context)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            throw new SecurityException("Allow modifying system settings, then try again");
        }

        String path = file.getAbsolutePath();
        ContentResolver resolver = context.getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        Uri ringtoneUri = null;

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

        Cursor cursor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? null
                : resolver.query(contentUri, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ringtoneUri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }

        if (ringtoneUri != null) {
            resolver.update(ringtoneUri, values, null, null);
        } else {
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            String mimeType = dot < 0 ? null : MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.US));
            values.put(MediaStore.MediaColumns.TITLE, dot > 0 ? name.substring(0, dot) : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
                ringtoneUri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (ringtoneUri != null) {
                    try (OutputStream out = resolver.openOutputStream(ringtoneUri)) {
                        Files.copy(file.toPath(), out);
                    } catch (IOException e) {
                        throw new IllegalStateException("Can't set " + name + " as the ringtone", e);
                    }
                }
            } else {
                values.put(MediaStore.MediaColumns.DATA, path);
                ringtoneUri = resolver.insert(contentUri, values);
            }
        }

        if (ringtoneUri == null) {
            throw new IllegalStateException("Can't set " + file.getName() + " as the ringtone");
        }
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtoneUri);
    }
}
