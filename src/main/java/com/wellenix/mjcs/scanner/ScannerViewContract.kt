/*
 * Defines the two sides of the scanner screen. View lists the UI actions: camera, progress, finish
 * with an error, document or bitmap, animations and smart-capture error display. Scanner takes
 * camera and user events such as open, frames, stills and manual extraction. Each side calls into
 * the other only through these methods.
 */
package com.wellenix.mjcs.scanner

import android.graphics.Bitmap

import com.wellenix.ides.Document
import com.wellenix.mjcs.SmartCaptureError

interface ScannerViewContract {
    interface View {
        fun openCamera()
        fun openManualExtraction(documentImage: Bitmap)
        fun dismissProgress()
        fun alertProgress()
        fun finish(error: Int, message: String)
        fun finish(document: Document)
        fun finish(bitmap: Bitmap)
        fun alertNoRectangle()
        fun animateId()
        fun animateHelp(active: Boolean)
        fun resetErrorState()

        fun showSmartCaptureError(type: SmartCaptureError.SmartCaptureErrorState)

        fun hideSmartCaptureError()

        fun showSmartCaptureActivated(active: Boolean)

        fun showSmartCaptureSuccess()
    }

    interface Scanner {
        fun destroy()
        fun onCameraOpen()
        fun onFrameReady(frame: ByteArray, width: Int, height: Int)
        fun cancelSmartCapture()
        /**
         * The still bitmap is nullable, so implementations must handle a null capture.
         */
        fun onStill(bitmap: Bitmap?)
        fun onStillClick()
        /**
         * The result is nullable, so implementations must handle a null bitmap here too.
         */
        fun onManualExtractionFinish(result: Bitmap?)
        fun setSmartCapturePipeline(enabled: Boolean)
    }
}
