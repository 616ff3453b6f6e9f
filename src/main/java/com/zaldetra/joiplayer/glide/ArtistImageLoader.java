package com.zaldetra.joiplayer.glide;

import android.util.Log;

import com.a.a.c.c.n;
import com.a.a.c.c.o;
import com.a.a.c.c.r;

import java.io.InputStream;

public class ArtistImageLoader implements n<String, InputStream> {

    @Override
    public boolean a(String s) {
        // This loader handles only strings that start with "artist_".
        return s.startsWith("artist_");
    }

    @Override
    public n.a_2<InputStream> a(String s, int width, int height, com.a.a.c.k options) {
        // The whole prefixed string is both the key and the fetcher input. The fetcher removes the
        // prefix itself.
        return new n.a_2<>(new com.a.a.h.b_2(s), new ArtistImageFetcher(s));
    }

    public static class ArtistImageLoaderFactory implements o<String, InputStream>{

        @Override
        public n<String, InputStream> a(r multiFactory) {
            Log.d("modelloader", "factory build");
            return new ArtistImageLoader();
        }
    }
}
