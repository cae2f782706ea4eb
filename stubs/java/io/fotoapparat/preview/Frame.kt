/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves: one preview frame,
 * its pixels in NV21.
 */
package io.fotoapparat.preview

import io.fotoapparat.parameter.Resolution

class Frame(val size: Resolution, val image: ByteArray, val rotation: Int)
