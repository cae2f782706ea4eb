/*
 * Acts as a camera-library logger that watches log messages and, when one ends with "startPreview"
 * in any letter case, notifies its callback.
 */
package com.wellenix.cameracontroller

import android.os.Handler
import android.os.Looper
import io.fotoapparat.log.Logger

class CameraEventHandler(
    val callback: Callback
) : Logger {

    companion object {
        private const val START_PREVIEW = "startPreview"
    }

    override fun log(message: String) {
        if (message.endsWith(START_PREVIEW, true)) {
            // Posting to the main looper runs previewStarted on the UI thread whatever thread
            // logged the message.
            Handler(Looper.getMainLooper()).post {
                callback.previewStarted()
            }
        }
    }

    interface Callback {
        fun previewStarted()
    }
}
