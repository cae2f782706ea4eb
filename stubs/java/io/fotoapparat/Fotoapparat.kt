/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves, and for the camera
 * device itself, which this machine lacks: the camera that CameraFragmentImpl drives.
 *
 * Its pictures come from image files that the run names in the system property
 * "fotoapparat.images" (paths joined by the path separator, ':' on Linux). While started it sends
 * one of them after the other, round and round, as preview frames in NV21 to the frame processor,
 * on its own thread, and shows each in the CameraView; a still is the image in view, scaled to the
 * picture resolution that the configuration picks from the images' sizes. Both lenses see the same
 * images, and a flash has nothing to light. When the property's value changes while it runs, it
 * loads the images newly named and shows them from the next frame on, as a camera turned to a new
 * scene. A missing or unreadable file is a camera error.
 */
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import io.fotoapparat.hardware.metering.RectF
import io.fotoapparat.log.Logger
import io.fotoapparat.parameter.Resolution
import io.fotoapparat.parameter.camera.CameraParameters
import io.fotoapparat.preview.Frame
import io.fotoapparat.view.CameraView
import java.io.File

class CameraConfiguration(
    val flashMode: Int = 0,
    val frameProcessor: ((Frame) -> Unit)? = null,
    val pictureResolution: (Iterable<Resolution>) -> Resolution? = { sizes -> sizes.maxByOrNull { it.area } }
)

class CameraException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class Fotoapparat(
    @Suppress("unused") private val context: Context,
    private val view: CameraView,
    lensPosition: Int,
    private var configuration: CameraConfiguration,
    private val logger: Logger,
    private val cameraErrorCallback: (CameraException) -> Unit
) {
    companion object {
        const val IMAGES_PROPERTY = "fotoapparat.images"
        private const val FRAME_INTERVAL_MS = 100L
    }

    private class Picture(val bitmap: Bitmap, val nv21: ByteArray, val size: Resolution)

    private val mainHandler = Handler(Looper.getMainLooper())
    @Volatile private var pictures: List<Picture> = emptyList()
    /** The value of the property that [pictures] were loaded from. */
    private var loaded: String? = null
    @Volatile private var current: Picture? = null
    @Volatile private var previewThread: Thread? = null
    var lensPosition: Int = lensPosition
        private set

    @Synchronized
    fun start() {
        if (previewThread != null) return
        logger.log("Camera $lensPosition: open")
        pictures = try {
            loadPictures()
        } catch (e: CameraException) {
            mainHandler.post { cameraErrorCallback(e) }
            return
        }
        val thread = Thread({ runPreview() }, "fotoapparat-preview")
        previewThread = thread
        thread.start()
    }

    @Synchronized
    fun stop() {
        val thread = previewThread ?: return
        previewThread = null
        thread.interrupt()
        if (Thread.currentThread() != thread) thread.join()
        logger.log("Camera $lensPosition: stopPreview")
    }

    fun switchTo(lensPosition: Int, configuration: CameraConfiguration) {
        val running = previewThread != null
        stop()
        this.lensPosition = lensPosition
        this.configuration = configuration
        if (running) start()
    }

    fun updateConfiguration(configuration: CameraConfiguration) {
        this.configuration = configuration
    }

    // Fotoapparat gives a PendingResult here; this stub returns the parameters at once, or null
    // until the preview first runs.
    fun getCurrentParameters(): CameraParameters? = current?.let {
        CameraParameters(it.size, pictureResolution(), configuration.flashMode)
    }

    /**
     * Focuses on [area], or on the whole view without one: a picture is in focus wherever it is
     * seen, so focusing fails only when the camera is stopped or the area lies outside the view.
     */
    fun focus(area: RectF? = null): Boolean {
        // Fotoapparat's focus returns a pending FocusResult; this stub answers a Boolean at once,
        // and touches no lens.
        if (previewThread == null || current == null) return false
        return area == null || (area.right > 0 && area.bottom > 0 &&
                area.left < view.width && area.top < view.height)
    }

    /**
     * Takes the picture in view on a thread of its own and hands it to [onPhoto] there.
     */
    fun takePicture(onPhoto: (Bitmap) -> Unit) {
        val picture = current ?: run {
            mainHandler.post { cameraErrorCallback(CameraException("Camera is not started")) }
            return
        }
        Thread({
            val size = pictureResolution()
            logger.log("Camera $lensPosition: takePicture $size")
            onPhoto(Bitmap.createScaledBitmap(picture.bitmap, size.width, size.height, true))
        }, "fotoapparat-picture").start()
    }

    private fun pictureResolution(): Resolution =
        configuration.pictureResolution(pictures.map { Resolution(it.bitmap.width, it.bitmap.height) })
            ?: pictures.first().size

    private fun runPreview() {
        var index = 0
        current = pictures[0]
        logger.log("Camera $lensPosition: startPreview")
        try {
            while (!Thread.currentThread().isInterrupted) {
                if (System.getProperty(IMAGES_PROPERTY) != loaded) {
                    pictures = loadPictures()
                    index = 0
                }
                val picture = pictures[index++ % pictures.size]
                current = picture
                mainHandler.post { view.setImageBitmap(picture.bitmap) }
                configuration.frameProcessor?.invoke(Frame(picture.size, picture.nv21.copyOf(), 0))
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        } catch (e: InterruptedException) {
            // stopped
        } catch (e: CameraException) {
            mainHandler.post { cameraErrorCallback(e) }
        }
    }

    private fun loadPictures(): List<Picture> {
        val property = System.getProperty(IMAGES_PROPERTY)
        val paths = property?.split(File.pathSeparator)?.filter { it.isNotBlank() }
        if (paths.isNullOrEmpty()) {
            throw CameraException("No camera: the property $IMAGES_PROPERTY names no image files")
        }
        return paths.map { path ->
            // Under Robolectric BitmapFactory makes up a 100x100 bitmap for a file that is not there.
            val bitmap = (if (File(path).isFile) BitmapFactory.decodeFile(path) else null)
                ?: throw CameraException("No camera: $path is not a readable image")
            // NV21 halves the chroma in both directions, so a frame keeps even sides.
            val even = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width and 1.inv(), bitmap.height and 1.inv())
            Picture(even, toNv21(even), Resolution(even.width, even.height))
        }.also { loaded = property }
    }

    private fun toNv21(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val argb = IntArray(width * height)
        bitmap.getPixels(argb, 0, width, 0, 0, width, height)
        val nv21 = ByteArray(width * height * 3 / 2)
        var uv = width * height
        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = argb[y * width + x]
                val r = c shr 16 and 0xff
                val g = c shr 8 and 0xff
                val b = c and 0xff
                // Full range (JFIF), as Android's cameras give it: white is Y 255
                nv21[y * width + x] = ((77 * r + 150 * g + 29 * b + 128) shr 8).toByte()
                if (y % 2 == 0 && x % 2 == 0) {
                    nv21[uv++] = (((128 * r - 107 * g - 21 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    nv21[uv++] = (((-43 * r - 85 * g + 128 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        return nv21
    }
}
