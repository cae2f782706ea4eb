package com.wellenix.mjcs.util

import android.app.Activity
import android.os.Handler
import android.view.View
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.mjcs.R

private const val FADE_INCREMENT = 0.01

fun View.runOnUi(block: () -> Unit) {
    Handler(this.context.mainLooper).post {
        block()
    }
}

fun View.invokeDelay(block: () -> Unit, delay: Long) {
    Handler(this.context.mainLooper).postDelayed({
        block()
    }, delay)
}

fun View.fadeOut(delay: Long = 300) {
    // Split the total duration over the fade steps.
    val stepDelay = (delay * FADE_INCREMENT).toLong()
    Thread{
        // Alpha is read here on the worker thread while the updates are posted to the UI thread,
        // so several steps can be queued before the first one lands.
        while(alpha > 0.0f) {
            runOnUi { alpha = alpha - FADE_INCREMENT.toFloat() }
            Thread.sleep(stepDelay)
        }
        runOnUi { visibility = View.INVISIBLE }
    }.start()
}

fun View.fadeIn(delay: Long = 300) {
    // Split the total duration over the fade steps.
    val stepDelay = (delay * FADE_INCREMENT).toLong()
    Thread{
        runOnUi { visibility = View.VISIBLE }
        while(alpha < 1.0f) {
            runOnUi { alpha = alpha + FADE_INCREMENT.toFloat() }
            Thread.sleep(stepDelay)
        }
        runOnUi { visibility= View.VISIBLE }
    }.start()
}

fun Activity.systemUIFlagsFullScreen() {
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY.or(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
            .or(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            .or(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            .or(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            .or(View.SYSTEM_UI_FLAG_FULLSCREEN);
}

fun CameraFragment.setHelpListener(
    isFrameProcessing: Boolean,
    cancelSmartCapture: () -> Unit,
    hideErrors: () -> Unit
) {
    // Handle help page views.
    val helpView = view?.findViewById<View>(R.id.helpView)
    val activity = context as Activity?
    val window = activity?.window
    helpView?.viewTreeObserver?.addOnGlobalLayoutListener {
        // The tag holds the visibility seen on the last layout pass, so the branches below run
        // once per show or hide and not on every layout. The first pass always runs, because the
        // tag starts out unset.
        if (helpView.tag != helpView.visibility) {
            // Help has appeared or gone.
            if (helpView.visibility == View.VISIBLE) {
                // Disable frame feed.
                isFrameFeedEnabled = false

                // Cancel any queued smart captures and all status updates.
                cancelSmartCapture()

                // Restore normal status and navigation bar colours.
                window?.let {
                    // The light bar flags are ORed in, which keeps the flags that are already set.
                    it.decorView.systemUiVisibility =
                        it.decorView.systemUiVisibility or
                                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR or
                                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
            } else {
                // Go back to full screen mode.
                activity?.let {
                    it.systemUIFlagsFullScreen()
                }

                // Hide any errors displayed.
                hideErrors()

                // Re-enable frame feed.
                isFrameFeedEnabled = isFrameProcessing
            }
            // Record the state just handled, so later layout passes with the same visibility do
            // nothing.
            helpView.tag = helpView.visibility
        }
    }
}
