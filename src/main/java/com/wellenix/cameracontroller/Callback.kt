package com.wellenix.cameracontroller

import android.graphics.Bitmap
import com.wellenix.cameracontroller.enums.FocusResult

/**
 * Only onError and onCameraReady must be implemented; the other callbacks default to doing
 * nothing.
 */
interface Callback {
    /**
     * onError callback is called when there is an error scanning a document
     * or when there is an error to initialize library
     */
    fun onError(exception: Exception?)

    /**
     * Camera ready callback is called when CameraView is able to handle actions
     */
    fun onCameraReady()

    /**
     * onFrame callback is being called when a frame has been captured from the feed and it's ready for processing
     */
    fun onFrame(frame: ByteArray, width: Int?, height: Int?) {}

    /**
     * onStill callback is called when an still image picture has been taken
     * it will be called for High resolution frame from configuration or for the Still feature.
     */
    fun onStill(photo: Bitmap) {}

    /**
     * onCapture id called when picture from feed is captured.
     * This callback will be called before a new frame with good images is sent
     */
    fun onCaptureClicked() {}

    /**
     * onCancel is called when the scan is manually canceled
     */
    fun onCancel() {}

    /**
     * onFocusStarted is called when PhotoApparatus has started focusing
     */
    fun onFocusStarted() {}

    /**
     * onFocusEnded is called when PhotoApparatus has ended focusing
     * [focus] indicates wether the focus was successful or not
     */
    fun onFocusEnded(focus: FocusResult) {}
}
