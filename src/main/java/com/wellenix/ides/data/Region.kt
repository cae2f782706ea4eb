package com.wellenix.ides.data

import android.os.Parcelable
import java.io.Serializable
import kotlinx.parcelize.Parcelize

/**
 * A four-cornered area of an image, such as the corners of a detected document.
 */
@Parcelize
data class Region(
    var topLeft: Point? = null,
    var topRight: Point? = null,
    var bottomRight: Point? = null,
    var bottomLeft: Point? = null
) : Parcelable, Serializable {

    /**
     * A corner in image pixels.
     */
    @Parcelize
    data class Point(val x: Int, val y: Int) : Parcelable, Serializable
}
