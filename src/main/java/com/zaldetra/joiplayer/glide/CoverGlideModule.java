package com.zaldetra.joiplayer.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.a.a.e_2;
import com.a.a.f_2;

import java.io.InputStream;

public class CoverGlideModule extends com.a.a.e.a_2 {

    @Override
    public void a(Context context, e_2 imageLoader, com.a.a.j registry) {
        Log.d("MyGlideMoudle","registerComponents()");
        // Registers two loaders: CoverModel to Bitmap, and String to InputStream for "artist_"
        // names.
        registry.b(CoverModel.class, Bitmap.class,new CoverLoader.CoverLoaderFactory());
        registry.b(String.class,InputStream.class,new ArtistImageLoader.ArtistImageLoaderFactory());
    }

    @Override
    public void a(Context context, f_2 builder) {
        Log.d("MyGlideModule", "applyOptions()");
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        // Example: a 256 MB heap gives 32 MB, and that size is used for both caches below.
        final int cacheSize = maxMemory / 8;
        Log.d("MyGlideModule", "Max runtime memory " + cacheSize);
        builder.a(new com.a.a.c.b.b.g((long) cacheSize));
        builder.a(new com.a.a.c.b.a.k((long) cacheSize));
    }
}
