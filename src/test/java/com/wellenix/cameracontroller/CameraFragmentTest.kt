/*
 * Runs CameraFragment under Robolectric against a fake camera whose picture is set with cameraSees
 * or through the Fotoapparat images property. It checks three things: NV21 frames and a still
 * reach the registered Callback, a camera with no usable image reports an error, and a changed
 * facing survives activity recreation. The Recorder keeps the latest value from each callback, and
 * waitFor polls those fields while draining the main looper. show builds the fragment, registers
 * the callback and then adds it under the tag "camera", which the recreation test uses to find it
 * again.
 */
package com.wellenix.cameracontroller

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import io.fotoapparat.Fotoapparat
import io.fotoapparat.cameraSees
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.image.BufferedImage
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraFragmentTest {

    /**
     * Each field holds only the most recent value its callback delivered. The fields are volatile
     * so that a write made on any thread is seen by the polling test thread.
     */
    private class Recorder : Callback {
        @Volatile var ready = false
        @Volatile var frame: Triple<ByteArray, Int?, Int?>? = null
        @Volatile var still: Bitmap? = null
        @Volatile var error: Exception? = null
        override fun onError(exception: Exception?) { error = exception }
        override fun onCameraReady() { ready = true }
        override fun onFrame(frame: ByteArray, width: Int?, height: Int?) { this.frame = Triple(frame, width, height) }
        override fun onStill(photo: Bitmap) { still = photo }
    }

    /**
     * Polls for up to 5 seconds. Each round runs the tasks posted to the main looper, so that
     * callbacks posted there are delivered, and then sleeps 10 ms. The final assert fails the test
     * if the condition still does not hold when time runs out.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    private val recorder = Recorder()

    class CameraActivity : AppCompatActivity() {
        // AppCompatActivity needs an AppCompat theme, so the theme is set before super.onCreate
        // inflates the decor.
        override fun onCreate(savedInstanceState: Bundle?) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat)
            super.onCreate(savedInstanceState)
        }
    }

    private fun show(callback: Callback): Pair<ActivityController<CameraActivity>, CameraFragment> {
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val fragment = CameraFragment.Builder()
            .setDefaultTemplates("id_template")
            .setPhotoSize(0)
            .build()
        fragment.registerCallback(callback)
        controller.get().supportFragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, "camera").commitNow()
        return controller to fragment
    }

    @Test
    fun builtFragmentDeliversFramesAndStillFromTheCamera() {
        // Left half white, right half black.
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        // Only columns 0 to 31 are painted white. The rest of the image keeps the zero value of a
        // new BufferedImage, which is black.
        for (y in 0 until 48) for (x in 0 until 32) image.setRGB(x, y, 0xffffff)
        cameraSees(image)

        val (controller, fragment) = show(recorder)

        waitFor { recorder.ready && recorder.frame != null }
        val (nv21, width, height) = recorder.frame!!
        assertEquals(64, width)
        assertEquals(48, height)
        // NV21 is a full plane of luma plus a half-size interleaved chroma plane: 64 * 48 = 3072
        // bytes, and 3072 * 3 / 2 = 4608 in total.
        assertEquals(64 * 48 * 3 / 2, nv21.size)
        // Byte 0 is the luma of pixel (0, 0), which is white, and byte 63 is the last pixel of the
        // first row, which is black. The 0xff mask is needed because Kotlin bytes are signed.
        assertEquals(255, nv21[0].toInt() and 0xff)
        assertEquals(0, nv21[63].toInt() and 0xff)

        fragment.stillCapture()
        waitFor { recorder.still != null }
        assertEquals(64, recorder.still!!.width)
        assertEquals(0xffffffff.toInt(), recorder.still!!.getPixel(0, 0))
        controller.pause().stop().destroy()
    }

    @Test
    fun cameraWithoutImagesReportsAnError() {
        // With the property cleared the camera has no image to deliver.
        System.clearProperty(Fotoapparat.IMAGES_PROPERTY)
        show(recorder)
        waitFor { recorder.error != null }
        // Nor does a file that is not there give an image.
        val missing = Recorder()
        // The temporary file is deleted at once, leaving a path to a file that does not exist.
        System.setProperty(Fotoapparat.IMAGES_PROPERTY, File.createTempFile("camera", ".png").apply { delete() }.path)
        show(missing)
        waitFor { missing.error != null }
    }

    @Test
    fun switchedFacingSurvivesRecreation() {
        System.clearProperty(Fotoapparat.IMAGES_PROPERTY)
        val (controller, fragment) = show(recorder)
        fragment.currentFacing = 1
        // recreate destroys the fragment and restores it from saved state, so currentFacing has to
        // come back through that state.
        controller.recreate()
        val restored = controller.get().supportFragmentManager.findFragmentByTag("camera") as CameraFragment
        assertEquals(1, restored.currentFacing)
    }
}
