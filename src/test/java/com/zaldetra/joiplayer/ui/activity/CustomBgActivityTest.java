package com.zaldetra.joiplayer.ui.activity;

import static com.zaldetra.joiplayer.ui.activity.SettingsActivityTest.page;
import static com.zaldetra.joiplayer.ui.activity.SettingsActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.Preference;
import android.provider.MediaStore;
import android.widget.SeekBar;

import com.zaldetra.joiplayer.R;
import com.zaldetra.joiplayer.Start;
import com.zaldetra.joiplayer.skin.ThemeTintManager;
import com.zaldetra.joiplayer.ui.drawable.ScaledLayerDrawable;
import com.zaldetra.joiplayer.util.AppSettings;
import com.zaldetra.joiplayer.util.MediaUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The custom background, chosen in CustomBgActivity (gallery, crop, sliders) and cleared on the
 * Files page of the settings. Robolectric's legacy graphics keep the sizes of the pictures but draw
 * no pixels through a Canvas, so the crop, and with it the blur and the mask, are followed by size.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomBgActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private boolean launched;
    private final TestScheduler io = new TestScheduler();

    /**
     * The gallery: the picked picture's row holds its file path in the DATA column; with no path,
     * no row.
     */
    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            if (path != null) cursor.addRow(new Object[] {path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        ThemeTintManager.getInstance(app).release();
        RxJavaHooks.setOnIOScheduler(s -> io);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (launched) {
            Start.finish();
        }
        ThemeTintManager.getInstance(app).release();
        // the next App builds its library afresh, as in a new process
        Start.dropSingletons();
        RxJavaHooks.reset();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, while a worker thread does its part. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle();
            Thread.sleep(5);
        }
    }

    private static BufferedImage read(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        assertTrue(file + " is no picture", image != null);
        return image;
    }

    /** A new process: the App's start work runs again over the saved files and settings. */
    private void restart() {
        ThemeTintManager.getInstance(app).release();
        app.onCreate();
    }

    @Test
    public void aPickedCroppedPictureIsSavedAndIsTheWindowBackgroundAfterARestart() throws Exception {
        File picture = new File(app.getExternalFilesDir(null), "beach.jpg");
        ImageIO.write(new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        Gallery.path = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<CustomBgActivity> customBg = Robolectric.buildActivity(CustomBgActivity.class).setup();
        controller = customBg;
        CustomBgActivity activity = customBg.get();
        idle();
        activity.findViewById(R.id.btn_select_picture).performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(443, pick.requestCode);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // the gallery's answer goes to the crop screen, cropping to the screen's size
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(777, crop.requestCode);
        assertEquals(picture.getPath(), crop.intent.getStringExtra("iamge_path"));
        int width = activity.findViewById(R.id.root).getWidth();
        int height = activity.findViewById(R.id.root).getHeight();
        assertTrue(width > 0 && height > width);
        assertEquals(width, crop.intent.getIntExtra("crop_width", 0));
        assertEquals(height, crop.intent.getIntExtra("crop_height", 0));

        ActivityController<CropImageActivity> cropping = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup();
        idle();
        cropping.get().findViewById(R.id.btn_done).performClick();
        await(() -> cropping.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cropping.get()).getResultCode());
        cropping.destroy();
        File tmp = MediaUtils.getTempBgFile(app);
        assertEquals(height, read(tmp).getHeight());
        assertEquals(width, read(tmp).getWidth());

        // back with the crop: blur radius 10 of 25 and a transparency of 128, then done
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        io.triggerActions();
        idle();
        ((SeekBar) activity.findViewById(R.id.seekbar_blur)).setProgress(40);
        ((SeekBar) activity.findViewById(R.id.seekbar_transparency)).setProgress(128);
        idle();
        activity.findViewById(R.id.btn_done).performClick();
        // the saving runs off the main thread, the progress shows meanwhile
        assertTrue(activity.findViewById(R.id.progressbar_processing).isShown() && tmp.exists());
        io.triggerActions();
        idle();

        assertEquals(width, read(MediaUtils.getOriginalBgFile(app)).getWidth());
        assertEquals(height, read(MediaUtils.getCustomBgFile(app)).getHeight());
        assertFalse(tmp.exists());
        assertEquals(128, AppSettings.getCustomBgTransparency(app));
        assertEquals(10f, AppSettings.getCustomBgBlurRadius(app), 0f);
        assertTrue(AppSettings.isCustomBg(app));
        assertTrue(ThemeTintManager.getInstance(app).isTinted());

        restart();
        launched = true;
        PlayerActivity player = (PlayerActivity) Start.launch();
        assertTrue(player.getWindow().getDecorView().getBackground() instanceof ScaledLayerDrawable);
        BitmapDrawable background = (BitmapDrawable) player.getWindowDrawable();
        assertEquals(width, background.getBitmap().getWidth());
        assertEquals(height, background.getBitmap().getHeight());

        // opened again, the screen starts from the original with the saved settings
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CustomBgActivity.class).setup();
        assertFalse(controller.get().findViewById(R.id.btn_done).isShown());
        io.triggerActions();
        idle();
        assertEquals(40, ((SeekBar) controller.get().findViewById(R.id.seekbar_blur)).getProgress());
        assertEquals(128, ((SeekBar) controller.get().findViewById(R.id.seekbar_transparency)).getProgress());
    }

    @Test
    public void clearingTheCustomBackgroundRemovesItsFilesAndTheTint() throws Exception {
        ImageIO.write(new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB), "jpg", MediaUtils.getOriginalBgFile(app));
        ImageIO.write(new BufferedImage(36, 64, BufferedImage.TYPE_INT_RGB), "jpg", MediaUtils.getCustomBgFile(app));
        AppSettings.setCustomBg(app, true);
        restart();
        assertTrue(ThemeTintManager.getInstance(app).isTinted());

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        controller = settings;
        idle();
        tap(page(settings.get()), R.string.key_pref_files);
        // the size of the two files shows once it is counted
        Preference files = page(settings.get()).findPreference(app.getString(R.string.key_custom_bg_files));
        await(() -> files.getSummary() != null && !"0KB".equals(files.getSummary().toString()));
        tap(page(settings.get()), R.string.key_custom_bg_files);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        try {
            idle(); // the button's message, which queues the clearing
            // the clearing runs on the serial background executor: a task queued after it ends after it
            CountDownLatch cleared = new CountDownLatch(1);
            AsyncTask.execute(cleared::countDown);
            assertTrue(cleared.await(10, TimeUnit.SECONDS));
            idle();
        } catch (NullPointerException relaunchedAlready) {
            // The tint event relaunches the settings and then the clearing's own recreate runs.
            // A device relaunches later, Robolectric at once: the recreate finds the page detached.
        }

        assertFalse(MediaUtils.getOriginalBgFile(app).exists());
        assertFalse(MediaUtils.getCustomBgFile(app).exists());
        assertFalse(AppSettings.isCustomBg(app));
        assertFalse(ThemeTintManager.getInstance(app).isTinted());
        assertNull(ThemeTintManager.getInstance(app).getBitmap());
        restart();
        assertNull(ThemeTintManager.getInstance(app).getBitmap());

        // with no picture left, the custom background screen offers only the pick button
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(CustomBgActivity.class).setup();
        io.triggerActions();
        idle();
        assertFalse(controller.get().findViewById(R.id.seekbar_blur).isEnabled());
        assertFalse(controller.get().findViewById(R.id.btn_done).isShown());
        assertTrue(controller.get().findViewById(R.id.btn_select_picture).isShown());
    }

    /** A picked picture the gallery has no row for fails with a message and opens no crop. */
    @Test
    public void aPickedPictureWithoutAGalleryRowShowsFailedAndStartsNoCrop() {
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        controller = Robolectric.buildActivity(CustomBgActivity.class).setup();
        CustomBgActivity activity = (CustomBgActivity) controller.get();
        activity.onActivityResult(443, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(activity.getString(R.string.failed), ShadowToast.getTextOfLatestToast());
    }
}
