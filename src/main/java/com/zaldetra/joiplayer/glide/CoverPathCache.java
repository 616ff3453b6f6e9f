/*
 * Memoizes one CoverModel per audio path and derives the custom cover location inside the app's
 * covers directory. refresh() rebuilds an entry so that the current modification times are read,
 * which changes its CoverKey.
 */
package com.zaldetra.joiplayer.glide;

import android.content.Context;

import com.zaldetra.joiplayer.util.MediaUtils;

import java.util.HashMap;
import java.util.Map;

public class CoverPathCache {
    private String coverDirectory;

    private Map<String, CoverModel> cache = new HashMap<>();

    private static volatile CoverPathCache instance;

    private CoverPathCache(Context context) {
        coverDirectory = MediaUtils.getCoversDirectory(context).getAbsolutePath();
    }

    /**
     * Only the first call uses its context; later calls return the existing instance whatever
     * context they pass.
     */
    public static CoverPathCache getInstance(Context context) {
        if (instance == null) {
            synchronized (CoverPathCache.class) {
                if (instance == null)
                    instance = new CoverPathCache(context);
            }
        }
        return instance;
    }

    public CoverModel getCover(String audioPath) {
        if (cache.containsKey(audioPath)) {
            return cache.get(audioPath);
        }
        String customCoverPath = null;
        // Example: "/music/Song.mp3" maps to coverDirectory + "/Song.jpg". A path with no dot
        // makes substring throw; the error is logged and the model is built with a null custom
        // path.
        try {
            // The custom cover is a .jpg named after the audio file, without its extension
            customCoverPath = coverDirectory + "/" +
                    audioPath.substring(audioPath.lastIndexOf('/') + 1, audioPath.lastIndexOf('.')) +
                    ".jpg";
        }catch (Exception e){
            com.crashlytics.android.Crashlytics.logException(new Exception(e.getMessage()+"--"+audioPath));
        }
        CoverModel model = new CoverModel(customCoverPath, audioPath);
        cache.put(audioPath, model);
        return model;
    }

    public void clear(){
        cache.clear();
    }

    public void refresh(String audioPath) {
        if (cache.containsKey(audioPath)) {
            cache.remove(audioPath);
        }
        getCover(audioPath);
    }
}
