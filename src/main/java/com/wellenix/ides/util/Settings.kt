/*
 * Holds the string keys under which preferences are stored, plus the "true" and "false" strings
 * used as their boolean values.
 */
package com.wellenix.ides.util

/**
 * Preference values.
 */
object Settings {
    /**
     * Image quality thresholds.
     */
    const val BLURRINESS_THRESHOLD = "IMAGE_QUALITY_BLURNESS_THRESHOLD"
    /**
     * Lookups use each key string, not the constant's name, so the two can differ, as with
     * BLURRINESS_THRESHOLD above.
     */
    const val SHARPNESS_THRESHOLD = "IMAGE_QUALITY_SHARPNESS_THRESHOLD"
    const val SHARPNESS_SEGMENT_THRESHOLD = "SEGMENT_QUALITY_SHARPNESS_THRESHOLD"

    /**
     * Loggings master switches.
     */
    const val REPLICATE_LOGGING = "ENABLE_REPLICATING_LOGGING"
    const val ASSES_IMAGE_QUALITY = "ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT"
    const val VERBOSE_LOGGING = "ENABLE_VERBOSE_LOGGING"
    const val IMAGE_LOGGING = "ENABLE_IMAGE_LOGGING"
    const val PERSONAL_DATA_LOGGING = "ENABLE_PERSONAL_DATA_LOGGING"

    /**
     * Scanner partial results support.
     */
    const val PARTIAL_RESULTS = "ALLOW_PARTIAL_RESULTS"

    /**
     * Boolean strings.
     */
    const val YES = "true"
    const val NO = "false"
}
