/*
 * Groups the string keys for liveness settings; KEY_IEOS_LIVENESS_FRAMES_COUNT is deprecated in
 * favour of KEY_IEOS_LIVENESS_NUMBER_OF_SELFIES, and the rest are current.
 */
package com.wellenix.mjcs.liveness

/**
 * Liveness specific keys are grouped in this class
 */
internal object LivenessKeys {
    const val KEY_IEOS_LIVENESS_TIME_OUT = "LivenessActionTimeout"
    const val KEY_IEOS_LIVENESS_JUMPS_ALLOWED = "LivenessJumpsAllowed"
    const val KEY_IEOS_LIVENESS_PASSED_FRAMES = "LivenessPassedFrames"
    const val KEY_IEOS_LIVENESS_ACTION_COUNT = "LivenessActionsNumber"
    @Deprecated("Use KEY_IEOS_LIVENESS_NUMBER_OF_SELFIES instead")
    const val KEY_IEOS_LIVENESS_FRAMES_COUNT = "LivenessFramesNumber"
    const val KEY_IEOS_LIVENESS_NUMBER_OF_SELFIES = "LivenessNumberOfSelfie"
    const val KEY_IEOS_LIVENESS_MAX_FAILED_ATTEMPTS = "LivenessMaxFail"
}
