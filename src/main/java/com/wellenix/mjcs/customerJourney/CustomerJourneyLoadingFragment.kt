package com.wellenix.mjcs.customerJourney

import com.wellenix.mjcs.MJCS

/**
 * A screen that the navigator shows while an upload runs; it is told of the upload's errors and
 * can start the upload again.
 */
open class CustomerJourneyLoadingFragment : CustomerJourneyFragment() {

    /**
     * Set by the journey when it shows this screen, to repeat the upload that brought it up. Until
     * then, retry does nothing.
     */
    internal var onRetry: () -> Unit = {}

    open fun onError(code: Int, message: String) {
        MJCS.logE(TAG, "onError() -> Code: $code -> Message: $message")
    }

    open fun <E : Any> onError(error: E) {
        MJCS.logE(TAG, "onError() -> $error")
    }

    /**
     * Sends the failed upload again.
     */
    fun retry() {
        onRetry()
    }
}
