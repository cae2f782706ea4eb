/*
 * Writes debug messages, tagged with the project name, through MJCS.logD, only when release mode
 * is off.
 */
package com.wellenix.mjcs.util

import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.MJCS

@Internal
object LogWriter {
    private const val PROJECT = "MJCS"

    const val NANO_TO_MILLISECONDS_CONVERSION = 1000000

    @Internal
    @Deprecated(message = "No longer used 8.3")
    fun logD(className: String, message: String) {
        if(!MJCS.configuration.mjcsReleaseMode) {
            MJCS.logD(PROJECT, "$className -> $message")
        }
    }
}
