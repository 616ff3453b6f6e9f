package com.zaldetra.joiplayer.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.a.a.i_2;
import com.zaldetra.joiplayer.util.AudioCoverUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Uses the custom cover file when it exists and otherwise the art embedded in the audio file.
 */
public class CoverFetcher implements com.a.a.c.a.d<Bitmap> {

    /**
     * Volatile, so a cancel set from another thread is seen by the loading thread.
     */
    private volatile boolean cancelled;
    private final CoverModel model;

    public CoverFetcher(CoverModel model) {
        this.model = model;
    }

    @Override
    public void a(i_2 priority, a_2<? super Bitmap> callback) {
        Log.d("modelloader",model.customCoverPath+" in loadData()");
        // customCoverPath must be non-null, because new File throws NullPointerException for null.
        File customCoverFile = new File(model.customCoverPath);
        if (customCoverFile.exists()){
            Log.d("loadData", "out try");
            // decodeFile returns null for a file it cannot decode, and that null is passed on as
            // the result.
            Bitmap bitmap = BitmapFactory.decodeFile(customCoverFile.getAbsolutePath());
            callback.a(bitmap);
        }else {
            // No custom cover file, fall back to the art embedded in the audio file
            Log.d("loadData","get tag album art");
            String audioPath = model.audioPath;
            if (audioPath == null){
                if (cancelled){
                    callback.a(new FileNotFoundException(audioPath));
                }
                return;
            }
            if (cancelled){
                callback.a((Bitmap) null);
            }

            Bitmap bitmap = AudioCoverUtils.loadCover(audioPath);
            // When loadCover returns null, the callback gets an error instead of a null bitmap.
            if (bitmap != null){
                callback.a(bitmap);
            }else{
                callback.a(new Exception("no cover data"));
            }
        }

    }

    @Override
    public void b() {
    }

    @Override
    public void c() {
        Log.d("coverfetcher","canceled");
        cancelled = true;
    }

    @Override
    public com.a.a.c.a_2 d() {
        return com.a.a.c.a_2.LOCAL;
    }

    @Override
    public Class<Bitmap> a() {
        return Bitmap.class;
    }

}
