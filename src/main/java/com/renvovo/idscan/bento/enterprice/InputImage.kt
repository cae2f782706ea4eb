/*
 * Turns a Bitmap into a Gson-serialized image payload. The secondary constructors JPEG-compress
 * the bitmap, store the bytes as Base64 in data, and fill code from the compressed length.
 * mCompression has no @Expose, so it appears in the JSON only when the Gson instance does not
 * limit output to exposed fields.
 */
package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream

class InputImage internal constructor(
    @Expose
    @SerializedName("Data")
    private var data: String? = null,
    @Expose
    @SerializedName("code")
    internal var code: String? = null,
    @Expose
    @SerializedName("ImageFormat")
    private var imageFormat: String? = null,
    @Expose
    @SerializedName("Name")
    private var name: String? = null,
    private var mCompression: Int = 95
) {
    /**
     * mCompression must be assigned before setData runs, because setData uses it as the JPEG
     * quality. The two-argument constructor keeps the default of 95.
     */
    internal constructor(image: Bitmap, imageName: String, compression: Int) : this() {
        mCompression = compression
        data = Base64.encodeToString(setData(image), Base64.DEFAULT)
        imageFormat = ""
        name = imageName
    }

    internal constructor(image: Bitmap, imageName: String) : this() {
        data = Base64.encodeToString(setData(image), Base64.DEFAULT)
        imageFormat = ""
        name = imageName
    }

    private fun setData(input: Bitmap) : ByteArray {
        val out = ByteArrayOutputStream()
        input.compress(Bitmap.CompressFormat.JPEG, mCompression, out)
        val imageBytes = out.toByteArray()
        // Check code derived from the compressed image size
        val data = imageBytes.size / 39 + imageBytes.size % 17 + 62481
        code = Base64.encodeToString(data.toString().toByteArray(), Base64.NO_WRAP)
        return imageBytes
    }

    companion object {
        const val SELFIE_IMAGE_NAME = "SelfiePhoto"
        const val DOCUMENT_IMAGE_NAME = "WhiteImage"
    }
}
