/*
 * Builds a cover-picker dialog for one track and applies the cover the user chooses.
 * showCoverChooser inflates a three-column grid, shows the dialog and hands loading to a
 * background task. loadCoverOptions then fills a shared synchronized list in a fixed order: a
 * gallery tile, the saved cover, the embedded art, and one Last.fm image, posting each adapter
 * refresh to the main thread. Clicks and long clicks run on the same executor to save, delete or
 * revert the cover file, then call applyCoverChange to notify the player, drop cached entries and
 * post event 6. The dismiss listener recycles every tile bitmap, so adding tiles, saving a tile
 * and that recycling all hold the list's lock.
 */
package com.zaldetra.joiplayer.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.glide.CoverMemoryCache;
import com.zaldetra.joiplayer.glide.CoverPathCache;
import com.zaldetra.joiplayer.executor.AsyncExecutor;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.ui.adapter.AlbumArtAdapter;
import com.zaldetra.joiplayer.ui.adapter.OnItemClickListener;
import com.zaldetra.joiplayer.ui.adapter.OnItemLongClickListener;
import com.zaldetra.joiplayer.util.BitmapUtils;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.NativeUtils;
import com.zaldetra.joiplayer.util.NetworkUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static; the only state kept between calls is galleryTrackPath.
 */
public class AlbumArtManager {
    /**
     * The track whose cover the gallery pick (request 110) is for; the picked image comes back
     * through the hosting activity, which hands it to applyGalleryCover.
     */
    private static String galleryTrackPath;

