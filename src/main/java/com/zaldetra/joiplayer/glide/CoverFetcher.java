/*
 * Produces a cover Bitmap for a CoverModel. A custom cover file on disk takes priority; otherwise
 * the art embedded in the audio file is read through util.CoverLoader, which shares its simple
 * name with the Glide loader in this package. The whole load completes inside loadData and keeps
 * no resources afterwards, so cleanup has nothing to release.
 */
package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

import java.io.File;
import java.io.FileNotFoundException;

public class CoverFetcher implements com.bumptech.glide.load.data.DataFetcher<Bitmap> {

    private volatile boolean cancelled;
    private final CoverModel model;

    public CoverFetcher(CoverModel model) {
        this.model = model;
    }

    @Override
    public void loadData(Priority priority, DataCallback<? super Bitmap> callback) {
        Log.d("modelloader",model.customCoverPath+" in loadData()");
        File customCoverFile = new File(model.customCoverPath);
        // The custom file is decoded at full size, and this branch does not consult the cancel
        // flag.
        if (customCoverFile.exists()){
            Log.d("loadData", "out try");
            Bitmap bitmap = BitmapFactory.decodeFile(customCoverFile.getAbsolutePath());
            callback.onDataReady(bitmap);
        }else {
            // No custom cover file, fall back to the art embedded in the audio file
            Log.d("loadData","get tag album art");
            String audioPath = model.audioPath;
            if (audioPath == null){
                callback.onLoadFailed(new FileNotFoundException(audioPath));
                return;
            }
            // The volatile flag lets a cancel from another thread skip the embedded-art read; in
            // that case the callback receives null rather than a failure.
            if (cancelled){
                callback.onDataReady((Bitmap) null);
                return;
            }

            Bitmap bitmap = com.zaldetra.joiplayer.util.CoverLoader.loadCover(audioPath);
            if (bitmap != null){
                callback.onDataReady(bitmap);
            }else{
                callback.onLoadFailed(new Exception("no cover data"));
            }
        }

    }

    @Override
    public void cleanup() {
    }

    @Override
    public void cancel() {
        Log.d("coverfetcher","canceled");
        cancelled = true;
    }

    @Override
    public DataSource getDataSource() {
        return DataSource.LOCAL;
    }

    @Override
    public Class<Bitmap> getDataClass() {
        return Bitmap.class;
    }

}
