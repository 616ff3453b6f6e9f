/*
 * Finds cover art for audio tracks and runs MediaStore audio queries. getArtwork2 and
 * getArtworkFromPath try sources in order: first the cover file MediaUtils.getCoverFile gives for
 * the track's path, then an embedded cover read by CoverLoader and passed through
 * BitmapUtils.resizeToMax with 1024. getArtwork2 then falls back to MediaStore album art, and both
 * can end with the bundled default picture. loadAlbumBitmap reads art through a file descriptor
 * and records each successful result in the shared static sLastBitmap. All members are static, so
 * every caller shares the same option objects and fields.
 */
package com.zaldetra.joiplayer.player;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.util.LongSparseArray;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.util.BitmapUtils;
import com.zaldetra.joiplayer.util.CoverLoader;
import com.zaldetra.joiplayer.util.MediaStoreUtils;
import com.zaldetra.joiplayer.util.MediaUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class AlbumArtLoader {

    public static MediaPlaybackInterface artworkSource = null;
    private static final HashMap<Context, Object> contextCache = new HashMap<Context, Object>();
    private static final long[] EMPTY_LONG_ARRAY = new long[0];
    private static Bitmap sLastBitmap = null;
    private static final BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    /**
     * Default decode options shared by every stream decode in getArtwork2, so changing a field
     * here changes all of those decodes.
     */
    private static final BitmapFactory.Options sBitmapOptionsCache = new BitmapFactory.Options();
    private static final Uri sArtworkUri = Uri
            .parse("content://media/external/audio/albumart");
    private static final LongSparseArray<Drawable> sArtCache = new LongSparseArray<Drawable>();
    private static int sArtId = -1;
    private static final String baseAudioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();

    /**
     * Returns the integer in the first column of the first row the media provider gives for its
     * fs_id URI, or -1 when the query yields no cursor. The cursor is closed before returning.
     */
    public static int getFsId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse("content://media/external/fs_id");
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int id = -1;
        if (cursor != null) {
            cursor.moveToFirst();
            id = cursor.getInt(0);
            cursor.close();
        }
        return id;
    }

    /**
     * Runs the same query with no row limit, because a limit of 0 leaves the URI unchanged.
     */
    public static Cursor queryAudio(Context context, Uri uri, String[] projection,
                                    final String selection, final String[] selectionValues, String sortOrder) {
        return queryAudioWithLimit(context, uri, projection, selection, selectionValues, sortOrder, 0);
    }

    //Queries
    public static Cursor queryAudioWithLimit(Context context, Uri uri, String[] projection,
                                             final String selection, final String[] selectionValues, String sortOrder, int limit) {
        // A positive limit is added as a limit query parameter, so 20 turns the URI into
        // …?limit=20, while zero or a negative value sends the URI as given. Null comes back when
        // there is no resolver or the provider throws UnsupportedOperationException, so callers
        // must null-check the cursor.
        try {
            ContentResolver resolver = context.getContentResolver();
            if (resolver == null) {
                return null;
            }
            if (limit > 0) {
                uri = uri.buildUpon().appendQueryParameter("limit", "" + limit).build();
            }
            return resolver.query(uri, projection, selection, selectionValues, sortOrder);
        } catch (UnsupportedOperationException ex) {
            return null;
        }
    }

    /**
     * At least one id must be non-negative. With a negative songId the album id goes into the
     * media path; otherwise the album id is appended to the album art URI. A missing file gives
     * null. Each successful decode is kept in sLastBitmap.
     */
    private static Bitmap loadAlbumBitmap(Context context, long albumId, long songId) {
        if (songId < 0 && albumId < 0)
            throw new IllegalArgumentException("Must specify an album or a song id");

        Bitmap bm = null;
        try {
            // Both branches open the URI read-only and close the descriptor in finally, even when
            // decoding throws.
            if (songId < 0) {
                Uri uri = Uri.parse("content://media/external/audio/media/" + albumId + "/albumart");

                ParcelFileDescriptor pfd = context.getContentResolver()
                        .openFileDescriptor(uri, "r");
                if (pfd != null) {
                    try {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        bm = BitmapFactory.decodeFileDescriptor(fd);
                    } finally {
                        pfd.close();
                    }
                }
            } else {

                Uri uri = ContentUris.withAppendedId(sArtworkUri, albumId);
                ParcelFileDescriptor pfd = context.getContentResolver()
                        .openFileDescriptor(uri, "r");

                if (pfd != null) {
                    try {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        bm = BitmapFactory.decodeFileDescriptor(fd);
                    } finally {
                        pfd.close();
                    }
                }
            }
        } catch (IllegalStateException ex) {

        } catch (FileNotFoundException ex) {

        } catch (IOException ex) {

        }
        if (bm != null) {
            sLastBitmap = bm;
        }
        return bm;
    }

    /**
     * Returns the first bitmap found from the custom cover file, the embedded cover, then
     * MediaStore art, and finally the default art when allowdefalt is true.
     */
    public static Bitmap getArtwork2(Context context, long song_id, long album_id,
                                     boolean allowdefalt) {
        String path = MediaStoreUtils.getAudioPathById(context, song_id);
        // A song id with no path in MediaStore yields null before any default is considered, so
        // allowdefalt has no effect in that case.
        if (path == null) {
            return null;
        }
        Log.d("artwprk", "getArtwork():" + path);
        File customCover = MediaUtils.getCoverFile(context, path);
        Log.d("artwprk", "getArtwork() customCover:" + customCover.getAbsolutePath());
        // A readable custom cover is decoded at full size with default options and is not resized.
        if (customCover.exists() && customCover.canRead()) {
            return BitmapFactory.decodeFile(customCover.getAbsolutePath());
        } else {
            Bitmap entireArtwork = CoverLoader.loadCover(path);
            // Embedded art is used only when resizeToMax returns non-null; otherwise the
            // MediaStore sources below are tried.
            if (entireArtwork != null) {
                Bitmap rz = BitmapUtils.resizeToMax(entireArtwork, 1024);
                if (rz != null) {
                    return rz;
                }
            }
        }

        Bitmap bm = null;
        if (album_id < 0) {
            // No album id: read the art stored for the song itself.
            if (song_id >= 0) {
                bm = loadAlbumBitmap(context, song_id, -1);
                if (bm != null) {
                    return bm;
                }
            }
            if (allowdefalt) {
                return getDefaultArtwork(context);
            }
            return null;
        }
        ContentResolver res = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(sArtworkUri, album_id);
        if (uri != null) {
            InputStream in = null;
            try {
                in = res.openInputStream(uri);
                // A successful decode returns from here, and the finally block still closes the
                // stream.
                return BitmapFactory.decodeStream(in, null, sBitmapOptionsCache);
            } catch (FileNotFoundException ex) {
                // No album art thumbnail to stream; decode it through a file descriptor instead.
                bm = loadAlbumBitmap(context, album_id, song_id);
                // A decoded bitmap with no config is copied to RGB_565. If that copy is null, the
                // default art is returned when allowed, and null otherwise.
                if (bm != null) {
                    if (bm.getConfig() == null) {
                        bm = bm.copy(Bitmap.Config.RGB_565, false);
                        if (bm == null && allowdefalt) {
                            return getDefaultArtwork(context);
                        }
                    }
                } else if (allowdefalt) {
                    bm = getDefaultArtwork(context);
                }
                return bm;
            } finally {
                // Close failures are swallowed so they cannot replace the bitmap being returned.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException ex) {
                }
            }
        }
        return null;
    }

    /**
     * Follows the same first two steps as getArtwork2 but starts from a file path and never
     * consults MediaStore. isPersistJob decides whether a miss yields the default art or null.
     */
    public static Bitmap getArtworkFromPath(Context context, String path, boolean isPersistJob) {
        if (path != null) {
            Log.d("artwork", "getArtwork():" + path);
            File customCover = MediaUtils.getCoverFile(context, path);
            Log.d("artwork", "getArtwork() customCover:" + customCover.getAbsolutePath());
            if (customCover.exists() && customCover.canRead()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 takes 2 bytes per pixel instead of the 4 used by ARGB_8888, which halves
                // the memory the cover needs.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                return BitmapFactory.decodeFile(customCover.getAbsolutePath(), options);
            } else {
                Bitmap cover = CoverLoader.loadCover(path);
                if (cover != null) {
                    Bitmap rz = BitmapUtils.resizeToMax(cover, 1024);
                    // The original is recycled only when resizing produced a new bitmap. If
                    // resizeToMax hands back the same object, recycling it would leave the caller
                    // an unusable bitmap.
                    if (rz != cover) {
                        cover.recycle();
                    }
                    if (rz != null) {
                        return rz;
                    }
                }
            }
        }

        if (isPersistJob) {
            return getDefaultArtwork(context);
        } else {
            return null;
        }
    }

    /**
     * Decodes the bundled default_album_art drawable as a raw stream in RGB_565, and the
     * SuppressLint covers passing a drawable id to openRawResource. The stream is closed even if
     * decoding throws.
     */
    @SuppressLint("ResourceType")
    private static Bitmap getDefaultArtwork(Context context) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        InputStream is = context.getResources().openRawResource(R.drawable.default_album_art);
        try {
            return BitmapFactory.decodeStream(is, null, opts);
        } finally {
            try {
                is.close();
            } catch (IOException ex) {
            }
        }
    }
}
