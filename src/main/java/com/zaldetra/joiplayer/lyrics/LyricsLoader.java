/*
 * Finds lyrics for a track and parses the LRC format into Lyrics. loadAsync runs the search on an
 * I/O thread and hands the result, possibly null, to the subclass on the main thread. The search
 * tries, in order, lyrics embedded in the file's tag, an .lrc file beside the audio, a cached copy
 * in the app cache directory and, when enabled in settings, an online search whose raw text is
 * then written to that cache. Every text source goes through parseLrc, and tag text without
 * timestamps is kept as unsynced lines instead.
 */
package com.zaldetra.joiplayer.lyrics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;

import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.util.NativeUtils;
import com.zaldetra.joiplayer.util.NetworkUtils;
import com.zaldetra.joiplayer.util.AppSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 歌词查找／读取／缓存
 */

public abstract class LyricsLoader {

    /**
     * track.b, d and e are passed to loadLyrics as path, title and artist; a null track emits
     * null. The onError(Throwable) callback hands the exception text to onError.
     */
    public void loadAsync(Context context, Track track){
        // Only the emitted result crosses threads: loadLyrics runs on Schedulers.io() and
        // onLyricsLoaded on the Android main thread. An exception thrown while loading is
        // delivered as onError instead of onLyricsLoaded.
        Observable.create(new Observable.OnSubscribe<Lyrics>() {
            @Override
            public void call(Subscriber<? super Lyrics> emitter) {
                Lyrics lyrics = null;
                if(track == null){
                    lyrics = null;
                }else {
                    lyrics = loadLyrics(context, AppSettings.isOnlineLyricsEnabled(context), track.path,track.title,track.artist);
                }
                emitter.onNext(lyrics);
                emitter.onCompleted();
            }
        }).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Lyrics>() {
            @Override
            public void onError(Throwable e) {
                LyricsLoader.this.onError(e.toString());
            }

            @Override
            public void onCompleted() {
            }

            @Override
            public void onNext(Lyrics lyrics) {
                onLyricsLoaded(lyrics);
            }
        });
    }

    public abstract void onLyricsLoaded(Lyrics lyrics);

    public abstract void onError(String msg);

    /**
     * path must contain '.', or lastIndexOf returns -1 and substring(0, -1) throws. basePath is
     * the path without its last extension, so "/music/a/song.mp3" gives "/music/a/song".
     */
    private Lyrics loadLyrics(Context context, boolean online, String path, String title, String artist) {
        int index = path.lastIndexOf('.');
        String basePath = path.substring(0, index);
        Log.d("lyrics", "path:" + basePath + " lastIndexOf" + path.lastIndexOf('.'));
        Lyrics lyrics = null;
        //本地
        lyrics = loadFromTag(path);
        //文件
        if (lyrics != null) {
            // Tag lyrics return at once, with source 0.
            return lyrics;
        }
        // Lyrics from either .lrc file keep the default source of 0, like tag lyrics.
        lyrics = loadLrcFile(basePath + ".lrc");

        //1.tag
        //2.lrc file
        //3.cache
        //4.online
        if (lyrics == null) {
            // The second try appends ".lrc" to the full file name, for example
            // "/music/a/song.mp3.lrc".
            lyrics = loadLrcFile(path + ".lrc");
        }
        File file = null;
        if (lyrics == null) {
            // The cache name is the decimal String.hashCode of the file name after the last '/',
            // so "/music/a/song.mp3" uses the hash of "song.mp3". The hash can be negative, giving
            // a leading '-', and files with the same name in different folders share one cache
            // entry.
            String md5 = String.valueOf(path.substring(basePath.lastIndexOf('/') + 1).hashCode());
            String name = md5 + ".lrc";
            file = new File(context.getCacheDir(), name);
            lyrics = loadLrcFile(file.getAbsolutePath());
            if (lyrics != null) {
                lyrics.source = 1;//缓存
                return lyrics;
            }
        }
        // file is always set here, because this branch runs only when lyrics is still null and the
        // cache branch above has run.
        if (lyrics == null && online) {
            lyrics = searchOnline(file, title, artist);
            if (lyrics != null) {
                lyrics.source = 3;//在线
            }
        }
        Log.d("lyrics", "loaded lyrics:" + lyrics);
        return lyrics;
    }

    public Lyrics loadLrcFile(String path) {
        // Only the all-lower and all-upper spellings of the extension are tried, so "x.lrc" looks
        // for "x.lrc" and then "x.LRC". A path without '.' throws, as in loadLyrics.
        String name = path.substring(0, path.lastIndexOf("."));
        String ext = path.substring(path.lastIndexOf("."), path.length());
        String extLower = ext.toLowerCase();
        String extUpper = ext.toUpperCase();
        File file = new File(name + extLower);
        Log.d("lyrics", "load file:" + file.getAbsolutePath());
        if (!file.exists()) {
            file = new File(name + extUpper);
            if (!file.exists()) {
                return null;
            }
        }
        // A file with no timed line gives null from parseLrc, the same as a missing file.
        return parseLrc(readFile(file));
    }

    private String readFile(File file){
        // Reads one char at a time in the platform default charset. If reading fails part way, the
        // text read so far is returned, or an empty string if the file could not be opened.
        StringBuffer sb = new StringBuffer();
        InputStreamReader reader = null;
        int ch;
        try {
            FileInputStream is = new FileInputStream(file);
            reader = new InputStreamReader(is);
            while((ch=reader.read()) != -1){
                sb.append((char)ch);
            }
            is.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
            if(reader != null){
                try{
                    reader.close();
                }catch (Exception e2){

                }
            }
        }
        return sb.toString();
    }

    /**
     * Overwrites the file with content and returns true on success, or false after any failure.
     */
    private boolean writeFile(File file,String content){
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(file);
            fileWriter.write(content);
            fileWriter.flush();
            fileWriter.close();
            return true;
        }catch (Exception e){
            if(fileWriter != null){
                try {
                    fileWriter.close();
                } catch (IOException e1) {
                }
            }
        }
        return false;
    }

    private Lyrics loadFromTag(String path) {
        Tag tag = NativeUtils.getTag(path);
        // Text made only of spaces counts as no lyrics.
        if (tag == null || TextUtils.isEmpty(tag.lyrics.replaceAll(" ", ""))) {
            return null;
        }
        Lyrics lyrics = parseLrc(tag.lyrics);
        if (lyrics == null) {
            // Tag text with no timestamps becomes unsynced lyrics keyed by line number, so "a\nb"
            // gives {0: "a", 1: "b"}.
            TreeMap<Long, String> lines = new TreeMap<>();
            BufferedReader reader = new BufferedReader(new StringReader(tag.lyrics));
            String line;
            long num = 0;
            try {
                while ((line = reader.readLine())!= null){
                    lines.put(num++,line);
                }
            } catch (IOException e) {

            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            lyrics = new Lyrics();
            lyrics.lines = lines;
            lyrics.synced = false;
        }
        // source 0 marks lyrics found in the tag, for both synced and unsynced results.
        lyrics.source = 0;
        return lyrics;
    }

    private Lyrics parseLrc(String content) {
        // Every timed line must end in \n to match the line pattern below, so a missing final
        // newline is added. Empty content yields no timed line.
        if (!content.endsWith("\n")) {
            content = content + "\n";
        }
        Lyrics lyrics = new Lyrics();
        lyrics.synced = true;

        // Metadata tags may appear anywhere in the text and only the first match of each is used;
        // "." does not cross a newline, so each value ends within its own line.
        Matcher m = Pattern.compile("\\[ti:(.*)\\]").matcher(content);
        if (m.find()) {
            lyrics.title = m.group(1);
        }
        m = Pattern.compile("\\[ar:(.*)\\]").matcher(content);
        if (m.find()) {
            lyrics.artist = m.group(1);
        }
        m = Pattern.compile("\\[t_time:\\((.*)\\)\\]").matcher(content);
        if (m.find()) {
            lyrics.totalTime = m.group(1);
        }
        // ".+" is greedy, so group 1 runs from the first '[' to the last ']' on a line.
        // "[00:10.00][00:20.00]Hi" yields both stamps with the text "Hi", stored under 10000 and
        // 20000. Metadata lines have no text after ']' and are dropped by the empty check.
        m = Pattern.compile("(\\[.+\\])(.*)\\n").matcher(content);
        // The unescaped '.' before the fraction matches any character, so "[01:23:45]" parses the
        // same as "[01:23.45]".
        Pattern timePattern = Pattern.compile("\\[(\\d+):(\\d+).(\\d+)\\]");
        while (m.find()) {
            String timeStr = m.group(1);
            String lineStr = m.group(2);
            if (lineStr.equals("") || lineStr.equals(" ")) {
                continue;
            }
            Matcher m2 = timePattern.matcher(timeStr);
            while (m2.find()) {
                try {
                    long minutes = Integer.parseInt(m2.group(1));
                    long seconds = Integer.parseInt(m2.group(2));
                    // The digits after the point are a fraction of a second: [01:23.45] gives
                    // 1*60000 + 23*1000 + 450 = 83450, and [01:23.456] gives 83456.
                    long millisec = Integer.parseInt((m2.group(3) + "00").substring(0, 3));
                    long time = minutes*60*1000 + seconds * 1000 + millisec;
                    // A repeated time keeps the text of the later line.
                    lyrics.lines.put(time, lineStr);
                } catch (Exception e) {
                    // A stamp whose digits overflow int stops the stamps after it on that line,
                    // while the earlier ones stay.
                    break;
                }
            }
        }

        // Returns null rather than empty lyrics when no timed line was found, which the callers
        // treat as not found.
        if (lyrics.lines.size() == 0) {
            return null;
        }
        return lyrics;
    }

    public Lyrics searchOnline(File cacheFile, String title, String artist) {
        try {
            // The query joins title and artist with a space and asks for up to 20 results.
            String param = "s=" + title + " " + artist + "&limit=20&type=1";
            String result = NetworkUtils.httpPost("http://music.163.com/api/search/get", param);
            if(result.length() ==0){
                return null;
            }
            Log.d("lyric",result);
            JSONObject resultJSON = new JSONObject(result);
            resultJSON = resultJSON.getJSONObject("result");
            JSONArray songs = resultJSON.getJSONArray("songs");
            if(songs.length() == 0){
                return null;
            }
            int len = songs.length();
            // Titles are compared without spaces or case, and either may contain the other. An
            // empty title is contained in every name, so the first candidate whose artists match
            // is taken.
            String name = title.toLowerCase().replaceAll(" ","");
            long id = -1L;
            artists:for(int i=0;i<len;i++){
                String gotName = songs.getJSONObject(i).getString("name");
                JSONArray gotArtists = songs.getJSONObject(i).getJSONArray("artists");
                // The artist string is split on '/'. A candidate with a different artist count
                // is skipped. Otherwise every returned artist
                // must equal one requested name, ignoring case, so "A/B" matches [b, a].
                String[] requestArtists = artist.split("/");
                if(requestArtists.length != gotArtists.length()){
                    Log.d("lyric","artists not match, request:"+requestArtists+" got:" + gotArtists.toString());
                    continue artists;
                }
                boolean firstMatch = false;
                String gotNameLowerCase = gotName.toLowerCase().replaceAll(" ","");
                Log.d("lyric","request name:"+name+" got name:" + gotName);
                if(gotNameLowerCase.contains(name) || name.contains(gotNameLowerCase)){
                    for(int j=0;j<gotArtists.length();j++){
                        boolean fullMatch = false;
                        String gotArtistName = gotArtists.getJSONObject(j).getString("name").toLowerCase();
                        for(String ra:requestArtists){
                            if(gotArtistName.equals(ra.toLowerCase())){
                                fullMatch = true;
                                break;
                            }
                        }
                        if(!fullMatch){
                          Log.d("lyric","artists not match, request:"+requestArtists+" got:" + gotArtists.toString());
                          continue artists;
                        }
                    }
                    // Reached only when every returned artist matched. firstMatch then stops the
                    // loop at this candidate, so the earliest match in result order wins.
                    firstMatch = true;
                }
                if(firstMatch){
                    id = songs.getJSONObject(i).getLong("id");
                    Log.d("lyric","got! song id:"+id);
                    break;
                }
            }
            // No candidate passed both the title and the artist checks.
            if(id == -1){
                return null;
            }
            result = NetworkUtils.httpGet("http://music.163.com/api/song/lyric","os=pc&id="+id+"&lv=-1&kv=-1&tv=-1");
            if(result.isEmpty()){
                return null;
            }
            resultJSON = new JSONObject(result);
            resultJSON = resultJSON.getJSONObject("lrc");
            String resultLyrics = resultJSON.getString("lyric");
            if(resultLyrics.isEmpty()){
                return null;
            }
            if(cacheFile != null){
                // The raw text is cached even if parseLrc below finds no timed line in it, and the
                // result of the write is not checked.
                writeFile(cacheFile,resultLyrics);
                Log.d("lyrics","cache file:" + cacheFile.getAbsolutePath());
            }
            return parseLrc(resultLyrics);
        } catch (JSONException e) {
            return null;
        }
    }

}
