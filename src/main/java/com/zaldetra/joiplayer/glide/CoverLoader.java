/*
 * Glide model loader that pairs each CoverModel with a CoverKey for caching and a CoverFetcher for
 * decoding. Its factory builds a new loader every time Glide asks for one.
 */
package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class CoverLoader implements ModelLoader<CoverModel, Bitmap> {

    public CoverLoader() {
        this(null);
    }

    // The model cache is accepted but not used.
    public CoverLoader(ModelCache<String, String> audioPathCache) {

    }

    @Override
    public LoadData<Bitmap> buildLoadData(CoverModel model, int width, int height, Options options) {
        // Width and height play no part here; the key depends only on the audio path and the two
        // modification times held by the model.
        return new LoadData<Bitmap>(new CoverKey(model),new CoverFetcher(model));
    }
    @Override
    public boolean handles(CoverModel model) {
        Log.d("modelloader",model.customCoverPath);
        // Every CoverModel is accepted.
        return true;
    }

    public static class CoverLoaderFactory implements ModelLoaderFactory<CoverModel, Bitmap>{
        @Override
        public ModelLoader<CoverModel, Bitmap> build(MultiModelLoaderFactory multiFactory) {
            Log.d("modelloader","factory build");
            return new CoverLoader();
        }

        @Override
        public void teardown() {
        }
    }
}
