/*
 * Builds an info screen in code: a title bar with a back button and title above a scrolling text
 * view listing native output, library and FFmpeg decoder details. onCreate assembles the views,
 * fills the text from buildInfoText, then, behind a version check, replaces the title with the
 * output-device label from getAudioDeviceLabel, which also logs that device's sample rates and
 * encodings. A scroll listener raises the title bar's elevation as the text scrolls.
 */
package com.zaldetra.joiplayer.ui.activity

import android.content.Context
import android.graphics.Typeface
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldetra.joiplayer.R
import com.zaldetra.joiplayer.skin.AppResourcesLoader
import com.zaldetra.joiplayer.ui.widget.ScrollView
import com.zaldetra.joiplayer.util.AppSettings
import com.zaldetra.joiplayer.util.DisplayUtils
import com.zaldetra.joiplayer.util.NativeUtils
import com.zaldetra.joiplayer.util.StatusBarUtils

class LibInfoActivity : SimpleBgActivity() {
    /**
     * Assigned in onCreate before buildInfoText's result is set on it, so nothing reads it
     * earlier.
     */
    private lateinit var infoText: TextView
    private val tag = "LibInfoActivity"

    /**
     * Returns a label for the output device type and logs every output device with its sample
     * rates. AudioManager.getDevices needs API 23, which is why onCreate guards the call.
     */
    private fun getAudioDeviceLabel(): String {
        var type = "Unknown"
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val audioDeviceList = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        // Index of the device treated as current. Each matching check overwrites it, so the last
        // matching device in the list wins.
        var defaultDevice = 0
        // Order matters: with [built-in speaker, wired headphones] the result is "Headphones" at
        // index 1, and with the order reversed it is "Speaker" at index 1.
        for (i in audioDeviceList.indices) {
            val deviceInfo = audioDeviceList[i]
            Log.d(tag, deviceInfo.type.toString() + " " + deviceInfo.isSink + " " + deviceInfo.isSource)
            for (sr in deviceInfo.sampleRates) {
                Log.d(tag, "sample rate:$sr")
            }
            // A TYPE_UNKNOWN device moves the index but keeps the label set by an earlier device,
            // or "Unknown" if none matched.
            if (deviceInfo.type == AudioDeviceInfo.TYPE_UNKNOWN) {
                defaultDevice = i
            }
            if (deviceInfo.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                type = "Speaker"
                defaultDevice = i
            }
            if (intArrayOf(
                    AudioDeviceInfo.TYPE_WIRED_HEADSET,
                    AudioDeviceInfo.TYPE_USB_HEADSET
                ).contains(deviceInfo.type)
            ) {
                type = "Headset"
                defaultDevice = i
            }
            if (deviceInfo.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                type = "Headphones"
                defaultDevice = i
            }
            if (intArrayOf(
                    AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
                    AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                ).contains(deviceInfo.type)
            ) {
                type = "Bluetooth"
                defaultDevice = i
            }
            if (intArrayOf(
                    AudioDeviceInfo.TYPE_HDMI,
                    AudioDeviceInfo.TYPE_HDMI_ARC
                ).contains(deviceInfo.type)
            ) {
                type = "HDMI"
                defaultDevice = i
            }
            if (intArrayOf(
                    AudioDeviceInfo.TYPE_USB_DEVICE,
                    AudioDeviceInfo.TYPE_USB_ACCESSORY
                ).contains(deviceInfo.type)
            ) {
                type = "Usb"
                defaultDevice = i
            }
        }
        // These logs describe the device at defaultDevice, which stays 0 when no device matched
        // any check.
        Log.d(tag, "current audio device:" + audioDeviceList[defaultDevice].productName + " " + type)
        // The separator adds "Hz" between rates only, so [44100, 48000] logs as "44100Hz,48000".
        Log.d(
            tag,
            "sampleRates: ${audioDeviceList[defaultDevice].sampleRates.joinToString(separator = "Hz,")}"
        )
        Log.d(
            tag,
            "encodings: ${audioDeviceList[defaultDevice].encodings.joinToString(separator = ",")}"
        )
        return type
    }

