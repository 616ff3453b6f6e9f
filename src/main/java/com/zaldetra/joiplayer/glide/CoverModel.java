/*
 * Records where a track's cover can come from, reading the files' modification times once at
 * construction.
 */
package com.zaldetra.joiplayer.glide;

import java.io.File;

public class CoverModel {
    public String customCoverPath;
    public String audioPath;

    public long customCoverModified;
    public long audioModified;

    public CoverModel(String customCoverPath, String audioPath) {
        this.customCoverPath = customCoverPath;
        this.audioPath = audioPath;
        if (customCoverPath != null) {
            File customCover = new File(customCoverPath);
            if (customCover.exists())
                this.customCoverModified = customCover.lastModified();
        }
        this.audioModified = new File(audioPath).lastModified();
    }
}
