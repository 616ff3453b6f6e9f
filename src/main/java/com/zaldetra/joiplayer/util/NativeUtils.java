/*
 * Declares functions implemented in the player-core native library, which the static block loads
 * when the class initialises. CoverLoader decodes getCoverBytes output as an image, and the tag
 * editor saves through writeTag.
 */
package com.zaldetra.joiplayer.util;

import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;

public class NativeUtils {

	static {
		System.loadLibrary("player-core");
	}

	/*
	Track输出专用函数
	 */
	public static native Track ffmpegGetTrack(String path);
	public static native Track getTrack(String path);

	public static native String parseTag(String path);


	public static native boolean writeTag(Tag tag);

	public static native Tag getTag(String path);

	public static native byte[] getCoverBytes(String path, String type);

	public static native  String stringFromJNI();
	public static native  String libraryInfo();
	public static native  String outputInfo();
	public static native  String ffmpegInfo();

}
