package com.wellenix.mjcs.scanner

/**
 * Selects whether a captured document image is cropped before it is returned.
 */
enum class CropTypeConfiguration {
    /**
     * Does not crop the captured image.
     */
    CROP_TYPE_NONE,

    /**
     * Crops the captured image to full size.
     */
    CROP_TYPE_FULL
}
