/*
 * Process-wide store of up to three cover bitmaps, keyed by an int derived from the audio and
 * custom cover paths. Any put made while the store is full first drops the earliest inserted
 * entry. clear() recycles the stored bitmaps, so callers must stop drawing bitmaps they got from
 * get() before clearing.
 */
package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CoverMemoryCache {
    private static volatile CoverMemoryCache instance;
    private static LinkedHashMap<Integer, Bitmap> bitmaps;

    private int maxSize = 3;

    private CoverMemoryCache() {
        // maxSize only sets the initial capacity of the map; put enforces the three-entry limit.
        bitmaps = new LinkedHashMap<>(maxSize);
    }

    public static CoverMemoryCache getInstance() {
        if (instance == null) {
            synchronized (CoverMemoryCache.class) {
                if (instance == null)
                    instance = new CoverMemoryCache();
            }
        }
        return instance;
    }

    private int hashKey(String audioPath, String customCoverPath){
        // The key is the wrapping int sum of the two path hash codes (hashes 10 and -3 give 7);
        // both paths must be non-null.
        return audioPath.hashCode() + customCoverPath.hashCode();
    }
    public Bitmap get(CoverModel model){
        return bitmaps.get(hashKey(model.audioPath,model.customCoverPath));
    }

    public void put(CoverModel model, Bitmap bitmap){
        put(model.audioPath,model.customCoverPath,bitmap);
    }
    public void put(String audioPath, String customCoverPath, Bitmap bitmap){
        // Evict the oldest entry once the cache is full
        if (bitmaps.size() == maxSize){
            // LinkedHashMap iterates in insertion order, so the first entry is the earliest one
            // inserted; putting an existing key again does not move it to the end.
            Iterator<Map.Entry<Integer, Bitmap>> entryIterator = bitmaps.entrySet().iterator();
            if (entryIterator.hasNext()){
                Map.Entry<Integer, Bitmap> next = entryIterator.next();
                bitmaps.remove(next.getKey());
            }
        }
        bitmaps.put(hashKey(audioPath,customCoverPath),bitmap);
    }

    public boolean remove(String audioPath,String customCoverPath){
        if (bitmaps.containsKey(hashKey(audioPath,customCoverPath))){
            bitmaps.remove(hashKey(audioPath,customCoverPath));
            return true;
        }
        return false;
    }

    public void clear(){
        for (Map.Entry<Integer, Bitmap> integerBitmapEntry : bitmaps.entrySet()) {
            Bitmap bitmap = integerBitmapEntry.getValue();
            if (!bitmap.isRecycled())
                bitmap.recycle();
        }
        bitmaps.clear();
    }

    public boolean contains(CoverModel model){
        return bitmaps.containsKey(hashKey(model.audioPath,model.customCoverPath));
    }
    public boolean contains(String audioPath,String customCoverPath){
        return bitmaps.containsKey(hashKey(audioPath,customCoverPath));
    }
}
