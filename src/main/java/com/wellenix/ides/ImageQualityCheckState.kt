package com.wellenix.ides

/**
 * The outcome of the image quality check.
 */
enum class ImageQualityCheckState {
    /**
     * The result of the check is not determined.
     */
    Undetermined,
    /**
     * The result of the check is good.
     */
    Good,
    /**
     * The result of the check is bad.
     */
    Bad
}
