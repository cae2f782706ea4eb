package com.renvovo.idscan.bento.enterprice.utils

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

private const val DEFAULT_IMAGE_COMPRESSION = 95

/*
 * Convert a bitmap to a base64String
 * @param bitmap The bitmap to convert
 * @param compression A value between 0 - 100, 100 being the lowest compression
 */
fun encodeBitmapToBase64(bitmap: Bitmap, compression: Int = DEFAULT_IMAGE_COMPRESSION): String {
    val baos = ByteArrayOutputStream()
    // The compress result is not checked, so a failed compression encodes whatever bytes were
    // written, possibly none.
    bitmap.compress(Bitmap.CompressFormat.JPEG, compression, baos)
    // DEFAULT flags insert line breaks into the Base64 output.
    return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
}
