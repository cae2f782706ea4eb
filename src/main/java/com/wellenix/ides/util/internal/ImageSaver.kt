/*
 * Turns a raw NV21 camera frame into a JPEG file named after imageName, placed in rootFolder,
 * which defaults to the storage root from FileManager. The whole frame is compressed into memory
 * first, then written to the file in one piece.
 */
package com.wellenix.ides.util.internal

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import com.wellenix.ides.util.FileManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

@Suppress("unused")
internal fun saveYuvAsJpg(context: Context, imageName: String, rootFolder: File? = FileManager.getStorageRoot(context), image: ByteArray, w: Int, h: Int) {
    val jpgFile = File(rootFolder, "$imageName.jpg")
    val byteArrayOutputStream = ByteArrayOutputStream()
    val yuvImage = YuvImage(image, ImageFormat.NV21, w, h, null)
    // Quality is 95 on a 0 to 100 scale, and the crop rectangle covers the full frame, so w and h
    // must match the buffer's real size.
    yuvImage.compressToJpeg(Rect(0, 0, w, h), 95, byteArrayOutputStream)
    try {
        FileOutputStream(jpgFile).use {
            val byteArray = byteArrayOutputStream.toByteArray()
            it.write(byteArray)
        }
    } catch (e: Exception) {
        // Write failures are only printed, so the caller gets no signal that the file is missing.
        e.printStackTrace()
    }
}