    /**
     * Asks Last.fm's track.getinfo for the track's album images and returns the URL of the first
     * entry whose size is "extralarge". Any exception from the request or from parsing, including
     * a missing key, is logged and gives null; a response with no such size also gives null, and
     * the caller then tries the album lookup.
     */
    private static String getTrackCoverUrl(String track, String artist) {
        final String API_KEY = "YOUR_LASTFM_API_KEY";
        String url = "http://ws.audioscrobbler.com/2.0/";
        // Title and artist are URL-encoded so spaces, ampersands and other reserved characters
        // cannot break the query string.
        String params = "method=track.getinfo&track="+Uri.encode(track)+"&artist="+Uri.encode(artist)+"&api_key="+API_KEY+"&format=json";
        String json = NetworkUtils.httpGet(url, params);
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject track_jsonObject = jsonObject.getJSONObject("track");
            if(track_jsonObject == null) return null;
            JSONObject album_jsonObject = track_jsonObject.getJSONObject("album");
            if(album_jsonObject == null) return null;
            JSONArray image_jsonArray = album_jsonObject.getJSONArray("image");
            for (int i = 0; i < image_jsonArray.length(); i++) {
                JSONObject imageJSON = image_jsonArray.getJSONObject(i);
                String size = imageJSON.getString("size");
                if (size.equals("extralarge")) {
                    // In this JSON the "#text" value of an image entry carries the image URL,
                    // which is later handed to Glide.
                    return imageJSON.getString("#text");
                }
            }
        } catch (Exception e) {
            Log.e("AlbumArtManager", e.toString());
        }
        return null;
    }

    /**
     * The Handler created first binds to the calling thread's looper, and every adapter refresh is
     * posted through it, so this must be called on the main thread. With a null trackFilePath the
     * gallery, saved and embedded tiles are never added and item clicks are ignored.
     */
    public static void showCoverChooser(final Context context, final boolean isDark, final String trackFilePath, final String trackTitle, final String trackAlbumTitle, final String trackArtistTitle) {

        final Handler mainHandler = new Handler();
        final int accentColor = context.getResources().getColor(R.color.accent);
        // The themed wrapper makes the inflated grid, adapter and dialog follow the night or day
        // theme.
        final Context contextWrapper = new ContextThemeWrapper(context, isDark? R.style.AppTheme_Night:R.style.AppTheme);

        final View contentView = LayoutInflater.from(contextWrapper).inflate(R.layout.dialog_albumart_chooser, null);
        RecyclerView rv_albumart = (RecyclerView) contentView.findViewById(R.id.rv_albumart);
        rv_albumart.setLayoutManager(new GridLayoutManager(context, 3));
        final AlbumArtAdapter adapter = new AlbumArtAdapter(contextWrapper, isDark, accentColor);
        rv_albumart.setAdapter(adapter);

        // Shared by the loader task, the click workers and the dismiss listener. The synchronized
        // wrapper makes single calls atomic, while compound steps such as iterating,
        // check-then-add and save-before-recycle lock the list explicitly.
        final List<AlbumArtAdapter.AlbumArtItem> albums = Collections.synchronizedList(new ArrayList<AlbumArtAdapter.AlbumArtItem>());

        final AlertDialog dialog = new AlertDialog.Builder(contextWrapper)
                .setTitle(R.string.select_cover)
                .setView(contentView)
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Iterating a synchronized list requires its lock, and holding it also
                        // makes this wait until a save in applyCover or an add in addIfShowing has
                        // finished before any bitmap is recycled.
                        synchronized (albums) {
                            for(AlbumArtAdapter.AlbumArtItem art:albums) {
                                Bitmap bitmap = art.getBitmap();
                                if(bitmap != null) {
                                    try {
                                        bitmap.recycle();
                                    } catch (Exception e) {

                                    }
                                }
                            }
                        }
                    }
                })
                .create();

        DialogUtils.applyDialogBackground(dialog, isDark);

        // The dialog is shown before its title view is looked up, because the dialog's views are
        // only created once it is shown.
        dialog.show();

        final ProgressBar progressBar = new ProgressBar(contextWrapper);

        // Place a small progress indicator next to the dialog title
        int id = context.getResources().getIdentifier("alertTitle", "id", "android");
        // alertTitle is a platform-internal id, so it is looked up by name; getIdentifier returns
        // 0 when it is absent, and then no indicator is attached and hideProgress only hides a
        // detached view.
        if(id > 0) {
            TextView tvTitle = (TextView) dialog.findViewById(id);
            if(tvTitle != null) {
                // The title shrinks to its text width so the indicator sits right after the text
                // rather than at the far edge.
                tvTitle.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
                float px = tvTitle.getTextSize();
                // The indicator is a square as tall as the title text, e.g. 20 px text gives a 20
                // by 20 px spinner.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) px, (int) px);
                params.leftMargin = DisplayUtils.dpToPx(context, 4.0f);
                params.gravity = Gravity.CENTER_VERTICAL;
                ViewGroup parent = (ViewGroup) tvTitle.getParent();
                if(parent != null) {
                    parent.addView(progressBar, params);
                }
            }
        }

        // Temporary view that reserves height until the first layout, then the height is fixed
        final View dummyView = new View(contextWrapper);

        // Reserves 60% of the screen height, e.g. 1200 px on a 2000 px screen, so the dialog opens
        // at a steady size before any tile arrives.
        dummyView.setLayoutParams(new ViewGroup.LayoutParams(0, (int)(contextWrapper.getResources().getDisplayMetrics().heightPixels*0.6f)));

        ((ViewGroup) contentView).addView(dummyView);

        // On layout the content's current height is pinned and the placeholder removed, so tiles
        // streaming in later do not resize the dialog. The listener is never removed, so each
        // later layout pins the height again.
        contentView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                contentView.getLayoutParams().height = contentView.getHeight();
                ((ViewGroup) contentView).removeView(dummyView);
                contentView.requestLayout();
            }
        });

        // A one-element array lets the anonymous listener and its worker share and change the
        // flag; once set, further item clicks do nothing, so only one cover action runs per
        // dialog.
        final boolean[] itemClickHandled = new boolean[1];
        itemClickHandled[0] = false;


        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // Without a track path there is no file to attach a cover to, so every click is
                // ignored.
                if(trackFilePath == null) return;
                if(itemClickHandled[0]) return;
                // With a track path, position 0 is the gallery tile because loadCoverOptions adds
                // it first. The dialog closes before the picker starts, and the path is kept in
                // galleryTrackPath for applyGalleryCover.
                if(position == 0) {
                    itemClickHandled[0] = true;
                    dialog.dismiss();
                    galleryTrackPath = trackFilePath;
                    // Only an Activity can start the picker for a result; otherwise the flag is
                    // set and the dialog closed with nothing else happening.
                    if (context instanceof Activity) {
                        try {
                            ((Activity) context).startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 110);
                        } catch (Exception ex) {

                        }
                    }
                } else {
                    // Other tiles are handled off the main thread because saving a cover writes a
                    // file.
                    AsyncExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            applyCover(albums, position, itemClickHandled, context, trackFilePath, dialog);
                        }
                    });
                }
            }

            // Item types: -1 gallery, 0 saved cover, 1 embedded (saved cover exists), 2 embedded, 3 Last.fm
            private synchronized void applyCover(List<AlbumArtAdapter.AlbumArtItem> albums, int position, boolean[] itemClickHandled, Context context, String trackFilePath, AlertDialog dialog) {
                AlbumArtAdapter.AlbumArtItem album = albums.get(position);
                if(itemClickHandled[0]) return;
                if(album.getBadgeType() == 0) return;
                if(album.getBadgeType() == 3) {
                    if (album.getBitmap() != null) {
                        itemClickHandled[0] = true;
                        File coverFile = MediaUtils.getCoverFile(context, trackFilePath);
                        // The new cover is written beside the old one first, so a failed save
                        // leaves the saved cover in place.
                        File tempFile = new File(coverFile.getPath() + ".tmp");
                        // This must finish before dismiss below, because dismissing recycles this
                        // bitmap. The list lock keeps the dismiss listener from recycling it meanwhile.
                        boolean success;
                        synchronized (albums) {
                            success = !album.getBitmap().isRecycled() && MediaUtils.saveBitmapAsJpeg(album.getBitmap(), tempFile, 100);
                        }
                        // On success the old file is removed and the temp file renamed into place;
                        // the later delete then finds nothing, and it only removes a temp file
                        // left behind by a failed save.
                        if(success) {
                            if(coverFile.exists()) {
                                coverFile.delete();
                            }
                            tempFile.renameTo(coverFile);
                            applyCoverChange(context, trackFilePath, coverFile.getAbsolutePath());
                            Log.d("AlbumArtManager", "set last.fm cover");
                        }
                        tempFile.delete();
                    }
                } else if (album.getBadgeType() == 1) {
                    // Deleting the saved cover file makes the embedded art the one used again. If
                    // there is no file or it cannot be deleted nothing is announced, but the
                    // dialog still closes.
                    itemClickHandled[0] = true;
                    File coverFile = MediaUtils.getCoverFile(context, trackFilePath);
                    if(coverFile.exists() && coverFile.delete()) {
                        applyCoverChange(context, trackFilePath, coverFile.getAbsolutePath());
                        Log.d("AlbumArtManager", "set embedded cover");
                    }
                }
                // Closing fires the dismiss listener, which recycles every tile bitmap, so no tile
                // bitmap may be used after this call.
                dialog.dismiss();

            }
        });

        adapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(View view, final int position) {
                // The long-press work also runs on the executor because it deletes a file.
                AsyncExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        removeCover(albums, position, context, trackFilePath, dialog);
                    }
                });
                // Returning true consumes the press so it is not also treated as a click.
                return true;
            }

            private void removeCover(List<AlbumArtAdapter.AlbumArtItem> albums, int position, Context context, String trackFilePath, AlertDialog dialog) {
                AlbumArtAdapter.AlbumArtItem album = albums.get(position);
                // Only the current saved cover (type 0) reacts to a long press: its file is
                // deleted, the change announced and the dialog closed; other tiles do nothing.
                if(album.getBadgeType() == 0) {
                    File coverFile = MediaUtils.getCoverFile(context, trackFilePath);
                    if(coverFile.exists() && coverFile.delete()) {
                        applyCoverChange(context, trackFilePath, coverFile.getAbsolutePath());
                        dialog.dismiss();
                    }

                }
            }
        });

        // Options load in the background while the dialog is already on screen, so tiles appear as
        // they arrive.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                loadCoverOptions(trackFilePath, context, isDark, albums, adapter, mainHandler, dialog, trackTitle, trackArtistTitle, trackAlbumTitle, progressBar);
            }
        });
    }

    private static void hideProgress(ProgressBar progressBar) {
        progressBar.setVisibility(View.GONE);
    }

    // Adds the item unless the dialog has closed, in which case its bitmap is recycled at once.
    // Holding the list lock keeps this from interleaving with the dismiss listener.
    private static void addIfShowing(List<AlbumArtAdapter.AlbumArtItem> albums, AlertDialog dialog, AlbumArtAdapter.AlbumArtItem item) {
        synchronized (albums) {
            if (dialog.isShowing()) {
                albums.add(item);
            } else if (item.getBitmap() != null) {
                item.getBitmap().recycle();
            }
        }
    }

    /**
     * Runs on the executor and adds tiles in a fixed order: gallery, saved cover, embedded art,
     * then one Last.fm image. Between slow steps it checks dialog.isShowing and returns once the
     * dialog has closed; those early returns also skip the final progress hide.
     */
    private static void loadCoverOptions(String trackFilePath, Context context, boolean isDark, List<AlbumArtAdapter.AlbumArtItem> albums, AlbumArtAdapter albumArtAdapter, Handler mainHandler, AlertDialog dialog, String trackTitle, String trackArtistTitle, String trackAlbumTitle, ProgressBar progressBar) {

        if(trackFilePath!=null) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.custom_bg_placeholder);
            // On the light theme the placeholder icon is tinted black.
            if(!isDark) {
                bitmap = BitmapUtils.tintBitmap(bitmap, Color.BLACK);
            }
            // The 0x36 alpha is 54 of 255, about 21%: faint white on the dark theme or faint black
            // on the light theme behind the gallery icon.
            LayerDrawable drawable = new LayerDrawable(new Drawable[]{new ColorDrawable(isDark? 0x36FFFFFF:0x36000000), new BitmapDrawable(context.getResources(), bitmap)});
            Bitmap croppedBitmap = BitmapUtils.drawableToBitmap(drawable);
            addIfShowing(albums, dialog, new AlbumArtAdapter.AlbumArtItem(croppedBitmap, croppedBitmap.getWidth(), croppedBitmap.getHeight(), context.getResources().getString(R.string.gallery), trackFilePath, -1));
            // The adapter gets the same shared list each time; the refresh is posted because
            // notifyDataSetChanged must run on the main thread.
            albumArtAdapter.setAlbums(albums);
            mainHandler.post(albumArtAdapter::notifyDataSetChanged);

        }

        boolean hasSavedCover = false;

        if(trackFilePath!=null) {
            File coverFile = MediaUtils.getCoverFile(context, trackFilePath);
            if (coverFile.exists()) {
                Bitmap savedCover = BitmapFactory.decodeFile(coverFile.getAbsolutePath());
                if (savedCover != null) {
                    // The tile shows the cropped bitmap but records the source's original width
                    // and height. The source is recycled only when cropToSquare returned a
                    // different object, since otherwise it is the bitmap the tile holds.
                    Bitmap croppedBitmap = BitmapUtils.cropToSquare(savedCover, 1024);
                    addIfShowing(albums, dialog, new AlbumArtAdapter.AlbumArtItem(croppedBitmap, savedCover.getWidth(), savedCover.getHeight(), context.getResources().getString(R.string.current), trackFilePath, 0));
                    albumArtAdapter.setAlbums(albums);
                    // Decides below whether the embedded tile is type 1 or type 2.
                    hasSavedCover = true;
                    if(savedCover != croppedBitmap) {
                        savedCover.recycle();
                    }
                    mainHandler.post(albumArtAdapter::notifyDataSetChanged);

                }
            }
        }

        // Reading the file's embedded art may be slow, so it is skipped once the dialog has
        // closed.
        if(!dialog.isShowing()) return;

        if(trackFilePath != null) {
            byte[] coverBytes = NativeUtils.getCoverBytes(trackFilePath, null);
            if(coverBytes != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(coverBytes, 0 , coverBytes.length);
                if(bitmap != null) {
                    Bitmap croppedBitmap = BitmapUtils.cropToSquare(bitmap, 1024);

                    // With a saved cover, embedded art is type 1, and tapping it reverts by
                    // deleting the saved file; without one it is type 2, and tapping it only
                    // closes the dialog.
                    if(!hasSavedCover){
                        addIfShowing(albums, dialog, new AlbumArtAdapter.AlbumArtItem(croppedBitmap, bitmap.getWidth(), bitmap.getHeight(), context.getResources().getString(R.string.embedded), trackFilePath, 2));
                    } else {
                        addIfShowing(albums, dialog, new AlbumArtAdapter.AlbumArtItem(croppedBitmap, bitmap.getWidth(), bitmap.getHeight(), context.getResources().getString(R.string.embedded), trackFilePath, 1));
                    }
                    albumArtAdapter.setAlbums(albums);
                    if(bitmap != croppedBitmap) {
                        bitmap.recycle();
                    }
                    mainHandler.post(albumArtAdapter::notifyDataSetChanged);

                }
            }
        }

        if(!dialog.isShowing()) return;

        String trackUrl = null;

        // The track lookup runs only when there is a title. Its image is preferred, and the album
        // lookup runs only when it found nothing (null or empty).
        if(trackTitle!=null) {
            trackUrl = getTrackCoverUrl(trackTitle, trackArtistTitle);
        }

        if(!dialog.isShowing()) return;

        String albumUrl = trackUrl;

        if(TextUtils.isEmpty(albumUrl)) {
            albumUrl = getAlbumCoverUrl(trackAlbumTitle, trackArtistTitle);
        }

        if(!dialog.isShowing()) return;

        if(!TextUtils.isEmpty(albumUrl)) {
            Log.d("AlbumArtManager", albumUrl);
            try {
                // submit().get() blocks this worker until Glide has downloaded and decoded the
                // image; failures arrive as ExecutionException or InterruptedException and are
                // only logged.
                Bitmap bitmap = (Bitmap) Glide.with(context).asBitmap()
                        .load(albumUrl)
                        .submit()
                        .get();
                if(!dialog.isShowing()) return;
                if(bitmap != null) {
                    // A mutable ARGB_8888 copy goes into the tile, so the dismiss listener
                    // recycles that copy and never the bitmap Glide returned.
                    addIfShowing(albums, dialog, new AlbumArtAdapter.AlbumArtItem(bitmap.copy(Bitmap.Config.ARGB_8888, true), bitmap.getWidth(), bitmap.getHeight(), "Last.fm", trackFilePath, 3));
                    albumArtAdapter.setAlbums(albums);
                    mainHandler.post(albumArtAdapter::notifyDataSetChanged);

                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        } else {
            Log.d("AlbumArtManager", "null url");
        }

        // Reached only when no early return fired; hides the title indicator on the main thread.
        mainHandler.post(() -> hideProgress(progressBar));
    }

    /**
     * The same lookup as getTrackCoverUrl, using album.getinfo by album and artist. The two
     * getString calls throw when the album lacks a name or artist string, which sends control to
     * the catch and returns null.
     */
    private static String getAlbumCoverUrl(String albumTitle, String artistTitle) {
        final String API_KEY = "YOUR_LASTFM_API_KEY";
        String url = "http://ws.audioscrobbler.com/2.0/";
        String params = "method=album.getinfo&album="+Uri.encode(albumTitle)+"&artist="+Uri.encode(artistTitle)+"&api_key="+API_KEY+"&format=json";
        String json = NetworkUtils.httpGet(url, params);
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject album_jsonObject = jsonObject.getJSONObject("album");
            if(album_jsonObject == null) return null;
            album_jsonObject.getString("name");
            album_jsonObject.getString("artist");
            JSONArray image_jsonArray = album_jsonObject.getJSONArray("image");
            for (int i = 0; i < image_jsonArray.length(); i++) {
                JSONObject imageJSON = image_jsonArray.getJSONObject(i);
                String size = imageJSON.getString("size");
                if (size.equals("extralarge")) {
                    return imageJSON.getString("#text");
                }
            }
        } catch (Exception e) {
            Log.e("AlbumArtManager", e.toString());
        }
        return null;
    }

    /**
     * Saves a picture picked in the gallery as the cover of the track the chooser was opened for,
     * like a Last.fm cover. Runs off the main thread.
     */
    public static void applyGalleryCover(Context context, Bitmap bitmap) {
        // Does nothing until a gallery tile has been tapped in this process, since only that sets
        // the path.
        if (galleryTrackPath == null) return;
        File coverFile = MediaUtils.getCoverFile(context, galleryTrackPath);
        // Unlike the Last.fm save, this writes straight over the cover file with no temp file.
        if (MediaUtils.saveBitmapAsJpeg(bitmap, coverFile, 100)) {
            applyCoverChange(context, galleryTrackPath, coverFile.getAbsolutePath());
        }
    }

    /**
     * Tells the playback service the cover changed, drops the cached cover for this track and
     * path, refreshes the track's cover path and posts event 6. A RemoteException from the player
     * is only logged, and the cache and event steps still run.
     */
    private static void applyCoverChange(Context context, String trackFilePath, String coverPath) {

        try {
            AudioPlaybackController.PlayerRemote.notifyCoverChanged();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if(CoverMemoryCache.getInstance().contains(trackFilePath, coverPath)) {
            CoverMemoryCache.getInstance().remove(trackFilePath, coverPath);
        }
        CoverPathCache.getInstance(context).refresh(trackFilePath);
        EventBus.getDefault().post(new MessageEvent(6));
    }
}
