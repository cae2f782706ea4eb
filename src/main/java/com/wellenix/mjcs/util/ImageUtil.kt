/*
 * Turns a raw NV21 camera frame into a Bitmap by compressing the whole frame to JPEG in memory and
 * decoding those bytes back.
 */
package com.wellenix.mjcs.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

object ImageUtil {

    const val DEFAULT_QUALITY = 90

    fun nv21ByteArrayToBitmap(byteArray: ByteArray, width: Int, height: Int, quality: Int): Bitmap {

        val img = YuvImage(byteArray, ImageFormat.NV21, width, height, null)
        val os = ByteArrayOutputStream()
        // The rectangle covers the full frame, so nothing is cropped; quality (0 to 100) sets how
        // lossy the JPEG round trip is.
        img.compressToJpeg(Rect(0, 0, width, height), quality, os)
        val jpegByteArray = os.toByteArray()
        os.close()
        val result = BitmapFactory.decodeStream(ByteArrayInputStream(jpegByteArray))

        return result
    }
}
