/*
 * Maps capture check keys to fixed error states, each carrying a priority from 0 to 3; getError
 * resolves a key string to its shared instance.
 */
package com.wellenix.mjcs

object SmartCaptureError {
    val BOUNDARY = SmartCaptureErrorState(0, "FullDocumentInViewCheck")
    val LOW_RES = SmartCaptureErrorState(1, "LowResolutionCheck")
    val BLUR = SmartCaptureErrorState(2, "BlurCheck")
    val GLARE = SmartCaptureErrorState(3, "GlareCheck")

    /**
     * Any key outside the four listed throws a generic Exception.
     */
    fun getError(errorKey: String): SmartCaptureErrorState {
        return when (errorKey) {
            "FullDocumentInViewCheck" -> BOUNDARY
            "GlareCheck" -> GLARE
            "BlurCheck" -> BLUR
            "LowResolutionCheck" -> LOW_RES
            else -> throw Exception("Unexpected Error")
        }
    }

    class SmartCaptureErrorState internal constructor(val priority: Int, val errorKey: String)
}
