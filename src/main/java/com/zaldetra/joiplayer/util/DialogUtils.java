/*
 * Builds and shows the tag editor and delete confirmation dialogs. Both wrap the context in the
 * day or night app theme. Each created dialog then goes to applyDialogBackground, which, when
 * DisplayUtils.isLollipop() is true, replaces the window background with the rounded, inset shape
 * from createDialogBackground. Saving tags copies the fields back into the given Tag. A background
 * thread then writes them through native code and hands the path to the playback controller.
 * Deleting passes the track to the controller on the UI thread.
 */
package com.zaldetra.joiplayer.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.library.Tag;
import com.zaldetra.joiplayer.library.Track;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;

public class DialogUtils {

    public static Drawable createDialogBackground(Context context, boolean night) {
        // The corner radius comes from the skin loader, while the margins come from the app
        // resources. The inset keeps the painted shape inside the window edges.
        int dialogBackground = context.getResources().getColor(night ? R.color.dialog_background_night: android.R.color.white);
        float r = AppResourcesLoader.getInstance().getSkinDimension(context, R.dimen.dialog_corner_radius);
        int vMargin = ((int) context.getResources().getDimension(R.dimen.dialog_margin_vertical));
        int hMargin = ((int) context.getResources().getDimension(R.dimen.dialog_margin_horizontal));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(dialogBackground);
        drawable.setCornerRadius(r);

        return new InsetDrawable(drawable, hMargin, vMargin, hMargin, vMargin);

    }

    public static void applyDialogBackground(Dialog dialog, boolean night) {
        if(!DisplayUtils.isLollipop()) {
            return;
        }

        // With no window, the dialog keeps its default background.
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(createDialogBackground(dialog.getContext(), night));
    }

    public static void showTagEditor(Context context, boolean night, final Tag tag) {
        if (tag == null) {
            return;
        }

        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, night ?
                R.style.AppTheme_Night : R.style.AppTheme);

        // Inflated with a null root; the dialog supplies the parent once setView is applied.
        final View view = LayoutInflater.from(contextThemeWrapper).inflate(R.layout.dialog_tag_editor, null, false);

        TextView pathTextView = (TextView)view.findViewById(R.id.tv_track_path);
        pathTextView.setText(tag.path);

        final EditText titleEditText = (EditText)view.findViewById(R.id.et_title);
        final EditText artistEditText = (EditText)view.findViewById(R.id.et_artist);
        final EditText albumEditText = (EditText)view.findViewById(R.id.et_album);
        final EditText albumArtistEditText = (EditText)view.findViewById(R.id.et_album_artist);
        final EditText yearEditText = (EditText)view.findViewById(R.id.et_year);
        final EditText genreEditText = (EditText)view.findViewById(R.id.et_genre);
        final EditText commentEditText = (EditText)view.findViewById(R.id.et_comment);
        final EditText lyricsEditText = (EditText)view.findViewById(R.id.et_lyrics);

        titleEditText.setText(tag.title);
        // The cursor goes to the end of the title, and a null title places it at 0.
        titleEditText.setSelection(tag.title != null ? tag.title.length() : 0);

        artistEditText.setText(tag.artist);
        albumEditText.setText(tag.album);
        albumArtistEditText.setText(tag.albumArtist);
        // A year of 0 or less shows an empty field.
        yearEditText.setText(tag.year > 0 ? String.valueOf(tag.year) : null);
        genreEditText.setText(tag.genre);
        commentEditText.setText(tag.comment);
        lyricsEditText.setText(tag.lyrics);

        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(R.string.edit_tags)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Edits change the caller's Tag in place, before the native write and
                        // whatever its outcome.
                        tag.title = titleEditText.getText().toString();
                        tag.artist = artistEditText.getText().toString();
                        tag.album = albumEditText.getText().toString();
                        tag.albumArtist = albumArtistEditText.getText().toString();
                        // An empty or non-numeric year leaves tag.year unchanged, so clearing the
                        // field does not reset it.
                        try {
                            tag.year = Integer.parseInt(yearEditText.getText().toString());
                        }
                        catch (Exception ignored) {
                        }
                        tag.genre = genreEditText.getText().toString();
                        tag.comment = commentEditText.getText().toString();
                        tag.lyrics = lyricsEditText.getText().toString();

                        // AsyncTask.execute runs on the serial executor, so successive saves are
                        // processed in order. Each one writes the tag before setDataSource reloads
                        // the path.
                        AsyncTask.execute(new Runnable() {
                            @Override
                            public void run() {
                                // The boolean result is not checked, so setDataSource runs either
                                // way.
                                NativeUtils.writeTag(tag);
                                AudioPlaybackController.setDataSource(tag.path);

                            }
                        });

                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        applyDialogBackground(dialog, night);

        dialog.show();

    }

    public static void showDeleteDialog(Context context, boolean night, final Track track) {

        final ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, night ?
                R.style.AppTheme_Night : R.style.AppTheme);

        AlertDialog dialog = new AlertDialog.Builder(contextThemeWrapper)
                .setTitle(R.string.delete)
                .setMessage(String.format(context.getResources().getString(R.string._delete_track_warning), track.title))
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("delete", "delete" + track.title);
                            AudioPlaybackController.deleteTrack(track);
                        }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();

        applyDialogBackground(dialog, night);

        dialog.show();
        // AlertDialog creates its buttons only once it is shown, so the red colour must be set
        // after show.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);

    }


}
