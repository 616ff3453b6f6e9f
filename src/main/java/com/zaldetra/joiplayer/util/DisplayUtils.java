/*
 * Static helpers for Android apps: API-level checks, checking and requesting write-storage
 * permission, dp-to-pixel conversion, task color, sharing a file through a chooser, and reading
 * the screen size. shareFile is the one longer path: it builds a content or file URI depending on
 * API level, takes the MIME type from getMimeType, and shows a toast if any step throws.
 */
package com.zaldetra.joiplayer.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.zaldetra.joiplayer.R;

import java.io.File;

/**
 * Utils for screen display.
 */

public class DisplayUtils{

    /**
     * Test whether is android 5.0+
     * @return whether is lollipop
     */
    public static boolean isLollipop(){
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Test whether is android 6.0+
     * @return whether is marshmallow
     */
    public static boolean isMarshmallow(){
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean isOreo(){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isWriteStorageDenied(Activity context){
        if(context==null){return false;}
        // A null activity and any API level below 16 both return false, the same answer as a
        // granted permission.
        return Build.VERSION.SDK_INT >= 16 && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWriteStorageDeniedForContext(Context context){
        if(context==null){return false;}
        return Build.VERSION.SDK_INT >= 16 && ActivityCompat.checkSelfPermission(context,Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void requestWriteStorage(Activity context){
        // Request code 0; the result reaches the activity's permission callback with that code.
        ActivityCompat.requestPermissions(context,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},0);
    }

    public static boolean isNougat(){
        return Build.VERSION.SDK_INT >= 24;
    }

    /**
     * dp to pixel.
     * @param dp dp.
     * @return pixel.
     */
    public static int dpToPx(Context c, float dp){
        float scale = c.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive values to the nearest pixel: 10dp at
        // density 2.625 gives 26.25 + 0.5 = 26.75, so 26. Negative results truncate toward zero,
        // so -10dp gives -25.
        return (int)(dp*scale+0.5f);
    }

    public static float dpToPxFloat(Context c, float dp){
        float scale = c.getResources().getDisplayMetrics().density;
        // The 0.5 offset stays in the result without truncation, so 10dp at density 2 gives 20.5,
        // not 20.
        return dp*scale+0.5f;
    }

    /**
     * Get media Type from File path.
     * @param filePath file path.
     * @return media type.
     */
    private static String getMimeType(String filePath){
        // Kept when the path is null or the retriever throws a RuntimeException; otherwise the
        // extracted metadata value replaces it.
        String type = "*/*";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if(filePath!=null){
            try{
                retriever.setDataSource(filePath);
                type = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            }catch (RuntimeException e){
                // The finally block still releases the retriever before this value is returned,
                // and errors from release are ignored.
                return type;
            }finally{
                try{
                    retriever.release();
                }catch (Exception ignored){
                }
            }
        }
        return type;
    }

    public static void setTaskColor(Activity context, int color){
        if(isLollipop()){
            // Null label and icon, so only the task color is set; below API 21 the call is
            // skipped.
            ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(null,null,color);
            context.setTaskDescription(taskDescription);
        }
    }

    public static void shareFile(Context context, File file, String sharingTitle){
        try{
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if(isNougat()){
                //should use provider for Android N
                Uri uri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",file);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }else{
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            }
            String type = getMimeType(file.getAbsolutePath());
            shareIntent.setType(type);
            // setFlags replaces all earlier flags, so the read-URI grant must be added after it.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(shareIntent,sharingTitle));
        }catch (Exception e){
            // Any exception from building the URI, reading the type or starting the activity ends
            // here with a short toast.
            Toast.makeText(context, R.string.share_failed_msg,Toast.LENGTH_SHORT).show();
            return;
        }
    }

    public static int[] getScreenSize(Context context){
        // Returned as {width, height} in pixels; both stay 0 when no WindowManager is available.
        int[] screenSize = new int[2];
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            screenSize[0] = screenWidth;
            screenSize[1] = screenHeight;
        }
        return screenSize;
    }


}
