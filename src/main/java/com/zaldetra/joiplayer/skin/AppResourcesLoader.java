/*
 * Resolves drawables, dimensions and booleans from an optional installed skin package and falls
 * back to the app's own resources. setSkinPackage loads the skin package's Resources through a
 * package context. Every lookup then maps the app resource id to its type/entry name and looks for
 * an entry with the same name in the skin. When no skin is set, the entry is missing or loading
 * throws, the app's resource is used instead, except in getSkinDrawable, which returns null.
 * Drawables can be tinted either as vector drawables or by wrapping them in TintedBitmapDrawable.
 */
package com.zaldetra.joiplayer.skin;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.annotation.BoolRes;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.text.TextUtils;
import android.util.Log;

import com.zaldetra.joiplayer.ui.drawable.TintedBitmapDrawable;

public class AppResourcesLoader {
    private Resources skinResources;
    private String skinPackage;

    private static AppResourcesLoader instance;
    public static AppResourcesLoader getInstance() {
        if (instance == null) {
            synchronized (AppResourcesLoader.class) {
                if (instance == null) {
                    instance = new AppResourcesLoader();
                }
            }
        }
        return instance;
    }

    private AppResourcesLoader() {
    }

    /**
     * Returns null after logging when the package is not installed; CONTEXT_IGNORE_SECURITY allows
     * a context to be created for another package.
     */
    private Context createSkinContext(Context context, String skinPackageName) {
        Context skinContext = null;
        try {
            skinContext = context.createPackageContext(skinPackageName, Context.CONTEXT_IGNORE_SECURITY);
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("AppResourcesLoader", "Skin package " + skinPackageName + " not found, E: " + ex.toString());
        }
        return skinContext;
    }

    /**
     * Tries the skin's same-named entry first and prefers a vector drawable. With hasInner, a
     * vector is tinted and a non-vector is wrapped in TintedBitmapDrawable; without it, the skin
     * drawable is returned untinted. If there is no skin, no matching entry, or an exception, the
     * app's resource is used, and it is always tinted.
     */
    private Drawable createSkinDrawable(Context context, @DrawableRes int id, @ColorInt int tintColor, boolean hasInner) {
        if (skinResources != null) {
            try {
                int resId = getSkinResId(context, id);
                if (resId != 0) {
                    if (hasInner) {
                        VectorDrawableCompat d = VectorDrawableCompat.create(skinResources, resId, null);
                        if (d != null) {
                            d.setTint(tintColor);
                            return d;
                        } else {
                            return new TintedBitmapDrawable(skinResources, resId, tintColor);
                        }
                    } else {
                        VectorDrawableCompat d = VectorDrawableCompat.create(skinResources, resId, null);
                        return d != null ? d : skinResources.getDrawable(resId);
                    }
                }
            } catch (Exception ex) {
                Log.e("AppResourcesLoader", "unable to load res from skin, id : " + id + " exception: " + ex.toString());
            }
        }
        // The fallback inflates with the context theme, while the skin path passes a null theme.
        VectorDrawableCompat d = VectorDrawableCompat.create(context.getResources(), id, context.getTheme());
        if (d != null) {
            d.setTint(tintColor);
            return d;
        } else {
            return new TintedBitmapDrawable(context.getResources(), id, tintColor);
        }
    }

    /**
     * Returns 0, meaning not found, when no skin is loaded, when the name does not split into
     * exactly type and entry, or when the skin lacks the entry. An unknown appResId makes
     * getResourceName throw, and each caller's catch turns that into the app fallback.
     */
    private int getSkinResId(Context context, int appResId) {
        if (skinResources == null) {
            return 0;
        }
        // full name has the form "package:type/entry"
        String fullName = context.getResources().getResourceName(appResId);
        // For example, "com.zaldetra.joiplayer:drawable/ic_play" becomes "drawable/ic_play", which is
        // looked up as entry "ic_play" of type "drawable" in skinPackage.
        fullName = fullName.substring(fullName.indexOf(':') + 1);
        if (TextUtils.isEmpty(fullName)) {
            return 0;
        }
        // An entry name with another slash splits into more than two parts and is treated as not
        // found.
        String[] pair = fullName.split("/");
        if (pair.length != 2) {
            return 0;
        }
        Log.d("AppResourcesLoader", "app resId:" + appResId + " full name:" + fullName);
        Log.d("AppResourcesLoader", pair[0] + "." + pair[1]);
        // getIdentifier returns 0 when skinPackage has no such entry, and callers then fall back
        // to the app resource.
        return skinResources.getIdentifier(pair[1], pair[0], skinPackage);
    }

