/*
 * Creates a Fotoapparat camera for the fragment's view and passes its events on to callback.
 * onViewCreated builds the camera from the current facing and a configuration from
 * configuration(); later changes to flash or facing push a new configuration, or switch cameras,
 * only while the camera exists. Before the view exists, or after onDestroyView, those changes just
 * store the value. Layout buttons handle capture, help, the flash cycle and facing, and a tap on
 * the preview focuses a square around it.
 */
package com.wellenix.cameracontroller

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.wellenix.cameracontroller.enums.FocusResult
import com.wellenix.cameracontroller.extensions.nearestBy
import io.fotoapparat.CameraConfiguration
import io.fotoapparat.Fotoapparat
import io.fotoapparat.hardware.metering.RectF
import io.fotoapparat.parameter.Resolution

/**
 * The CameraFragment that CameraFragment.Builder builds: it runs the camera through Fotoapparat
 * and turns the camera's events into Callback events.
 */
internal class CameraFragmentImpl : CameraFragment(), CameraEventHandler.Callback {

    companion object {
        private const val FACING_BACK = 0
        private const val FACING_FRONT = 1
        /**
         * Flash modes cycle through 0, 1, 2 and back to 0.
         */
        private const val FLASH_MODES = 3
        /**
         * Half the side of the focus square in view pixels, so a tap covers 100 by 100.
         */
        private const val FOCUS_AREA_HALF_SIZE = 50f
        /** Photo size 0 takes the largest picture, any other the one nearest to Full HD. */
        private val FULL_HD = Resolution(1920, 1080)
    }

    private var fotoapparat: Fotoapparat? = null
    private val mainHandler = Handler(Looper.getMainLooper())

    override var currentFacing: Int = FACING_BACK
        set(value) {
            // Setting the same facing returns early, so the camera is not switched for nothing.
            if (field == value) return
            field = value
            fotoapparat?.switchTo(value, configuration())
        }

    override var flashMode: Int = 0
        set(value) {
            field = value
            fotoapparat?.updateConfiguration(configuration())
        }

    override var focus: Int = 0

    override var isFrameFeedEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before the view exists, so fotoapparat is null and only the field changes;
        // onViewCreated then creates the camera with this facing.
        currentFacing = defaultFacing
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val cameraView = view.findViewById<io.fotoapparat.view.CameraView>(R.id.idCameraView)
        fotoapparat = Fotoapparat(
            requireContext(),
            cameraView,
            currentFacing,
            configuration(),
            CameraEventHandler(this)
        ) { callback?.onError(it) }

        view.findViewById<View>(R.id.captureButton).setOnClickListener {
            callback?.onCaptureClicked()
            stillCapture()
        }
        view.findViewById<View>(R.id.infoButton).setOnClickListener {
            cameraFrameInteraction.run { if (isHelpScreenShowing()) hideHelpScreen() else onHelpStateChange(true) }
        }
        // For example, mode 2 becomes (2 + 1) % 3 = 0.
        view.findViewById<View>(R.id.flashButton).setOnClickListener { flashMode = (flashMode + 1) % FLASH_MODES }
        view.findViewById<View>(R.id.facingButton).setOnClickListener {
            currentFacing = if (currentFacing == FACING_BACK) FACING_FRONT else FACING_BACK
        }
        if (isTapToFocusAllowed) {
            cameraView.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // Each coordinate pair is given with y before x, centred on the tap: a tap at
                    // x 300, y 500 gives 450, 250, 550, 350.
                    focusRect(
                        RectF(
                            event.y - FOCUS_AREA_HALF_SIZE, event.x - FOCUS_AREA_HALF_SIZE,
                            event.y + FOCUS_AREA_HALF_SIZE, event.x + FOCUS_AREA_HALF_SIZE
                        )
                    )
                    v.performClick()
                }
                // Every touch is consumed here, so performClick on release is what still runs the
                // view's click handling.
                true
            }
        }
    }

    override fun onDestroyView() {
        // The camera is stopped before its reference is dropped; once the field is null it could
        // no longer be stopped.
        stop()
        fotoapparat = null
        // The templates keep their views for the next view of this fragment
        view?.findViewById<ViewGroup>(R.id.templateContainerView)?.removeAllViews()
        super.onDestroyView()
    }

    override fun previewStarted() {
        callback?.onCameraReady()
    }

    override fun start() {
        fotoapparat?.start()
    }

    override fun stop() {
        fotoapparat?.stop()
    }

    override fun stillCapture() {
        // Posting to the main looper delivers onStill on the main thread, whatever thread hands
        // over the photo.
        fotoapparat?.takePicture { photo ->
            mainHandler.post { callback?.onStill(photo) }
        }
    }

    override fun focusRect(rectF: RectF) {
        callback?.onFocusStarted()
        // A missing camera counts as not focused, so onFocusStarted is always followed by
        // onFocusEnded.
        val focused = fotoapparat?.focus(rectF) ?: false
        callback?.onFocusEnded(if (focused) FocusResult.FOCUSED else FocusResult.NOT_FOCUSED)
    }

    /**
     * A new configuration is built on each call. flashMode is copied at build time, which is why
     * its setter pushes an update. isFrameFeedEnabled and photoSize are read inside the lambdas,
     * so their changes apply to the next frame or picture without a new configuration.
     */
    private fun configuration() = CameraConfiguration(
        flashMode = flashMode,
        frameProcessor = { frame ->
            if (isFrameFeedEnabled) callback?.onFrame(frame.image, frame.size.width, frame.size.height)
        },
        pictureResolution = { sizes ->
            if (photoSize == 0) sizes.maxByOrNull { it.area } else sizes.nearestBy(FULL_HD) { it.area }
        }
    )
}
