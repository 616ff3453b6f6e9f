/*
 * Collects file-system helpers for an audio player: cache sizing and clearing, audio-extension
 * checks, fixed locations for cover and background images, JPEG saving, text reading, and track
 * scanning. scanTracks drives the main path. collectAudioFiles walks folders using isAudioFile,
 * and each audio file is read into a Track by NativeUtils. When a .cue file sits beside the audio
 * file, readTextFile and parseCueTracks split that Track into one Track per cue entry with its own
 * offset and duration. No state is shared between calls apart from the files on disk.
 */
package com.zaldetra.joiplayer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.zaldetra.joiplayer.library.Track;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 媒体工具 - 封装各类与文件读取分析相关的方法
 */
public class MediaUtils {

    /**
     * All debug output in this class goes through here under the tag given by the caller.
     */
    private static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
    }
    /**
     * 支持的音频格式
     */
    public static final String[] audioExtensions = new String[]{
            "mp3",
            "m4a",
            "flac",
            "ape",
            "wav",
            "wma",
            "ogg",
            "tta",
            "aac",
            "aiff",
            "aif",
            "aifc",
            "afc",
            "tak",
            "opus",
            "dff",
            "dsf", "mpc"
    };

    /**
     * 清除图片缓存
     *
     * @param context 上下文
     */
    public static void clearImageCache(Context context) {
        // Clears Glide's whole disk cache; Glide requires this call to be made off the main
        // thread.
        Glide.get(context).clearDiskCache();
    }

    /**
     * 获取图片缓存大小
     *
     * @param context 上下文
     * @return 缓存大小
     */
    public static long getImageCacheSize(Context context) {

        try {
            // Sums a fixed subfolder of the app cache dir; a missing folder or any exception gives
            // 0.
            File file = new File(context.getCacheDir() + "/image_manager_disk_cache");
            if (!file.exists()) {
                return 0;
            }
            return getFolderSize(file);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }
    /**
     * 获取文件夹大小
     *
     * @param file File实例
     * @return long值
     */
    public static long getFolderSize(File file) {
        // Adds file lengths recursively through subfolders. If listFiles gives null, the resulting
        // exception is caught and the size counted so far is returned.
        long size = 0;
        try {
            File[] fileList = file.listFiles();
            for (int i = 0; i < fileList.length; i++) {
                if (fileList[i].isDirectory()) {
                    size = size + getFolderSize(fileList[i]);
                } else {
                    size = size + fileList[i].length();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    public static void deleteLyricsCache(Context context) {
        // Only files ending in ".lrc" directly in the cache dir are matched; subfolders are not
        // searched.
        File[] files = context.getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".lrc");
            }
        });
        for (File file : files) {
            // Each delete result is ignored, so a file that fails to delete is skipped silently.
            file.delete();
        }
    }

    public static long getLyricsCacheSize(Context context) {
        long size = 0;
        // Uses the same top-level ".lrc" filter as deleteLyricsCache, so the size reported here
        // matches what that method removes.
        File[] files = context.getCacheDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.endsWith(".lrc");
            }
        });
        for(File file: files) {
            size += file.length();
        }
        return size;
    }

    /**
     * 判断文件是否为音频文件
     *
     * @param file 文件
     * @return 是否为音频文件
     */
    public static boolean isAudioFile(File file) {
        String filePath = file.getAbsolutePath();
        return hasAudioExtension(filePath);
    }

    /**
     * 判断文件名是否包含音乐后缀
     *
     * @param filePath 文件路径
     * @return 是否为音频文件
     */
    public static boolean hasAudioExtension(String filePath) {
        // The loop scans from the end and decrements past the dot, so on a break the index sits
        // one before the dot. Example: for "/a/song.FLAC" the dot is at 7, so the index stops at
        // 6, substring(8) gives "FLAC", and its lower case "flac" is in the list. Without a dot
        // the loop runs out at -1 and false is returned.
        int extensionDotPosition = filePath.length() - 1;
        while (extensionDotPosition >= 0) {
            if (filePath.charAt(extensionDotPosition--) == '.') {
                break;
            }
        }
        if (extensionDotPosition == -1) {
            return false;
        }
        String extension = filePath.substring(extensionDotPosition + 2, filePath.length());
        // The match ignores case, but a dot only in a folder name yields text like "b/song", which
        // never matches.
        return Arrays.asList(audioExtensions).contains(extension.toLowerCase());
    }

    /**
     * 给定的路径是否为AAC音频文件
     *
     * @param path 文件或文件夹的绝对路径
     * @return boolean
     */
    public static boolean isAacFile(String path) {
        // Null or empty paths are false; otherwise the test is a case-insensitive ".aac" suffix.
        if ((path == null)||(path.equals(""))) {
            return false;
        }
        path = path.toLowerCase();
        return path.endsWith(".aac");
    }

    /**
     * 获取文件扩展名（不含点）
     *
     * @param path 文件路径
     * @return 扩展名，没有扩展名时返回null
     */
    public static String getExtension(String path) {
        if (!TextUtils.isEmpty(path) && path.contains(".")) {
            // Returns the text after the last dot, so "a." gives "" and a dot inside a folder name
            // gives the rest of the path.
            return path.substring(path.lastIndexOf('.') + 1);
        }
        return null;
    }

    /**
     * 根据音频文件名获取对应的封面文件
     *
     * @param context  Context
     * @param fileName 音频文件绝对路径
     * @return File
     */
    public static File getCoverFile(Context context, String fileName) {
        // The name between the last '/' and the last '.' becomes the cover name, so "/music/a.mp3"
        // maps to covers/a.jpg. The path must contain a '.' after its last '/', or substring
        // throws.
        String sourceFileName = fileName.substring(fileName.lastIndexOf('/') + 1, fileName.lastIndexOf('.'));
        return new File(getCoversDirectory(context), sourceFileName + ".jpg");
    }

    /**
     * 获取原始自定义背景图片文件
     *
     * @param context  Context
     * @return File
     */
    public static File getOriginalBgFile(Context context) {
        return new File(context.getFilesDir(), "custom_bg_original.jpg");
    }

    /**
     * 获取临时图片文件
     */
    public static File getTempBgFile(Context context) {
        return new File(context.getFilesDir(), "bg_tmp.jpg");
    }

    /**
     * 获取自定义背景图片文件
     */
    public static File getCustomBgFile(Context context) {
        return new File(context.getFilesDir(), "custom_bg.jpg");
    }

    public static boolean deleteCustomBackgrounds(Context context) {
        // Returns true only when the original file existed and was deleted and the custom file was
        // either absent or deleted. The non-short-circuit & makes the second delete run even when
        // success is already false.
        boolean success = false;
        File tmp = getOriginalBgFile(context);
        if (tmp.exists()) {
            success = tmp.delete();
        }
        tmp = getCustomBgFile(context);
        if (tmp.exists()) {
            success = success & tmp.delete();
        }
        return success;
    }

    /**
     * 获取封面文件夹
     *
     * @param context Context
     * @return File
     */
    public static File getCoversDirectory(Context context) {
        // Covers live under the shared external storage root, not in app-private storage.
        File sdcard = Environment.getExternalStorageDirectory();
        return new File(sdcard, "/Pictures/covers/");
    }

    public static boolean createNoMediaFile(Context context) {
        // The parent covers folder is not created here, so createNewFile throws when it is missing
        // and false is returned.
        File file = new File(getCoversDirectory(context), ".nomedia");
        if (!file.exists()) {
            try {
                logDebug("check", file.getAbsolutePath());
                // True is returned once createNewFile returns without throwing, whatever boolean
                // it gives.
                file.createNewFile();
                return true;
            } catch (IOException e) {
                Log.e("check", e.getMessage());
                e.printStackTrace();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * 保存图片为jpg文件
     *
     * @param bitmap   Bitmap对象
     * @param destFile 目标jpg文件
     * @param quality  JPEG压缩质量
     * @return 文件是否写入成功
     */
    public static boolean saveBitmapAsJpeg(Bitmap bitmap, File destFile, int quality) {
        try {
            // Missing parent folders and the file are created first; an existing file is truncated
            // by the output stream.
            if (!destFile.exists()) {
                destFile.getParentFile().mkdirs();
                destFile.createNewFile();
            }

            FileOutputStream out = new FileOutputStream(destFile);
            try {
                // The boolean result of compress is ignored, so true below means only that no
                // IOException occurred; quality follows Bitmap.compress's 0-100 range.
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } finally {
                // Closing in finally releases the file even when compress or flush throws.
                out.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static String readTextFile(File file, boolean autoDetectEncoding) {
        String result = null;
        FileInputStream in = null;
        try {
            InputStreamReader streamReader;
            if (autoDetectEncoding) {
                EncodingDetector encoding = new EncodingDetector();
                // EncodingDetector gives a charset name or null; null falls back to the platform
                // default charset.
                String charSet = encoding.detectFileCharset(file);
                if (charSet != null) {
                    streamReader = new InputStreamReader((in = new FileInputStream(file)), charSet);
                } else {
                    streamReader = new InputStreamReader((in = new FileInputStream(file)));
                }
            } else {
                streamReader = new InputStreamReader((in = new FileInputStream(file)));
            }
            BufferedReader reader = new BufferedReader(streamReader);

            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips each line terminator and "\n" is appended after every line,
            // including the last, so "\r\n" files come back with "\n" only.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            result = sb.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logDebug("Scan Track", e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            logDebug("Scan Track", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
            logDebug("Scan Track", e.toString());
        } finally {
            // The raw stream is closed again here so it is released even when reading throws
            // before reader.close runs.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }

        return result;
    }

    public static String replaceExtension(String oldPath, String newExtension){
        // Replaces the text after the last dot: "/m/a.flac" with "cue" gives "/m/a.cue". A path
        // with no dot is returned unchanged.
        int position = oldPath.lastIndexOf('.');
        if (position >= 0) {
            return oldPath.substring(0, position) + "." + newExtension;
        } else {
            return oldPath;
        }
    }

    /**
     * @param minimumDurationInMs
     *            minimum duration of a file to be up for selection
     * @param filePaths
     *            the array of files to add to the list
     * @return the songs
     */
    public static List<Track> scanTracks(int minimumDurationInMs, String[] filePaths) {

        // 将文件路径分解为文件列表
        List<String> files = new ArrayList<>();
        // An empty array gives null, while input that finds no audio gives an empty list, so
        // callers must handle both.
        if (filePaths.length == 0) {
            return null;
        } else {
            // 遍历文件或文件夹，将音频文件收集到一个新列表
            for (String filePath : filePaths) {
                collectAudioFiles(filePath, files);
            }
        }

        // 逐个扫描音频文件
        List<Track> allTracks = new ArrayList<Track>();
        for (String audioFile : files) {
            // 获取到音频文件的路径后，试读取基本信息，获得Track实例
            logDebug("Scan Track", "audio file: " + audioFile);
            // Files ending in .aac are read through the ffmpeg-based NativeUtils call; every other
            // file goes through getTrack.
            Track track = isAacFile(audioFile) ? NativeUtils.ffmpegGetTrack(audioFile) : NativeUtils.getTrack(audioFile);
            if (track != null) {
                logDebug("Scan Track", "Track not null, duration:" + track.duration);
            }

            // Null tracks and tracks shorter than the minimum are dropped before any cue handling.
            if (track != null) {
                // 过滤过短的音频
                if (track.duration >= minimumDurationInMs) {
                    // 当歌曲标题为空
                    if (TextUtils.isEmpty(track.title)) {
                        // The file name without extension becomes the title: "/m/Song.mp3" gives
                        // "Song".
                        int fileNameStartPosition = audioFile.lastIndexOf('/');
                        int fileNameEndPosition = audioFile.lastIndexOf('.');
                        track.title = audioFile.substring(fileNameStartPosition + 1, fileNameEndPosition);
                    }

                    // 尝试解析cue文件中的Track
                    String cuePath = replaceExtension(track.path, "cue");
                    // The cue sheet must share the audio file's path apart from its extension, for
                    // example "/m/album.cue" beside "/m/album.flac".
                    File cue = new File(cuePath);
                    List<Track> cueTracks = null;
                    if (cue.exists() && cue.isFile() && cue.canRead()) {
                        logDebug("Scan Track", "cue file available: " + cue.getAbsolutePath());
                        cueTracks = parseCueTracks(track, cue);
                        logDebug("Scan Track", "cue tracks: " + (cueTracks != null ? cueTracks.size() : null));
                    }
                    // Any non-null cue result replaces the whole-file track, so a readable cue
                    // with no TRACK entries makes that file add nothing.
                    if (cueTracks != null) {
                        allTracks.addAll(cueTracks);
                    } else {
                        logDebug("Scan Track", "add track " + track.path);
                        allTracks.add(track);
                    }
                }
            }
        }
        logDebug("Scan Track", "all tracks " + allTracks.size());
        return allTracks;
    }

    /**
     * Splits one audio file's Track into per-entry Tracks from the cue text. The returned list is
     * sorted by offset with durations filled in, or null when the cue file cannot be read.
     */
    private static List<Track> parseCueTracks(Track track, File cue) {
        // 读取cue文件
        String cueContent = readTextFile(cue, true);
        logDebug("Scan Track", "cue right here 001");
        if (cueContent != null) {
            logDebug("Scan Track", "cue right here 01");
            List<Track> tracks = new ArrayList<>();
            // 第一个FILE行之前为专辑元数据
            Pattern firstFileLinePattern = Pattern.compile("(.*)(?m)^FILE\\s\".*?\".*?$", Pattern.DOTALL);
            logDebug("Scan Track", "content:" + cueContent);
            Matcher matcher = firstFileLinePattern.matcher(cueContent);
            String cueHead = null;
            String albumTitle, albumPerformer;
            if (matcher.find()) {
                cueHead = matcher.group(1);
                logDebug("Scan Track", "cue head:\n" + cueHead);
                // 获取专辑标题与作者
                Pattern albumPattern;
                Matcher albumMatcher;
                // 获取专辑标题
                albumPattern = Pattern.compile("TITLE\\s\"(.*)\"");
                albumMatcher = albumPattern.matcher(cueHead);
                // Takes the first TITLE in the head; the greedy (.*) without DOTALL stops at the
                // last quote on that line.
                albumTitle = albumMatcher.find()?albumMatcher.group(1):null;
                // 获取专辑作者
                albumPattern = Pattern.compile("PERFORMER\\s\"(.*)\"");
                albumMatcher = albumPattern.matcher(cueHead);
                albumPerformer = albumMatcher.find()?albumMatcher.group(1):null;
            } else {
                albumTitle = null;
                albumPerformer = null;
            }
            // 提取Track信息
            Pattern tracksPattern = Pattern.compile("(.*)(?m)^FILE\\s\".*?\".*?$(.*)", Pattern.DOTALL);
            // As above, group 2 is everything after the last FILE line, which holds the TRACK
            // blocks.
            Matcher trackMatcher = tracksPattern.matcher(cueContent);
            if (trackMatcher.find()) {
                // The appended "TRACK" gives the lookahead an end point, so the last block is
                // matched too.
                String trackInfo = trackMatcher.group(2) + "\nTRACK";
                // ?= positive lookahead
                Pattern trackDetailPattern = Pattern.compile("TRACK\\s(.*?)\\s.*?(?=TRACK)", Pattern.DOTALL);
                // Each match runs from one "TRACK " to just before the next TRACK; group 1 is the
                // token after TRACK, such as "01" in "TRACK 01 AUDIO".
                Matcher trackDetailMatcher = trackDetailPattern.matcher(trackInfo);
                // Indexes follow match order and are fixed before the sort by offset below.
                int track_index = 1;
                while (trackDetailMatcher.find()) {
                    String currentTrackInfo = trackDetailMatcher.group();
                    logDebug("Scan Track", "cue track:\n" + currentTrackInfo);
                    // 从单个Track中提取关键信息：标题、艺术家、时间
                    // 标题
                    Pattern trackTitlePattern = Pattern.compile("TITLE\\s\"(.*)\"");
                    // TITLE and PERFORMER are searched only within the current block, so
                    // album-level values are not picked up here.
                    Matcher trackTitleMatcher = trackTitlePattern.matcher(currentTrackInfo);
                    String trackTitle = trackTitleMatcher.find()? trackTitleMatcher.group(1):null;
                    // 艺术家
                    Pattern trackArtistPattern = Pattern.compile("PERFORMER\\s\"(.*)\"");
                    Matcher trackArtistMatcher = trackArtistPattern.matcher(currentTrackInfo);
                    String trackArtist = trackArtistMatcher.find()? trackArtistMatcher.group(1):null;
                    // 时间
                    Pattern trackOffsetInMsPattern = Pattern.compile("INDEX.*?(\\d*):(\\d*):(\\d*)");
                    // Only the first INDEX in the block supplies the offset.
                    Matcher trackOffsetInMsMatcher = trackOffsetInMsPattern.matcher(currentTrackInfo);
                    int trackOffsetInMs = 0;
                    if (trackOffsetInMsMatcher.find()) {
                        String m = trackOffsetInMsMatcher.group(1);
                        String s = trackOffsetInMsMatcher.group(2);
                        String ff = trackOffsetInMsMatcher.group(3);
                        try {
                            int mInt = Integer.parseInt(m);
                            int sInt = Integer.parseInt(s);
                            int ffInt = Integer.parseInt(ff);
                            // The fields are read as minutes, seconds and frames of 1/75 s:
                            // "03:20:50" gives 3*60000 + 20*1000 + 50*1000/75 = 200667 ms. An empty
                            // or unparsable field leaves the offset at 0.
                            trackOffsetInMs = mInt * 60 * 1000 + sInt * 1000 + Math.round(ffInt * 1000 / 75f);
                        } catch (Exception ignored) {

                        }
                    }
                    // The + binds only to the fallback, so a block without TITLE gets the album
                    // title, or else the file title, followed by the track token: album "Live"
                    // with TRACK 03 gives "Live03". Every entry shares the file's path, album and
                    // lastModified, and starts with the whole file's duration.
                    Track cueTrack = new Track(track.path, track.folderPath,
                            trackTitle != null ? trackTitle : (albumTitle != null ? albumTitle : track.title) + trackDetailMatcher.group(1),
                            trackArtist != null ? trackArtist : albumPerformer,
                            track.album, track_index++, track.duration, track.lastModified);
                    cueTrack.offset = trackOffsetInMs;
                    cueTrack.fromCue = true;
                    tracks.add(cueTrack);
                }
            }
            // The comparator subtracts millisecond offsets to sort in ascending order. Each
            // duration is then the next offset minus its own, and the last is the file duration
            // minus its offset. Example: offsets 0 and 200667 in a 400000 ms file give 200667 and
            // 199333.
            if (tracks.size() > 0) {
                // sort by offset
                Collections.sort(tracks, new Comparator<Track>() {
                    @Override
                    public int compare(Track t1, Track t2) {
                        int r = t1.offset - t2.offset;
                        return r;
                    }
                });
                // each track's length
                for (int i = 0; i < tracks.size() - 1; ++i) {
                    Track t = tracks.get(i);
                    t.duration = tracks.get(i + 1).offset - tracks.get(i).offset;
                }
                Track lastTrack = tracks.get(tracks.size() - 1);
                lastTrack.duration = track.duration - lastTrack.offset;
            }
            return tracks;
        } else {
            return null;
        }
    }


    /**
     * 根据给定的文件夹路径，将其中所有的音频文件递归式地提取出来
     *
     * @param folderPath 文件夹路径
     * @param result     最终音频文件列表（结果）
     */
    private static void collectAudioFiles(String folderPath, List<String> result) {
        // Only folders are walked: a path naming a single file, or a path that does not exist,
        // adds nothing.
        File f = new File(folderPath);
        if (!f.exists()) { // 不解析不存在的文件或文件夹
            return;
        }
        if (f.isDirectory()) {
            // A null listFiles result, for example for an unreadable folder, is skipped. Files are
            // visited in the order listFiles returns them, with no sorting.
            File[] files = f.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            /* 递归扫描深层次文件 */
                            collectAudioFiles(file.getAbsolutePath(), result);
                        } else {
                            if(isAudioFile(file)){
                                result.add(file.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
    }



}