    /**
     * Returns the value in pixels, taken from the skin entry when present and otherwise from the
     * app.
     */
    public float getSkinDimension(Context context, @DimenRes int id) {
        if (skinResources != null) {
            try {
                int resId = getSkinResId(context, id);
                if (resId != 0) {
                    return skinResources.getDimension(resId);
                }
            } catch (Exception ex) {
                Log.e("AppResourcesLoader", "unable to load res from skin, id : " + id + " exception: " + ex.toString());
            }
        }
        return context.getResources().getDimension(id);
    }

    /**
     * Unlike createSkinDrawable, this path has no vector drawable handling: with hasInner the skin
     * resource is wrapped in TintedBitmapDrawable, otherwise it is returned untinted. The fallback
     * is always a TintedBitmapDrawable of the app resource.
     */
    public Drawable createDrawable(Context context, @DrawableRes int id, @ColorInt int tintColor, boolean hasInner) {
        if (skinResources != null) {
            try {
                int resId = getSkinResId(context, id);
                if (resId != 0) {
                    if (hasInner) {
                        return new TintedBitmapDrawable(skinResources, resId, tintColor);
                    } else {
                        return skinResources.getDrawable(resId);
                    }
                }
            } catch (Exception ex) {
                Log.e("AppResourcesLoader", "unable to load res from skin, id : " + id + " exception: " + ex.toString());
            }
        }
        return new TintedBitmapDrawable(context.getResources(), id, tintColor);
    }

    /**
     * requiresSkin selects the vector-aware createSkinDrawable, otherwise createDrawable is used;
     * both fall back to the app resource.
     */
    public Drawable loadDrawable(Context context, @DrawableRes int id, @ColorInt int tintColor, boolean requiresSkin, boolean hasInner) {
        if (requiresSkin) {
            return createSkinDrawable(context, id, tintColor, hasInner);
        } else {
            return createDrawable(context, id, tintColor, hasInner);
        }
    }

    /**
     * A null or empty name clears the skin, so every lookup then uses app resources. If the named
     * package is not found, the method returns early and the previous skin stays in effect.
     * Package name and Resources are replaced together, so getIdentifier searches the package
     * those Resources came from.
     */
    public void setSkinPackage(Context context, String packageName) {
        Resources resources = null;
        if (!TextUtils.isEmpty(packageName)) {
            Context ctx = createSkinContext(context, packageName);
            if (ctx == null) {
                return;
            }
            resources = ctx.getResources();
        }
        skinPackage = packageName;
        skinResources = resources;
    }

    public Resources getSkinResources() {
        return skinResources;
    }

    public boolean getSkinBoolean(Context context, @BoolRes int id) {
        if (skinResources != null) {
            try {
                int resId = getSkinResId(context, id);
                if (resId != 0) {
                    return skinResources.getBoolean(resId);
                }
            } catch (Exception ex) {
                Log.e("AppResourcesLoader", "unable to load res from skin, id : " + id + " exception: " + ex.toString());
            }
        }
        return context.getResources().getBoolean(id);
    }

    /**
     * Returns null rather than the app resource when the skin has no usable entry;
     * getDrawableOrDefault adds the fallback on top of this.
     */
    public Drawable getSkinDrawable(Context context, int id) {
        if (skinResources != null) {
            try {
                int resId = getSkinResId(context, id);
                if (resId != 0) {
                    return skinResources.getDrawable(resId);
                }
            } catch (Exception ex) {
                Log.e("AppResourcesLoader", "unable to load res from skin, id : " + id + " exception: " + ex.toString());
            }
        }
        return null;
    }

    public Drawable getDrawableOrDefault(Context context, int id) {
        Drawable d = getSkinDrawable(context, id);
        return d == null ? context.getResources().getDrawable(id) : d;
    }


}
