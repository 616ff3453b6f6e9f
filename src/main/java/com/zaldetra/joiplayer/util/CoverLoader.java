/*
 * Decodes embedded cover art into a Bitmap from bytes returned by native code. A null byte array,
 * undecodable data or any exception gives null.
 */
package com.zaldetra.joiplayer.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CoverLoader {
	public static Bitmap loadCover(String path) {
		byte[] buffer = null;
		Bitmap bitmap = null;
		try {
			buffer = NativeUtils.getCoverBytes(path, "ff");
            if (buffer != null) {
                bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            }
		}
		catch (Exception e) {
			e.printStackTrace();
        }
		return bitmap;
	}
}
