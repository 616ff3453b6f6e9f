package com.zaldetra.joiplayer.glide;

import android.util.Log;

import java.security.MessageDigest;

/**
 * The key is built from the audio path and the modification times, so editing either file
 * produces a new key, and two files with the same times keep their own covers.
 */
public class CoverKey implements com.bumptech.glide.load.Key {
    private CoverModel model;
    public CoverKey(CoverModel model) {
        this.model = model;
    }

    private String getKeyString() {
        // Example: /a.mp3 with audioModified 1000 and customCoverModified 250 gives
        // "/a.mp3_1000_250".
        return model.audioPath + "_" + model.audioModified + "_" + model.customCoverModified;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update(getKeyString().getBytes(CHARSET));
    }

    /**
     * Compares the two timestamps and the audio path separately. Two keys with equal hashCode can
     * still be unequal, which the equals/hashCode contract allows.
     */
    @Override
    public boolean equals(Object o) {
        String logmsg = "equals:false";
        boolean eqresult = false;
        if (o instanceof CoverKey) {
            CoverModel objectModel = ((CoverKey) o).model;
            if (this.model.customCoverModified != objectModel.customCoverModified){
                logmsg = "check custom cover equals:false";
            }else{
                eqresult = objectModel.audioModified == this.model.audioModified
                        && objectModel.audioPath.equals(this.model.audioPath);
                logmsg = "check audio file equals:"+eqresult;
            }
        }
        Log.d("glidecoverkey",logmsg);
        return eqresult;
    }

    @Override
    public int hashCode() {
        return getKeyString().hashCode();
    }

    @Override
    public String toString() {
        return "AudioCover{" +
                "key=" + getKeyString() +
                '}';
    }
}
