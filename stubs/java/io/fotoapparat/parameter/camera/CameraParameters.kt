/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves: the parameters the
 * camera runs with. An image file carries no sensor sensitivity, so the stand-in device has none.
 */
package io.fotoapparat.parameter.camera

import io.fotoapparat.parameter.Resolution

/**
 * Fotoapparat's version holds more settings, and its flashMode is a Flash, not an Int.
 */
data class CameraParameters(
    val previewResolution: Resolution,
    val pictureResolution: Resolution,
    val flashMode: Int,
    val sensorSensitivity: Int? = null
)
