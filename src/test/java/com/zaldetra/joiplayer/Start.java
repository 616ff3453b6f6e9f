package com.zaldetra.joiplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldetra.joiplayer.library.LibraryManager;
import com.zaldetra.joiplayer.library.LibraryScanner;
import com.zaldetra.joiplayer.player.AudioPlaybackController;
import com.zaldetra.joiplayer.player.AudioPlaybackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Starts the app in its host, Robolectric, as Android would: the App of the manifest, the playback
 * service as startService/bindService reach it, then the manifest's launcher activity. It lets the
 * app settle, writes a screenshot of the window (PNG) and prints the texts the window shows. Not a
 * test (surefire's default names skip it): {@code mvn -q test -Dtest=Start}, with
 * {@code -Dstart.png=FILE} (default start.png in the build folder) and {@code -Dstart.seconds=N} (default 3).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {

    private static ServiceController<AudioPlaybackService> service;
    private static ActivityController<? extends Activity> activity;

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        settle(Long.getLong("start.seconds", 3));
        View window = activity.getWindow().getDecorView();
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File file = new File(System.getProperty("start.png", System.getProperty("buildDir", "target") + "/start.png")).getAbsoluteFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " " + window.getWidth() + "x" + window.getHeight()
                + ", screenshot: " + file);
        printTexts(window);
    }

    /**
     * The playback service as the activity's startService and bindService reach it, then the
     * launcher activity of the manifest, created, started and resumed.
     */
    public static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent serviceIntent = new Intent(app, AudioPlaybackService.class);
        service = Robolectric.buildService(AudioPlaybackService.class, serviceIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), service.get().onBind(serviceIntent));
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher);
        return activity.setup().get();
    }

    /**
     * Destroys what launch started, so that a later launch in the same JVM has the only activity
     * and service on the event bus.
     */
    public static void finish() {
        activity.pause().stop().destroy();
        service.destroy();
    }

    /** As in a fresh process, the next App makes its own library: drops an earlier one's singletons. */
    public static void dropSingletons() throws ReflectiveOperationException {
        for (Class<?> type : new Class<?>[] {LibraryManager.class, LibraryScanner.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AudioPlaybackController.service = null;
    }

    /**
     * Runs the main looper for the given time, in steps that leave the app's worker threads real
     * time to post their results.
     */
    public static void settle(long seconds) throws InterruptedException {
        for (long i = 0; i < seconds * 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
