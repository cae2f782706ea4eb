package com.wellenix.mjcs.liveness.view

/**
 * Durations are in milliseconds. The defaults give a single pulse with a 200 ms trailing pause.
 */
internal data class VibrationConfig(
    val duration: Long,
    val repetition: Int = 1,
    val sleep: Long = 200
)
