package com.wellenix.bento.logger

import android.util.Log
import java.io.File

/**
 * Ready-made [Logger]s: logcat, a file, and several at once.
 */
object Loggers {

    /**
     * A logger that passes each line to all the given loggers.
     */
    @JvmStatic
    fun loggers(vararg loggers: Logger): Logger = object : Logger {
        // Calls loggers in the given order; an exception from one stops those after it.
        override fun log(message: String) = loggers.forEach { it.log(message) }
    }

    /**
     * A logger that writes each line to logcat under [tag].
     */
    @JvmStatic
    fun logcat(tag: String): Logger = object : Logger {
        override fun log(message: String) {
            // Debug level, so filters set above debug hide these lines.
            Log.d(tag, message)
        }
    }

    /**
     * A logger that appends each line to [file].
     */
    @JvmStatic
    fun fileLogger(file: File): Logger = object : Logger {
        // Each line opens, appends to and closes the file, creating the file when absent.
        override fun log(message: String) = file.appendText(message + "\n")
    }
}
