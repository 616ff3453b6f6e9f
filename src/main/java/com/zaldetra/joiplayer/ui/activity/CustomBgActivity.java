/*
 * Lets the user pick a gallery picture as the app background, crop it to the screen's shape,
 * preview blur and transparency on it, and save the result into the theme. Picking starts
 * ACTION_PICK (request 443); the chosen picture's file path goes to CropImageActivity (request
 * 777) with the container's size; a successful crop reloads the temp file through loadImage, which
 * decodes it and its palette colors on an IO thread. The two sliders preview blur and a
 * transparency mask on the shared bgBitmap, and done runs saveBackground, which writes both the
 * untouched original and the processed JPEG and then hands the theme a copy. The processing flag
 * blocks a second save and keeps onDestroy from recycling a bitmap a save is still using. The
 * EventBus subscription lasts from onCreate to onDestroy.
 */
package com.zaldetra.joiplayer.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.skin.AppResourcesLoader;
import com.zaldetra.joiplayer.model.MessageEvent;
import com.zaldetra.joiplayer.ui.drawable.ScaledLayerDrawable;
import com.zaldetra.joiplayer.ui.widget.ContainerLayout;
import com.zaldetra.joiplayer.ui.widget.HorizontalColorPickView;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.BitmapUtils;
import com.zaldetra.joiplayer.util.ColorUtils;
import com.zaldetra.joiplayer.util.DisplayUtils;
import com.zaldetra.joiplayer.util.LocaleHelper;
import com.zaldetra.joiplayer.util.MediaUtils;
import com.zaldetra.joiplayer.util.PaletteUtils;
import com.zaldetra.joiplayer.util.StatusBarUtils;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class will manage bitmap from gallery to crop
 *
 */
public class CustomBgActivity extends SimpleBgActivity implements View.OnClickListener {

    private ContainerLayout container;
    private ImageButton backButton;
    private ImageButton doneButton;
    private TextView titleView;
    private ProgressBar progressBar;
    private FrameLayout blurFrame;
    private ImageView bgImage;
    private View maskView;
    private HorizontalColorPickView colorPicker;
    private Button pickButton;
    private SeekBar alphaSeekBar;
    private SeekBar blurSeekBar;
    /**
     * True only when the theme is tinted and already holds a background bitmap; it and nightMode
     * pick light or dark header icons and borders.
     */
    private boolean hasCustomBg;
    private boolean nightMode;
    /**
     * Set while a save runs; it stops a second save and keeps bgBitmap from being recycled in
     * onDestroy mid-save.
     */
    private boolean processing;
    /**
     * Container size in pixels, measured after layout; the crop screen uses it as both aspect
     * ratio and output size.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Unblurred, unmasked picture currently being edited; previews and saves start from it, so
     * repeated blurs never stack.
     */
    private Bitmap bgBitmap;