    /**
     * Builds one string with up to three sections and bolds each header by character offset. The
     * offsets must match the concatenation below, so any change to a header or separator needs the
     * same change in both places.
     */
    private fun buildInfoText(): SpannableString {
        val decodingMode = AppSettings.getDecodingMode(this)
        // Output details are only shown for a non-zero decoding mode
        val extendedInfo = (decodingMode.toInt() != 0)
        // A null result becomes "", so the output.length used for the span offsets matches the
        // text.
        val output = if (extendedInfo) NativeUtils.outputInfo() ?: "" else ""
        val libraries = NativeUtils.libraryInfo()
        // If this stays null, Kotlin string concatenation prints it as "null" under the FFmpeg
        // header.
        var ffmpegInfoText = NativeUtils.ffmpegInfo()
        if (ffmpegInfoText != null) {
            // If there is a newline, only the text before the first one is kept.
            val semicolon = ffmpegInfoText.indexOf('\n')
            if (semicolon >= 0)
                ffmpegInfoText = ffmpegInfoText.substring(0, semicolon)
        }
        val text = SpannableString(
            (if (extendedInfo) "Output:\n$output\n" else "") +
                    "Libraries version:\n" +
                    libraries +
                    "\n" +
                    "FFmpeg decoders:\n" +
                    ffmpegInfoText
        )
        // Start offset of the next header. Each section adds its header length, its body length
        // and 1 for the "\n" that follows the body.
        var typeBegin = 0
        if (extendedInfo) {
            text.setSpan(StyleSpan(Typeface.BOLD), 0, "Output:\n".length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // Example: output "abc" gives 8 + 3 + 1 = 12, so the "Libraries version:\n" header is
            // bolded from 12 to 31.
            typeBegin += "Output:\n".length + output.length + 1
        }
        text.setSpan(StyleSpan(Typeface.BOLD), typeBegin, typeBegin + "Libraries version:\n".length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        typeBegin += "Libraries version:\n".length + libraries.length + 1
        text.setSpan(StyleSpan(Typeface.BOLD), typeBegin, typeBegin + "FFmpeg decoders:\n".length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        return text
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Start time for the duration logged at the end of onCreate.
        val timeBegin = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        val theme = appTheme
        StatusBarUtils.setImmersive(this, window.decorView, theme.isNightMode || theme.isTinted)
        val context = this as Context
        val layout = LinearLayout(context)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        layout.orientation = LinearLayout.VERTICAL
        val barHeight = DisplayUtils.dpToPx(context, 56f)
        val titleBar = LinearLayout(context)
        titleBar.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight)
        titleBar.orientation = LinearLayout.HORIZONTAL
        titleBar.gravity = Gravity.CENTER_VERTICAL
        // Night mode uses the night window color and the light theme uses white. A tinted,
        // non-night theme sets no background here.
        if (appTheme.isNightMode) {
            titleBar.setBackgroundColor(resources.getColor(R.color.window_background_night))
        } else if (!appTheme.isNightMode && !appTheme.isTinted) {
            titleBar.setBackgroundColor(0xFFFFFFFF.toInt())
        }
        val backButton = ImageButton(context)
        backButton.layoutParams = ViewGroup.LayoutParams(barHeight, barHeight)
        backButton.setBackgroundResource(R.drawable.background_title_bar_button)
        // White icon on dark or tinted bars, black on the white bar.
        val iconTint = if (appTheme.isNightMode || appTheme.isTinted) {
            0xFFFFFFFF.toInt()
        } else {
            0xFF000000.toInt()
        }
        backButton.setImageDrawable(
            AppResourcesLoader.getInstance().createDrawable(
                context, R.drawable.ic_action_back, iconTint, true
            )
        )
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        val title = TextView(context)
        title.setTextAppearance(context, android.R.style.TextAppearance_Large)
        title.textSize = 22f
        title.text = "Info"
        val titleParams = ViewGroup.MarginLayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        titleParams.marginStart = DisplayUtils.dpToPx(context, 16f)
        title.layoutParams = titleParams
        val scrollView = ScrollView(context)
        scrollView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // View elevation exists from API 21, so the listener only sets it when this is true.
        val isNewApi = DisplayUtils.isLollipop()
        val elevation = DisplayUtils.dpToPx(context, 5f)
        scrollView.setOnScrollChangeListener2(object : ScrollView.OnScrollChangedListener {
            override fun onScrollChanged2(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                // Elevation scales linearly up to 5dp over the first 200px, so scrollY 100 gives
                // half. Past 200 it is not updated and keeps the last value set. max(0, …) keeps
                // negative overscroll values from giving a negative elevation.
                if (isNewApi && scrollY <= 200)
                    titleBar.elevation = (elevation * Math.max(0, scrollY) / 200f)
            }
        })
        infoText = TextView(context)
        infoText.textSize = 16f
        val padding = DisplayUtils.dpToPx(context, 8f)
        infoText.setPadding(padding, padding, padding, padding)
        titleBar.addView(backButton)
        titleBar.addView(title)
        scrollView.addView(infoText)
        layout.addView(titleBar)
        layout.addView(scrollView)
        setContentView(layout)
        // Filled after setContentView. Native calls run on the main thread here, so their cost
        // appears in the logged onCreate time.
        infoText.text = buildInfoText()

        // Replaces "Info" with the device label, e.g. "Device: Speaker", only where getDevices is
        // available.
        if (DisplayUtils.isMarshmallow())
            title.text = "Device: ${getAudioDeviceLabel()}"
        Log.d(tag, "onCreate() " + (System.currentTimeMillis() - timeBegin) + " ms")
    }
}
