/*
 * A dialog-styled screen that hands a set of chosen file paths to a PlaylistFragment, which
 * handles everything else. Callers start it through launch with the paths in
 * "extra_choosed_paths", and the screen closes at once when there are none.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.ui.medialib.PlaylistFragment;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.DialogUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.LocaleHelper;

public class PlaylistsActivity extends Activity {

    private PlaylistFragment fragment;

    /**
     * Launch this activity use extras named extra_choosed_paths
     *
     * @param activity         the activity to start from
     * @param choosedFilePaths the chosen file paths
     */
    public static void launch(Activity activity, String[] choosedFilePaths) {
        // The paths go in under "extra_choosed_paths", the key onCreate reads; a null or empty
        // array makes the screen close immediately.
        Intent intent = new Intent(activity, PlaylistsActivity.class);
        intent.putExtra("extra_choosed_paths", choosedFilePaths);
        activity.startActivity(intent);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first: an open name editor of a new playlist closes before
        // the activity does.
        if (fragment != null && fragment.isEditing()) {
            fragment.hideEditText();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent() == null) {
            finish();
            return;
        }

        String[] choosedFilePaths = getIntent().getStringArrayExtra("extra_choosed_paths");
        // Without paths there is nothing to add to a playlist, so the screen closes before drawing
        // anything.
        if (choosedFilePaths == null || choosedFilePaths.length == 0) {
            finish();
            return;
        }

        boolean isDark = AppSettings.isDarkModeActive(this);
        if (isDark) {
            // The night dialog theme must be set before setContentView for the layout to use it.
            setTheme(R.style.Dialog_Night);
        }
        setContentView(R.layout.activity_playlists);

        if (DisplayUtils.isLollipop()) {
            int color = getResources().getColor(isDark ? R.color.window_background_night : android.R.color.white);
            // Tints this task's entry in the recent-apps list to match the dialog's background.
            setTaskDescription(new ActivityManager.TaskDescription(null, null, color));
        }

        findViewById(R.id.playlists_container);
        if (DisplayUtils.isLollipop())
            getWindow().setBackgroundDrawable(DialogUtils.createDialogBackground(this, isDark));
        // After a configuration change the fragment manager restores the fragment itself, so
        // looking it up first avoids adding a second copy.
        fragment = (PlaylistFragment) getFragmentManager().findFragmentById(R.id.playlists_container);
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            fragment = new PlaylistFragment();
        }
        // Theme and pending paths are applied to both a new and a restored fragment; only a new
        // one is added with a transaction.
        fragment.setDarkTheme(isDark);
        fragment.setPendingPaths(choosedFilePaths);
        if (isNewFragment) {
            getFragmentManager().beginTransaction().add(R.id.playlists_container, fragment).commit();
        }
    }

}
