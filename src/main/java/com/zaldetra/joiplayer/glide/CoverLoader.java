package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;
import android.util.Log;

import com.a.a.c.c.n;
import com.a.a.c.c.o;
import com.a.a.c.c.r;

/**
 * Pairs each CoverModel with a CoverKey and a CoverFetcher. Width, height and options do not
 * affect the result.
 */
public class CoverLoader implements n<CoverModel, Bitmap> {

    public CoverLoader() {
        this(null);
    }

    // The model cache is accepted but not used.
    public CoverLoader(com.a.a.c.c.m<String, String> audioPathCache) {

    }

    @Override
    public a_2<Bitmap> a(CoverModel model, int width, int height, com.a.a.c.k options) {
        return new a_2<Bitmap>(new CoverKey(model),new CoverFetcher(model));
    }
    @Override
    public boolean a(CoverModel model) {
        Log.d("modelloader",model.customCoverPath);
        // Every CoverModel is accepted.
        return true;
    }

    /**
     * Each call builds a new loader with no path cache.
     */
    public static class CoverLoaderFactory implements o<CoverModel, Bitmap>{
        @Override
        public n<CoverModel, Bitmap> a(r multiFactory) {
            Log.d("modelloader","factory build");
            return new CoverLoader();
        }
    }
}
