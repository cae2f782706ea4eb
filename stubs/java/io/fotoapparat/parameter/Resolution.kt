/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves: a size in pixels.
 */
package io.fotoapparat.parameter

data class Resolution(val width: Int, val height: Int) {
    val area: Int get() = width * height

    override fun toString() = "${width}x$height"
}
