package com.wellenix.mjcs.scanner

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.ides.Document
import com.wellenix.mjcs.DocumentScannerEventListener
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import io.fotoapparat.cameraSees
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import java.awt.image.BufferedImage
import java.time.Duration

/** The standalone document scanner on the camera and engine stand-ins, reporting through MjcsEventService. */
@RunWith(RobolectricTestRunner::class)
class DocumentScannerActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<DocumentScannerActivity>

    /**
     * Written by the event listener and read by the polling test thread, so the field is volatile.
     */
    @Volatile
    private var document: Document? = null

    @Volatile
    private var selfie: Bitmap? = null

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        MJCS.init(context)
        MjcsEventService.registerService(context) {
            it.documentScannerEventListener = object : DocumentScannerEventListener {
                override fun onProcessingCompleted(document: Document) {
                    this@DocumentScannerActivityTest.document = document
                }

                override fun onSelfieCompleted(bitmap: Bitmap) {
                    selfie = bitmap
                }
            }
        }
    }

    @After
    fun tearDown() {
        // Only when a test built the activity; a test that restarts the scanner reassigns
        // controller, so this ends the last one.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        MjcsEventService.registerService(context) { it.unregisterService(context) }
    }

    /**
     * A light card (480x303) on a dark background, striped when sharp, plain when blurred, with a white patch for
     * glare; without the card the background only.
     */
    private fun camera(sharp: Boolean, glare: Boolean = false, card: Boolean = true) {
        // The card spans x 80..559 and y 90..392, so 480x303. Stripes are 4 rows of every 20
        // between x 110 and 520. The glare patch is 120x80.
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until 480) for (x in 0 until 640) {
            val onCard = card && x in 80..559 && y in 90..392
            image.setRGB(x, y, when {
                glare && x in 300..419 && y in 150..229 -> 0xffffff
                onCard && sharp && y % 20 < 4 && x in 110..520 -> 0x1e1e1e
                onCard -> 0xd2d2c8
                else -> 0x282828
            })
        }
        // The frames are read from the file this sets. Calling it again later changes what a
        // running camera sees, once the camera is restarted.
        cameraSees(image)
    }

    private fun start(intent: Intent = Intent(context, DocumentScannerActivity::class.java)) {
        controller = Robolectric.buildActivity(DocumentScannerActivity::class.java, intent).setup()
    }

    /**
     * Each round advances the main looper 100 ms and sleeps 20 ms of real time for background
     * work. The final assert fails the test if the condition never held before the deadline.
     */
    private fun waitFor(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * Depth first, the view itself before its children; returns the first match or null.
     */
    private fun <T : View> find(view: View, type: Class<T>): T? {
        if (type.isInstance(view)) return type.cast(view)
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
        return null
    }

    /** The fragment that the scanner shows: the camera or the bounds editor. */
    private fun shown() = controller.get().supportFragmentManager.findFragmentById(R.id.root)

    private fun cameraFragment() = shown() as CameraFragment

    private fun captureButton() = cameraFragment().requireView().findViewById<View>(com.wellenix.cameracontroller.R.id.captureButton)

    /** The popup's text while it shows over the camera. */
    private fun popupText() = (shown() as? CameraFragment)?.view
        ?.findViewById<TextView>(com.wellenix.cameracontroller.R.id.popupText)?.takeIf { it.isShown }?.text.toString()

    /** Waits for the bounds editor to show the still and taps its finish button. */
    private fun finishInEditor() {
        waitFor { shown() is ManualExtractionFragment }
        val editor = shown()!!.requireView()
        // The editor enables its finish button only when it is ready, so the click waits for that.
        waitFor { editor.findViewById<View>(R.id.manualExtractionFinishButton).isEnabled }
        editor.findViewById<View>(R.id.manualExtractionFinishButton).performClick()
    }

    /** A finger put on the view and lifted. */
    private fun touch(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // Dispatched as down and up events rather than performClick, so the view's touch
            // handling sees them.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
    }

    @Test
    fun goodFramesCaptureTheDocumentByThemselves() {
        camera(sharp = true)
        start()

        waitFor { document != null }
        // Cropping is off: the document image is the whole frame, card and background
        val image = document!!.documentImage!!
        assertEquals(640 to 480, image.width to image.height)
        // Pixel (100,100) lies on the card and (20,20) on the background. The red channel is
        // compared within 6 to allow for image encoding.
        assertEquals(0xd2.toDouble(), Color.red(image.getPixel(100, 100)).toDouble(), 6.0)
        assertEquals(0x28.toDouble(), Color.red(image.getPixel(20, 20)).toDouble(), 6.0)
        assertTrue(controller.get().isFinishing)
    }

    /** Waits for a smart capture error view other than [shown] and checks its title. */
    private fun errorAfter(shown: SmartCaptureErrorView?, title: Int): SmartCaptureErrorView {
        var error: SmartCaptureErrorView? = null
        waitFor {
            error = find(controller.get().window.decorView, SmartCaptureErrorView::class.java)
            // Compared by identity: each showing of the error is a new view, so the first one
            // found again does not count.
            error != null && error !== shown
        }
        assertEquals(context.getString(title), error!!.findViewById<TextView>(R.id.smartCaptureErrorTitleTextView).text.toString())
        return error!!
    }

    @Test
    fun poorFramesShowTheirSmartCaptureErrorAgainAfterItHid() {
        camera(sharp = false)
        start()
        // Each showing is a new view: the error hides after its display period and the next blurred frame shows it again
        errorAfter(errorAfter(null, R.string.MJCS_blur_detected), R.string.MJCS_blur_detected)
        // The activity is ended before the camera image changes and a new one starts.
        controller.pause().stop().destroy()

        camera(sharp = true, glare = true)
        start()
        errorAfter(null, R.string.MJCS_glare_detected)
        assertEquals(null, document)
    }

    @Test
    fun manualCaptureCropsTheStillAndReportsTheDocument() {
        camera(sharp = false)
        start(Intent(context, DocumentScannerActivity::class.java)
            .putExtra(DocumentScannerActivity.EXTRA_MANUAL_CAPTURE_TOGGLE, true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

        // The switch shows the capture button while it is on
        val switch = cameraFragment().requireView().findViewById<CompoundButton>(com.wellenix.cameracontroller.R.id.cameraManualCaptureSwitch)
        switch.isChecked = true
        assertTrue(captureButton().isShown)
        switch.isChecked = false
        assertFalse(captureButton().isShown)
        switch.isChecked = true
        captureButton().performClick()

        finishInEditor()

        waitFor { document != null }
        // The card, cut out of the 640x480 still
        assertEquals(480, document!!.documentImage!!.width)
        assertEquals(303, document!!.documentImage!!.height)
    }

    @Test
    fun withoutTheToggleTheCaptureButtonShowsAfterItsDelayAndAStillWithoutADocumentAlertsNoRectangle() {
        // Without a card, no document rectangle can be found in the still.
        camera(sharp = false, card = false)
        start(Intent(context, DocumentScannerActivity::class.java)
            .putExtra(DocumentScannerActivity.EXTRA_MANUAL_CAPTURE_TOGGLE, false))

        // Without a message of its own the standard scanner shows its message over the camera
        waitFor { popupText() == context.getString(R.string.MJCS_scanning_message) }
        waitFor { captureButton().isShown }
        captureButton().performClick()
        finishInEditor()

        // The camera opens again with the alert
        waitFor { popupText() == context.getString(R.string.MJCS_no_rectangle) }
        assertEquals(null, document)
    }

    @Test
    fun theCaptureButtonEndsASelfieWithItsStill() {
        camera(sharp = true)
        start(Intent(context, DocumentScannerActivity::class.java)
            .putExtra(DocumentScannerActivity.EXTRA_SCANNER_TYPE, DocumentScannerActivity.SCANNER_TYPE_SELFIE))

        waitFor { captureButton().isShown }
        captureButton().performClick()

        waitFor { selfie != null }
        // The selfie keeps the full 640-pixel width of the frame.
        assertEquals(640, selfie!!.width)
    }

    @Test
    fun theHelpPageStaysUntilTheInfoButtonHidesItAndSmartCaptureThenCaptures() {
        camera(sharp = true, card = false)
        start(Intent(context, DocumentScannerActivity::class.java)
            .putExtra(DocumentScannerActivity.EXTRA_CAMERA_HELP_IS_VISIBLE, true))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val help = cameraFragment().requireView().findViewById<View>(com.wellenix.cameracontroller.R.id.helpView)
        val info = cameraFragment().requireView().findViewById<View>(com.wellenix.cameracontroller.R.id.infoButton)

        touch(info)
        // A card comes before the camera; past the start of smart capture the help page still shows and nothing is captured
        camera(sharp = true)
        // Restarting the camera makes it read the new image.
        cameraFragment().run { stop(); start() }
        // A fixed wait rather than waitFor, because the test checks that nothing gets captured:
        // 100 rounds of 100 ms looper time.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        assertTrue(help.isShown)
        assertEquals(null, document)

        touch(info)
        assertFalse(help.isShown)
        waitFor { document != null }
    }
}
