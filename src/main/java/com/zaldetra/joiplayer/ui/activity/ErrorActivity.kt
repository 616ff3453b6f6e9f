/*
 * Shows a crash report, passed in the launching intent's "error_msg" extra, as a scrollable text
 * page. A bold header names the app and the device's manufacturer, model and OS release. onCreate
 * builds the views in code, then lays a floating overflow button over the content frame, and
 * touches on it go through PopupTouchListener to an OverflowMenu built from the crash menu. Menu
 * picks reach onOptionsItemSelected, which copies the report or hands it to an email app; both
 * read the errorMessage field that onCreate fills. Going back ends the whole process.
 */
package com.zaldetra.joiplayer.ui.activity

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.zaldetra.joiplayer.R
import com.zaldetra.joiplayer.skin.AppResourcesLoader
import com.zaldetra.joiplayer.ui.menu.popupmenu.OverflowMenu
import com.zaldetra.joiplayer.util.AppSettings
import com.zaldetra.joiplayer.util.DisplayUtils
import com.zaldetra.joiplayer.util.StatusBarUtils

/**
 * 错误页面
 */

class ErrorActivity : Activity() {

    companion object


    /**
     * Set once in onCreate; the menu handlers read it later and rely on onCreate having got past
     * its early returns.
     */
    private var errorMessage: String? = null

    /**
     * Replaces whatever the clipboard holds with plain text, using the framework clipboard
     * service.
     */
    private fun copyToClipboard(context : Context,text: String) {
        val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cmb.text = text
    }

    private fun sendErrorEmail(subject: String, text: String?) {

        // ACTION_SENDTO with a mailto URI limits the handlers to email apps; startActivity throws
        // if none exists, and the caller catches that.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:feedback@app.example")
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        startActivity(intent)
    }

    /**
     * After the default back handling finishes this page, the process is ended, so nothing of the
     * app stays running behind the report.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        System.exit(0)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate so the views built below take the day or
        // night style.
        val isDarkTheme = AppSettings.isDarkModeActive(this)
        setTheme(if (isDarkTheme) R.style.AppTheme_Night else R.style.AppTheme)
        super.onCreate(savedInstanceState)

        if (intent == null) {
            finish()
            return
        }

        errorMessage = intent.getStringExtra("error_msg")
        // An absent or empty message leaves nothing to show, so the page closes at once.
        if (errorMessage.isNullOrEmpty()) {
            finish()
            return
        }

        val scrollView = ScrollView(this)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        val textView = TextView(this)
        textView.textSize = 16f

        // Header block: each label is uppercased and followed by a Build field, and it ends with a
        // newline so the message starts on its own line.
        val text = resources.getString(R.string.app_name) +
                " " +
                resources.getString(R.string.error).uppercase() +
                "\n" +
                resources.getString(R.string.manufacturer).uppercase() +
                ": " +
                Build.MANUFACTURER +
                '\n' +
                resources.getString(R.string.model).uppercase() +
                ": " +
                Build.MODEL +
                '\n' +
                resources.getString(R.string.version).uppercase() +
                ": " +
                Build.VERSION.RELEASE +
                '\n'

        val spanned = SpannableString(text + errorMessage)
        // Bold covers only the header, from 0 to text.length; with INCLUSIVE_EXCLUSIVE, text
        // inserted right after that end would not turn bold.
        spanned.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        textView.text = spanned

        val padding = DisplayUtils.dpToPx(this, 8f)
        textView.setPadding(padding, padding, padding, padding)

        scrollView.addView(textView)

        setContentView(scrollView)

        // The button is a 56dp square pinned top-end and is added after setContentView, so it sits
        // above the scroll view.
        val overflowMenu = OverflowMenu(this, R.menu.crash_menu)
        overflowMenu.setNightMode(isDarkTheme)
        val imageButton = ImageButton(this)

        val buttonSize = DisplayUtils.dpToPx(this, 56f)

        val layoutParams = FrameLayout.LayoutParams(buttonSize, buttonSize)

        layoutParams.gravity = Gravity.TOP or Gravity.END

        imageButton.setBackgroundResource(if (isDarkTheme) R.drawable.btn_action_dark else R.drawable.btn_action)

        // The icon is tinted opaque white (-0x1) in the dark theme and opaque black (-0x1000000)
        // otherwise, to contrast with the button background.
        imageButton.setImageDrawable(AppResourcesLoader.getInstance().createDrawable(this, R.drawable.ic_more_white, if (isDarkTheme) -0x1 else -0x1000000, true))

        imageButton.setOnTouchListener(ErrorActivity.PopupTouchListener(overflowMenu))

        // android.R.id.content is a FrameLayout, which is why FrameLayout.LayoutParams and its
        // gravity apply here.
        findViewById<ViewGroup>(android.R.id.content)!!.addView(imageButton, layoutParams)

        StatusBarUtils.applyImmersive(this, scrollView, isDarkTheme, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Copy puts a shorter one-line device summary before the raw message; the on-screen header
        // is not copied.
        val id = item?.itemId

        if (id == R.id.menu_item_copy) {
            val deviceInfo = Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE
            copyToClipboard(this,deviceInfo + "\n" + errorMessage)

            Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
        } else if (id == R.id.menu_item_send_email) {
            // If starting the email app fails, the exception is ignored and the user sees no
            // message.
            try {

                val subject = resources.getString(R.string.app_short_name) + " ERROR: " + Build.MANUFACTURER + " " + Build.MODEL + " " + Build.VERSION.RELEASE
                sendErrorEmail(subject, errorMessage)

            } catch (ignored: Exception) {

            }

        }
        // Returns true for every item, known or not, so the selection is treated as handled.
        return true
    }

    /**
     * Forwards every touch on the button to the listener supplied by the OverflowMenu; that
     * listener's return value decides whether the event is consumed.
     */
    private class PopupTouchListener(private val menu: OverflowMenu) : View.OnTouchListener {

        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return menu.getTouchListener().onTouch(v, event)
        }
    }
}
