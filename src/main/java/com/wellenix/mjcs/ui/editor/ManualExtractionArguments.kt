/*
 * Defines extra keys for an image URI, path, crop flag, rotation and longest edge, each prefixed
 * with this object's simple name, e.g. ManualExtractionArguments.imageUri.
 */
package com.wellenix.mjcs.ui.editor

object ManualExtractionArguments {
    private val TAG = ManualExtractionArguments::class.java.simpleName

    @JvmField val EXTRA_IMAGE_URI = "$TAG.imageUri"
    @JvmField val EXTRA_IMAGE_PATH = "$TAG.imagePath"
    @JvmField val EXTRA_IS_CROPPED = "$TAG.extraCrop"
    @JvmField val EXTRA_ROTATION = "$TAG.defaultRotation"
    @JvmField val EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT = "$TAG.maxWidth"
}
