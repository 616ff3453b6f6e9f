/*
 * Glide model loader that claims String models prefixed with "artist_" and turns each one into an
 * ArtistImageFetcher, cached under a key made from the whole model string. The nested factory
 * creates a fresh loader on every build call.
 */
package com.zaldetra.joiplayer.glide;

import android.util.Log;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class ArtistImageLoader implements ModelLoader<String, InputStream> {

    @Override
    public boolean handles(String s) {
        // Strings without the prefix are declined, which leaves them to the other String loaders
        // in the registry.
        return s.startsWith("artist_");
    }

    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(String s, int width, int height, Options options) {
        return new ModelLoader.LoadData<>(new ObjectKey(s), new ArtistImageFetcher(s));
    }

    public static class ArtistImageLoaderFactory implements ModelLoaderFactory<String, InputStream>{

        @Override
        public ModelLoader<String, InputStream> build(MultiModelLoaderFactory multiFactory) {
            Log.d("modelloader", "factory build");
            return new ArtistImageLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
