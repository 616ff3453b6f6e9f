package com.zaldetra.joiplayer.stub;

import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.wav.WavOptions;
import org.jaudiotagger.audio.wav.WavSaveOptions;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the native FFmpeg library player-core, tag side: the JNI functions of
 * stubs/player-core/player_core.c forward NativeUtils' native methods here. Tags, duration and
 * cover are read from the file, and tags written to it, through jaudiotagger (the formats it
 * reads: mp3, m4a, flac, ogg, wav, wma, aif(f), dsf...); a file it can't read gives null, as an
 * unreadable file does to the engine. NativePlayer's methods go to PlayerEngine.
 */
public final class PlayerCore {

    private static final Logger JAUDIOTAGGER_LOG = Logger.getLogger("org.jaudiotagger");

    static {
        JAUDIOTAGGER_LOG.setLevel(Level.OFF);
        // WAV: the ID3 chunk holds every field (the RIFF INFO chunk has no lyrics); INFO fields
        // fill in where it is empty, and writing keeps both chunks in step.
        TagOptionSingleton.getInstance().setWavOptions(WavOptions.READ_ID3_ONLY_AND_SYNC);
        TagOptionSingleton.getInstance().setWavSaveOptions(WavSaveOptions.SAVE_BOTH_AND_SYNC);
    }

    private PlayerCore() {
    }

    private static AudioFile read(String path) {
        try {
            return AudioFileIO.read(new File(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** The field's first value, without the NULs that end RIFF INFO texts; "" if none. */
    private static String first(org.jaudiotagger.tag.Tag tag, FieldKey key) {
        try {
            return tag == null ? "" : tag.getFirst(key).replaceAll("\\x00+$", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** The leading digits of a tag value as a number ("3/12" gives 3, "2019-05-01" 2019), else 0. */
    private static int number(String value) {
        int end = 0;
        while (end < value.length() && end < 9 && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(value.substring(0, end));
    }

    /** Duration in ms of a file, or -1 when it can't be read. */
    static int duration(String path) {
        AudioFile file = read(path);
        return file == null ? -1 : (int) Math.round(file.getAudioHeader().getPreciseTrackLength() * 1000);
    }

    public static Track getTrack(String path) {
        AudioFile file = read(path);
        if (file == null) {
            return null;
        }
        org.jaudiotagger.tag.Tag tag = file.getTag();
        return new Track(path, path.substring(0, path.lastIndexOf('/') + 1),
                first(tag, FieldKey.TITLE), first(tag, FieldKey.ARTIST), first(tag, FieldKey.ALBUM),
                number(first(tag, FieldKey.TRACK)),
                (int) Math.round(file.getAudioHeader().getPreciseTrackLength() * 1000),
                new File(path).lastModified() / 1000);
    }

    /** FFmpeg's own demuxer path in the library; here the same reading as getTrack. */
    public static Track ffmpegGetTrack(String path) {
        return getTrack(path);
    }

    public static Tag getTag(String path) {
        AudioFile file = read(path);
        if (file == null) {
            return null;
        }
        org.jaudiotagger.tag.Tag t = file.getTag();
        Tag tag = new Tag();
        tag.path = path;
        tag.title = first(t, FieldKey.TITLE);
        tag.artist = first(t, FieldKey.ARTIST);
        tag.album = first(t, FieldKey.ALBUM);
        tag.albumArtist = first(t, FieldKey.ALBUM_ARTIST);
        tag.year = number(first(t, FieldKey.YEAR));
        tag.genre = first(t, FieldKey.GENRE);
        tag.comment = first(t, FieldKey.COMMENT);
        tag.lyrics = first(t, FieldKey.LYRICS);
        return tag;
    }

    /** Writes every field of tag to its file; an empty (or null) field, or year 0, is removed. */
    public static boolean writeTag(Tag tag) {
        AudioFile file = read(tag.path);
        if (file == null) {
            return false;
        }
        try {
            org.jaudiotagger.tag.Tag t = file.getTagOrCreateAndSetDefault();
            set(t, FieldKey.TITLE, tag.title);
            set(t, FieldKey.ARTIST, tag.artist);
            set(t, FieldKey.ALBUM, tag.album);
            set(t, FieldKey.ALBUM_ARTIST, tag.albumArtist);
            set(t, FieldKey.YEAR, tag.year > 0 ? String.valueOf(tag.year) : null);
            set(t, FieldKey.GENRE, tag.genre);
            set(t, FieldKey.COMMENT, tag.comment);
            set(t, FieldKey.LYRICS, tag.lyrics);
            file.commit();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void set(org.jaudiotagger.tag.Tag t, FieldKey key, String value) throws Exception {
        if (value == null || value.isEmpty()) {
            t.deleteField(key);
        } else {
            t.setField(key, value);
        }
    }

    /** The first embedded picture; type (the caller's decoder hint) doesn't matter here. */
    public static byte[] getCoverBytes(String path, String type) {
        AudioFile file = read(path);
        Artwork artwork = file == null || file.getTag() == null ? null : file.getTag().getFirstArtwork();
        return artwork == null ? null : artwork.getBinaryData();
    }

    public static String stringFromJNI() {
        return "player-core stand-in (Java, no FFmpeg)";
    }

    public static String libraryInfo() {
        return "player-core stand-in, tags through jaudiotagger 3.0.1";
    }

    public static String outputInfo() {
        return "none: the player-core stand-in plays a position clock without sound";
    }

    /** The decoders on the first line (LibInfoActivity shows only that one). */
    public static String ffmpegInfo() {
        return "none (player-core stand-in without FFmpeg)\nspectrum from WAV, AIFF and AU samples";
    }
}
