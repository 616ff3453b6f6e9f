/*
 * Checks the crash screen in two ways. An uncaught exception on a plain thread must start
 * ErrorActivity with a report in the error_msg extra. The screen's overflow menu must copy that
 * report, prefixed with a device line, or hand it to a mail app. The menu is opened with raw touch
 * events on the content view's last child and read back as the ListView of the latest popup
 * recorded by Robolectric.
 */
package com.zaldetra.joiplayer.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zaldetra.joiplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * An uncaught exception opens the error screen with its report; its overflow menu
 * (menu/crash_menu) copies the report or mails it.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorActivityTest {
    /**
     * This is what Throwable.toString gives for the exception thrown below: class name, colon and
     * message. The report must start with it.
     */
    private static final String ERROR = "java.lang.IllegalStateException: boom";

    /**
     * Down time and event time are both now; the point (10, 10) falls inside the button, and
     * recycle returns the event to the pool.
     */
    private static void touch(View v, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        v.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on the overflow button opens the menu and leaves it open. */
    private static ListView openMenu(ErrorActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the overflow button being the last child added to the content view; a layout
        // that adds views after it breaks this lookup.
        View button = content.getChildAt(content.getChildCount() - 1);
        // A down followed by an up, as a real tap sends, opens the popup.
        touch(button, MotionEvent.ACTION_DOWN);
        touch(button, MotionEvent.ACTION_UP);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Fails here if the tap did not open the menu.
        assertTrue(popup.isShowing());
        return (ListView) popup.getContentView();
    }

    @Test
    public void uncaughtExceptionOpensTheCrashScreenWithItsReport() throws Exception {
        // App installed the crash handler
        Application app = RuntimeEnvironment.getApplication();
        // Nothing catches the exception on this thread, so it reaches the default handler; join
        // makes sure the handler has run before the started activity is read.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom", new RuntimeException("cause"));
        });
        thread.start();
        thread.join();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        String report = intent.getStringExtra("error_msg");
        // The report holds the cause chain too; passing the report as the assertion message prints
        // it on failure.
        assertTrue(report, report.startsWith(ERROR) && report.contains("java.lang.RuntimeException: cause"));
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The report text is the first child of the content view's first child.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Something precedes the report on its own line, so only the ending is compared.
        assertTrue(text.getText().toString().endsWith("\n" + report));
    }

    @Test
    public void overflowCopiesOrMailsTheReport() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ErrorActivity.class).putExtra("error_msg", ERROR);
        ErrorActivity activity = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();

        ListView menu = openMenu(activity);
        assertEquals(2, menu.getAdapter().getCount());
        // Idling lets the menu's dismissal and the copy finish before the checks.
        menu.performItemClick(null, 0, R.id.menu_item_copy);
        ShadowLooper.idleMainLooper();
        assertFalse(menu.isShown());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the device line (manufacturer, model and release), then a newline,
        // then the report.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE + "\n" + ERROR,
                clipboard.getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        // The previous menu closed after the copy, so a new one is opened for the mail item.
        openMenu(activity).performItemClick(null, 1, R.id.menu_item_send_email);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // A fixed mailto URI; the mail body carries the bare report without the device line.
        assertEquals("mailto:feedback@app.example", mail.getDataString());
        assertEquals(ERROR, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
