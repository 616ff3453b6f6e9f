/*
 * Shows the picture at a file path under a fixed-ratio crop overlay and writes the cropped region
 * as a JPEG named bg_tmp.jpg in the app's files directory. The caller passes the path as
 * "iamge_path" and two integers, "crop_width" and "crop_height", which serve both as the overlay's
 * aspect ratio and as the saved image's pixel size. The view gets the picture twice: once as a
 * file URI and once as a bitmap decoded by Glide. Tapping done creates the target file, swaps the
 * done button for a spinner and starts the crop. The save-complete listener then reports RESULT_OK
 * and closes the screen. When no path is given, only the header is set up and neither button gets
 * a click listener.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.steelkiwi.cropiwa.AspectRatio;
import com.steelkiwi.cropiwa.CropIwaView;
import com.steelkiwi.cropiwa.config.CropIwaSaveConfig;
import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.util.LocaleHelper;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.io.File;
import java.io.IOException;

/**
 * Crops the image at the given path and saves the result as bg_tmp.jpg in the app's files directory.
 */
public class CropImageActivity extends Activity {

    private CropIwaView cropView;
    private TextView titleView;
    private ImageButton backButton;
    private ImageButton doneButton;
    private ProgressBar progressBar;
    private ThemeTintManager themeManager;

    /**
     * Hides the done button while the crop is saved, so it can't be tapped a second time mid-save.
     */
    private void showProgress() {
        doneButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        doneButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the app's chosen locale applies to every resource this screen
        // loads.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        // Going back with the system back key reports RESULT_OK with the extra "Result" set to
        // "Done", the same result code a finished crop gives.
        Intent intent = new Intent();
        intent.putExtra("Result", "Done");
        setResult(Activity.RESULT_OK, intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The night theme must be set before super.onCreate and setContentView, or the layout
        // inflates with the default theme.
        themeManager = ThemeTintManager.getInstance(this);
        if (themeManager.isNightMode()) {
            setTheme(R.style.AppTheme_Night_NonDim);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropimage);
        cropView = ((CropIwaView) findViewById(R.id.crop_view));
        titleView = ((TextView) findViewById(R.id.tv_title));
        backButton = ((ImageButton) findViewById(R.id.btn_back));
        doneButton = ((ImageButton) findViewById(R.id.btn_done));
        progressBar = ((ProgressBar) findViewById(R.id.progressbar_processing));
        StatusBarUtils.applyImmersive(this, cropView, themeManager.isNightMode(), false);
        titleView.setText(R.string.crop);
        AppResourcesLoader resLoader = AppResourcesLoader.getInstance();
        // Icons are drawn white on the night theme and black otherwise, to stand out against the
        // header.
        int iconColor = themeManager.isNightMode() ? Color.WHITE : Color.BLACK;
        Drawable backIcon = resLoader.createDrawable(this, R.drawable.ic_action_back, iconColor, true);
        Drawable doneIcon = resLoader.createDrawable(this, R.drawable.ic_action_done, iconColor, true);
        backButton.setImageDrawable(backIcon);
        doneButton.setImageDrawable(doneIcon);
        String path = getIntent().getStringExtra("iamge_path");

        if (path != null) {
            // Both extras default to 1, so a caller that omits them gets a square crop and a 1x1
            // output.
            int ratioX = getIntent().getIntExtra("crop_width", 1);
            int ratioY = getIntent().getIntExtra("crop_height", 1);
            cropView.setImageUri(Uri.fromFile(new File(path)));

            // With dynamic crop off, the overlay keeps the ratioX:ratioY shape, and the user moves
            // and scales the picture under it instead.
            cropView.configureOverlay().setAspectRatio(new AspectRatio(ratioX, ratioY)).setDynamicCrop(false).setShouldDrawGrid(false).apply();
            // The picture may shrink to a tenth of its size or grow to twice its size under the
            // overlay.
            cropView.configureImage().setImageScaleEnabled(true).setImageTranslationEnabled(true).setMinScale(0.1f).setMaxScale(2.0f).apply();
            cropView.setCropSaveCompleteListener(new CropIwaView.CropSaveCompleteListener() {
                @Override
                public void onCroppedRegionSaved(Uri uri) {
                    // Runs once the cropped region is written to the target file; the caller only
                    // receives RESULT_OK, not the file's URI.
                    setResult(RESULT_OK);
                    hideProgress();
                    finish();
                }
            });

            // Decodes the file asynchronously and hands the finished bitmap to the crop view when
            // it is ready.
            Glide.with(this).asBitmap()
                    .load(path)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    Transition<? super Bitmap> transition) {
                            cropView.setImage(resource);
                        }
                    });

            backButton.setImageDrawable(AppResourcesLoader.getInstance()
                    .createDrawable(this, R.drawable.ic_action_back, !themeManager.isNightMode() ? Color.BLACK : Color.WHITE, true));

            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Finishing without setResult leaves the result as RESULT_CANCELED, so the
                    // caller treats this as an abandoned crop.
                    finish();
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    File tmpFile = new File(getFilesDir().getAbsolutePath() + "/bg_tmp.jpg");
                    try {
                        // A failure to create the file is only logged; the crop is still attempted
                        // and reports its own failure below.
                        tmpFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    showProgress();
                    try {
                        // The output is scaled to exactly ratioX by ratioY pixels at JPEG quality
                        // 100; for example, extras of 1080 and 1920 give a 1080x1920 image.
                        cropView.crop(new CropIwaSaveConfig.Builder(Uri.fromFile(tmpFile))
                                .setCompressFormat(Bitmap.CompressFormat.JPEG).setSize(ratioX, ratioY).setQuality(100).build());
                    } catch (Exception e) {
                        // Restores the done button so the user can retry after a failed crop.
                        Toast.makeText(CropImageActivity.this, R.string.failed, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