    /**
     * With no subscribeOn, the blur runs on the calling thread, which is the main thread when a
     * slider moves.
     */
    private void applyBlur(final float radius) {
        if (bgBitmap == null)
            return;
        // Each call starts a new blur from the original bitmap; results arriving later simply
        // replace the preview.
        Observable.just(bgBitmap).map(new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap bitmap) {
                return BitmapUtils.blur(CustomBgActivity.this, bitmap, radius);
            }
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                if (bitmap != null)
                    bgImage.setImageBitmap(bitmap);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Toast.makeText(CustomBgActivity.this, throwable.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * With restoreSettings true, the sliders take their saved values; with it false, a freshly
     * cropped picture starts with no blur and no transparency.
     */
    private void loadImage(File file, final boolean restoreSettings) {
        Log.d("result", "loadImg:" + file.getAbsolutePath());
        Observable.just(file).map(new Func1<File, Object[]>() {
            @Override
            public Object[] call(File file) {
                // Slot 0 holds the decoded bitmap and slot 1 its palette colors; a missing,
                // unreadable or empty file, or a failed decode, leaves both null.
                Object[] objects = new Object[2];
                if (file.exists() && file.canRead() && file.length() != 0) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                        objects[0] = bitmap;
                        if (bitmap != null)
                            objects[1] = PaletteUtils.getPaletteColors(bitmap);
                    } catch (Exception e) {
                        Log.e("result", e.toString());
                    }
                }
                return objects;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object[]>() {
            @Override
            public void call(Object[] objects) {
                Bitmap bitmap = (Bitmap) objects[0];
                // The picture's own palette colors come first in the picker, and the fixed palette
                // is appended after them.
                List colors = objects[1] != null ? (List) objects[1] : null;
                if (bitmap != null) {
                    bgBitmap = bitmap;
                    bgImage.setImageBitmap(bitmap);
                    doneButton.setVisibility(View.VISIBLE);
                    int progress = 0;
                    if (restoreSettings) {
                        alphaSeekBar.setProgress(AppSettings.getCustomBgTransparency(CustomBgActivity.this));
                        float radius = AppSettings.getCustomBgBlurRadius(CustomBgActivity.this);
                        // Maps the saved radius, which ranges up to 25, back to a slider position;
                        // with a max of 100, a saved radius of 12.5 gives 50.
                        progress = (int) ((float) blurSeekBar.getMax() * (radius / 25f));
                    } else {
                        alphaSeekBar.setEnabled(true);
                        blurSeekBar.setEnabled(true);
                        alphaSeekBar.setProgress(0);
                    }
                    // When the value changes, setting the progress fires the blur listener, so the
                    // preview shows the restored or cleared blur.
                    blurSeekBar.setProgress(progress);
                    if (colors != null) {
                        colors.addAll(Arrays.asList(ColorUtils.palette));
                        colorPicker.setColors(colors);
                    }
                } else {
                    // Only the startup load falls back to a placeholder and disables editing; a
                    // failed load after cropping keeps whatever preview was showing.
                    if (restoreSettings) {
                        AppResourcesLoader resLoader = AppResourcesLoader.getInstance();
                        int color = nightMode ? Color.WHITE : Color.BLACK;
                        bgImage.setImageDrawable(resLoader.createDrawable(getApplicationContext(), R.drawable.custom_bg_placeholder, color, true));
                        alphaSeekBar.setEnabled(false);
                        blurSeekBar.setEnabled(false);
                        doneButton.setVisibility(View.GONE);
                    }
                    Log.d("result", "bitmap==null");
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Toast.makeText(CustomBgActivity.this, throwable.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void updateTheme() {
        titleView.setText(R.string.custom_bg);
        // Done stays hidden until a picture loads or a slider moves, so a save is never offered
        // with nothing to save.
        doneButton.setVisibility(View.GONE);
        AppResourcesLoader resLoader = AppResourcesLoader.getInstance();
        // Icons are white when the header sits over the night theme or a custom background, and
        // black otherwise.
        int color = appTheme.isNightMode() || appTheme.isTinted() ? Color.WHITE : Color.BLACK;
        Drawable backIcon = resLoader.createDrawable(this, R.drawable.ic_action_back, color, true);
        Drawable doneIcon = resLoader.createDrawable(this, R.drawable.ic_action_done, color, true);
        backButton.setImageDrawable(backIcon);
        doneButton.setImageDrawable(doneIcon);
        if (nightMode || hasCustomBg) {
            titleView.setTextColor(Color.WHITE);
        }
    }

    /**
     * Must run after layout, which is why onCreate posts it; before that the container's width and
     * height are 0.
     */
    private void adjustLayoutSize() {
        viewWidth = container.getWidth();
        viewHeight = container.getHeight();
        Log.d("ScreenSize", "vW:" + viewWidth + " vH:" + viewHeight);
        // Gives the preview frame the container's shape at the frame's height; for example, a
        // 1080x1920 container and an 800-pixel frame give a width of 0.5625 * 800 = 450.
        float ratio = (float) viewWidth / (float) viewHeight;
        int w = (int) (ratio * blurFrame.getHeight());
        blurFrame.getLayoutParams().width = w;
        blurFrame.requestLayout();
        pickButton.getLayoutParams().width = w;
    }

    private void showProgress() {
        doneButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        doneButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a loaded picture; it shows progress and writes the files on an IO
     * thread.
     */
    private void saveBackground() {
        if (bgBitmap == null)
            return;
        processing = true;
        showProgress();
        Log.d("custom", "mBgBitmap:" + bgBitmap);
        Observable.just(bgBitmap).map(new Func1<Bitmap, Bitmap>() {
            @Override
            public Bitmap call(Bitmap bitmap) {
                float progress = (float) blurSeekBar.getProgress();
                // Slider 0..100 maps to radius 0..25, truncated; for example, progress 60 gives
                // radius 15, and progress 3 gives 0, which skips the blur.
                int radius = (int) (progress / (float) 100 * 25f);
                Bitmap destBitmap = bitmap;
                if (radius > 0 && radius <= 25) {
                    destBitmap = BitmapUtils.blur(CustomBgActivity.this, bitmap, radius);
                }
                destBitmap = BitmapUtils.applyTransparencyMask(destBitmap, alphaSeekBar.getProgress());
                // The unblurred original is kept separately so a later visit can reload it and
                // reapply different blur and transparency settings.
                MediaUtils.saveBitmapAsJpeg(bgBitmap, MediaUtils.getOriginalBgFile(CustomBgActivity.this), 100);
                MediaUtils.saveBitmapAsJpeg(destBitmap, MediaUtils.getCustomBgFile(CustomBgActivity.this), 100);
                AppSettings.setCustomBgTransparency(CustomBgActivity.this, alphaSeekBar.getProgress());
                AppSettings.setCustomBgBlurRadius(CustomBgActivity.this, (float) radius);
                // The temp crop output is no longer needed once both files are written.
                MediaUtils.getTempBgFile(CustomBgActivity.this).delete();
                Log.d("custom", "destBitmap:" + destBitmap);
                return destBitmap;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Bitmap>() {
            @Override
            public void call(Bitmap bitmap) {
                processing = false;
                hideProgress();
                if (bitmap != null) {
                    // The theme receives a mutable ARGB_8888 copy, so the processed bitmap can be
                    // recycled right after.
                    appTheme.setBitmap(bitmap.copy(Bitmap.Config.ARGB_8888, true));
                    // A custom background replaces night mode, so night mode is turned off in both
                    // the settings and the live theme.
                    if (appTheme.isNightMode()) {
                        AppSettings.setNightModeEnabled(CustomBgActivity.this, false);
                        appTheme.setNightMode(false);
                    }
                    // The first save switches the theme to the custom background and redraws the
                    // header icons in their light form.
                    if (!appTheme.isTinted()) {
                        AppSettings.setCustomBg(CustomBgActivity.this, true);
                        appTheme.setTinted(true);
                        hasCustomBg = true;
                        updateTheme();
                    }
                    bitmap.recycle();
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Toast.makeText(CustomBgActivity.this, throwable.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 443 is the gallery pick; only a successful result that carries data goes on to
        // cropping.
        if (requestCode == 443 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // Asks the media provider for the picture's file path, since the crop screen takes a
            // path rather than a URI.
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = selectedImage == null ? null
                    : getContentResolver().query(selectedImage, filePathColumn, null, null, null);
            String picturePath = null;
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (cursor.moveToFirst() && columnIndex >= 0)
                    picturePath = cursor.getString(columnIndex);
                cursor.close();
            }
            // A picture that the provider gives no file path for can't be cropped.
            if (picturePath == null) {
                Toast.makeText(this, R.string.failed, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, CropImageActivity.class);
            intent.putExtra("iamge_path", picturePath);
            // The container size becomes the crop's aspect ratio and output size, so the saved
            // background fills the screen area exactly.
            intent.putExtra("crop_width", viewWidth);
            intent.putExtra("crop_height", viewHeight);
            startActivityForResult(intent, 777);
        } else if (requestCode == 777 && resultCode == RESULT_OK) {
            // Loads the cropped temp file with restoreSettings false, which resets both sliders
            // for the new picture.
            loadImage(MediaUtils.getTempBgFile(getApplicationContext()), false);
            Log.d("result", "received!");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_back) {
            finish();
        } else if (view.getId() == R.id.btn_done) {
            // Ignores taps on done while a save is still running.
            if (processing)
                return;
            saveBackground();
        } else if (view.getId() == R.id.btn_select_picture) {
            // Without storage permission it only asks for it; the user has to tap again once it is
            // granted.
            if (DisplayUtils.isWriteStorageDenied(this)) {
                DisplayUtils.requestWriteStorage(this);
                return;
            }
            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(i, 443);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme state is read before the layout inflates, because it decides icon colors, button
        // backgrounds and borders below.
        nightMode = appTheme.isNightMode();
        hasCustomBg = appTheme.isTinted();
        hasCustomBg &= appTheme.getBitmap() != null;
        setContentView(R.layout.activity_custom_bg);
        container = ((ContainerLayout) findViewById(R.id.root));
        backButton = ((ImageButton) findViewById(R.id.btn_back));
        titleView = ((TextView) findViewById(R.id.tv_title));
        doneButton = ((ImageButton) findViewById(R.id.btn_done));
        progressBar = ((ProgressBar) findViewById(R.id.progressbar_processing));
        blurFrame = ((FrameLayout) findViewById(R.id.frame_custom_bg));
        maskView = findViewById(R.id.v_transparency_mask);
        bgImage = ((ImageView) findViewById(R.id.iv_custom_bg));
        colorPicker = ((HorizontalColorPickView) findViewById(R.id.colorpick_view));
        pickButton = ((Button) findViewById(R.id.btn_select_picture));
        alphaSeekBar = (SeekBar) findViewById(R.id.seekbar_transparency);
        blurSeekBar = (SeekBar) findViewById(R.id.seekbar_blur);

        boolean translucentNavBar = getResources().getBoolean(R.bool.isTranslucentNavBar);
        // On API 21 and later, content is laid out under the status bar, and under the navigation
        // bar when the resource flag allows it; the insets listener then makes room for both.
        if (Build.VERSION.SDK_INT >= 21) {
            int flags = container.getSystemUiVisibility();
            if (translucentNavBar) {
                flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            }
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            container.setSystemUiVisibility(flags);
        }

        StatusBarUtils.applyImmersive(this, container, AppSettings.isNightModeEnabled(this), AppSettings.isCustomBg(this));
        container.setOnApplyWindowInsetsListener(new ContainerLayout.WindowInsetsListener() {
            @Override
            public void onApplyWindowInsets(ContainerLayout.WindowInsets insets) {
                View statusbarView = findViewById(R.id.statusbar_view);
                // Sizes the status-bar spacer to the top inset and pads the bottom by the
                // navigation bar's inset, so controls are not hidden behind system bars.
                statusbarView.getLayoutParams().height = insets.top;
                statusbarView.requestLayout();
                container.setPadding(0, 0, 0, insets.bottom);
            }
        });
        // Posting delays the size calculation until the first layout pass has measured the views.
        blurFrame.post(new Runnable() {
            @Override
            public void run() {
                adjustLayoutSize();
            }
        });
        updateTheme();
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        backButton.setImageDrawable(AppResourcesLoader.getInstance()
                .createDrawable(this, R.drawable.ic_action_back, !nightMode && !hasCustomBg ? Color.BLACK : Color.WHITE, true));
        // Dark controls are used only when the screen is neither in night mode nor showing a
        // custom background.
        pickButton.setBackgroundResource(!nightMode && !hasCustomBg ? R.drawable.btn_squarecircle : R.drawable.btn_sqaurecircle_light);
        pickButton.setOnClickListener(this);
        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Previews the transparency with an overlay whose alpha is progress / 255; for
                // example, 128 gives about 0.5.
                maskView.setAlpha((float) progress / 255f);
                if (doneButton.getVisibility() == View.GONE) {
                    doneButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                float progressF = (float) progress;
                // Uses the same mapping as saveBackground; progress 4 gives radius 1, while 0 to 3
                // give 0 and show the unblurred picture.
                int radius = (int) (progressF / (float) 100 * 25f);
                if (radius > 0) {
                    applyBlur(radius);
                } else {
                    bgImage.setImageBitmap(bgBitmap);
                }
                if (doneButton.getVisibility() == View.GONE) {
                    doneButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        bgImage.setBackgroundResource(!nightMode && !hasCustomBg ? R.drawable.image_border_black : R.drawable.image_border_white);
        bgImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
        // Reloads the previously saved original so the user can go on editing it with the stored
        // settings.
        loadImage(MediaUtils.getOriginalBgFile(this), true);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to drop here because the theme receives its own copy when saving. A save still
        // running on its worker keeps the bitmap it is writing.
        if (bgBitmap != null && !processing) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
        // Event types 0, 1 and 3 rebuild the whole screen; type 2 only swaps the window background
        // for the theme's current bitmap.
        if (event.getType() == 3 || event.getType() == 1 || event.getType() == 0) {
            recreate();
        } else if (event.getType() == 2) {
            getWindow().setBackgroundDrawable(new ScaledLayerDrawable(new BitmapDrawable(getResources(), appTheme.getBitmap())));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Warns only when request 0 comes back with its first permission denied.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.no_storage_permission, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
