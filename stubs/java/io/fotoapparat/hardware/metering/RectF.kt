/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves: an area of the
 * preview, in the preview view's pixels, for metering and focus.
 */
package io.fotoapparat.hardware.metering

data class RectF(val top: Float, val left: Float, val bottom: Float, val right: Float)
