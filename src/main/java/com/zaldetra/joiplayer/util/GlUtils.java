package com.zaldetra.joiplayer.util;

import android.opengl.GLES20;
import android.util.Log;

/**
 * GL error checks, called on the GL thread after GL calls. The callers go on with their work, so
 * an error is drained and logged, not thrown.
 */
public class GlUtils {
    private static final String TAG = "GlUtils";

    /**
     * Drains every pending GL error and logs each with the calling stack.
     */
    public static void checkGlError() {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, "glError 0x" + Integer.toHexString(error), new Throwable());
        }
    }

    /**
     * The same check under the other name.
     */
    public static void checkError() {
        checkGlError();
    }
}
