/*
 * Registers the app's two model loaders with Glide and sizes its memory caches.
 */
package com.zaldetra.joiplayer.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.InputStream;

public class CoverGlideModule extends com.bumptech.glide.module.AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide imageLoader, com.bumptech.glide.Registry registry) {
        Log.d("MyGlideMoudle","registerComponents()");
        // prepend places these loaders ahead of Glide's built-in ones, so "artist_" strings reach
        // ArtistImageLoader before the default String loaders see them.
        registry.prepend(CoverModel.class, Bitmap.class,new CoverLoader.CoverLoaderFactory());
        registry.prepend(String.class,InputStream.class,new ArtistImageLoader.ArtistImageLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        Log.d("MyGlideModule", "applyOptions()");
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // The memory cache and the bitmap pool each get an eighth of the heap limit; for example,
        // a limit of 268435456 bytes gives 33554432 bytes to each.
        final int cacheSize = maxMemory / 8;
        Log.d("MyGlideModule", "Max runtime memory " + cacheSize);
        builder.setMemoryCache(new com.bumptech.glide.load.engine.cache.LruResourceCache((long) cacheSize));
        builder.setBitmapPool(new com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool((long) cacheSize));
    }
}
