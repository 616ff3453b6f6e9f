/*
 * Styles an activity's status and navigation bars from two settings codes read through
 * AppSettings: "0" gives a transparent bar with light or dark icons, "1" uses a color resource,
 * and anything else gives black. Icon shade is switched by toggling light-bar bits in the view's
 * system UI visibility, plus a reflective MIUI window flag for the status bar. Bar colors change
 * only on API 21 and up. Smaller helpers read a view's on-screen position, hit-test a point
 * against a view's translated bounds, and hide or show the navigation bar.
 */
package com.zaldetra.joiplayer.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import com.zaldetra.joiplayer.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Utils about Status Bar setting.
 */

public class StatusBarUtils {

    public static int getLocationX(View view){
        // Each call does a fresh lookup, so reading both X and Y this way queries the view twice.
        int[] loc = getLocationOnScreen(view);
        return loc[0];
    }

    public static int getLocationY(View view){
        int[] loc = getLocationOnScreen(view);
        return loc[1];
    }

    public static int[] getLocationOnScreen(View view){
        int[] loc = new int[2];
        // Filled with the view's top-left corner in screen coordinates.
        view.getLocationOnScreen(loc);
        return loc;
    }

    /**
     * Apply the configured status bar and navigation bar style.
     * @param context the activity to set.
     */
    public static void setImmersive(Activity context, View statusBar, boolean isColorfull){
        // Same as applyImmersive with forceDark off.
        applyImmersive(context, statusBar, isColorfull, false);
    }

    /**
     * statusBar serves as the decor view whose system UI flags change; on MIUI its context must be
     * an Activity because of the cast in the light-status-bar helpers.
     */
    public static void applyImmersive(Activity context, View statusBar, boolean isColorfull, boolean forceDark){
        // Status bar //
        String statusBarSetting = AppSettings.getStatusBarStyle(context);
        if("0".equals(statusBarSetting)){
            // The light flag means dark icons, so colorful content or forceDark keeps light icons
            // over the transparent bar.
            if (isColorfull || forceDark) {
                clearLightStatusBar(statusBar);
            } else {
                setLightStatusBar(statusBar);
            }
            setStatusBarTransparent(context.getWindow());
        }else if("1".equals(statusBarSetting)){
            clearLightStatusBar(statusBar);
            setStatusBarColor(context.getWindow(),context.getResources().getColor(R.color.immersive_status_bar));
        }else{
            clearLightStatusBar(statusBar);
            setStatusBarBlack(context.getWindow());
        }

        // Navigation bar //
        String navigationBarSetting = AppSettings.getNavigationBarStyle(context);
        if ("0".equals(navigationBarSetting)){
            setNavigationBarTransparent(context.getWindow());
            // Settings "1" and the others below leave the light-navigation flag as it was.
            if (isColorfull || forceDark) {
                clearLightNavigationBar(statusBar);
            } else {
                setLightNavigationBar(statusBar);
            }
        } else if ("1".equals(navigationBarSetting)){
            setNavigationBarColor(context.getWindow(),context.getResources().getColor(R.color.immersive_nav_bar));
        } else {
            setNavigationBarBlack(context.getWindow());
        }
    }

    public static void setLightStatusBar(View decor){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // OR sets only the light-status bit and keeps every other visibility flag.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if(MiuiUtils.isMiui()){
            setMiuiStatusBarDarkMode(true, (Activity) decor.getContext());
        }
    }

    public static void clearLightStatusBar(View decor){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            // AND with the complement clears just this bit.
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        if(MiuiUtils.isMiui()){
            setMiuiStatusBarDarkMode(false, (Activity) decor.getContext());
        }
    }

    public static void setLightNavigationBar(View decor){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR );
        }
    }

    public static void clearLightNavigationBar(View decor){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    public static void setMiuiStatusBarDarkMode(boolean darkmode, Activity activity) {
        Class<? extends Window> clazz = activity.getWindow().getClass();
        try {
            Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
            // The field is static, so the object passed to getInt is not used.
            int darkModeFlag = field.getInt(layoutParams);
            Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
            // setExtraFlags takes a value and a mask: passing the flag sets it, 0 clears it, and
            // the mask limits the change to that one bit. Any reflective failure is printed and
            // ignored.
            extraFlagField.invoke(activity.getWindow(), darkmode ? darkModeFlag : 0, darkModeFlag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setStatusBarTransparent(Window window){
        if(DisplayUtils.isLollipop()){
            // Color 0 is fully transparent in ARGB.
            window.setStatusBarColor(0);
        }
    }

    public static void setStatusBarBlack(Window window){
        if(DisplayUtils.isLollipop()){
            window.setStatusBarColor(Color.BLACK);
        }
    }

    public static void setStatusBarColor(Window window, int color){
        if(DisplayUtils.isLollipop()){
            window.setStatusBarColor(color);
        }
    }

    public static void setNavigationBarBlack(Window window){
        if(DisplayUtils.isLollipop()){
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    public static void setNavigationBarTransparent(Window window){
        if(DisplayUtils.isLollipop()){
            window.setNavigationBarColor(Color.TRANSPARENT);
        }
    }

    public static void setNavigationBarColor(Window window, int color){
        if(DisplayUtils.isLollipop()){
            window.setNavigationBarColor(color);
        }
    }

    public static boolean isPointInView(View v, int x, int y){
        // Translation is rounded to whole pixels: 4.6 becomes 5, so a view with left 10 is tested
        // from 15. Bounds are in the parent's coordinates and inclusive on every edge, so x equal
        // to right still counts as inside.
        int translationX = (int) (v.getTranslationX()+0.5f);
        int translationY = (int) (v.getTranslationY()+0.5f);
        int left = v.getLeft()+translationX;
        int right = v.getRight()+translationX;
        int top =  v.getTop()+translationY;
        int bottom = v.getBottom()+translationY;
        return (x>=left&&x<=right&&y>=top&&y<=bottom);
    }

    public static void hideNavigationBar(View decor){
        // The sticky-immersive flag needs API 19, so older versions do nothing.
        if(Build.VERSION.SDK_INT<19) return;
        // Replaces every flag, so light-bar bits set earlier are dropped.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void showNavigationBar(View decor){
        if(Build.VERSION.SDK_INT<19) return;
        // Clears only these two bits and keeps the rest.
        int visibility = decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION  & ~View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decor.setSystemUiVisibility(visibility);
    }

}
