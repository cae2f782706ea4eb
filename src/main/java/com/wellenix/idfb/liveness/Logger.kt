/*
 * Routes liveness log lines to logcat and to a file, filtering each call by the shared level
 * before writing. The combined logger is built lazily on the first write, using whatever file is
 * set at that moment. So file must be assigned before any logging, and later changes to it do not
 * move the output. Missing logger classes, null pointers and write errors are caught and dropped
 * instead of reaching callers.
 */
package com.wellenix.idfb.liveness

import com.wellenix.bento.annotation.Beta
import com.wellenix.bento.logger.Loggers
import com.wellenix.idfb.liveness.models.LoggingLevel
import java.io.File
import java.io.IOException

internal object Logger {
    private val TAG = Liveness::class.java.simpleName
    var level: LoggingLevel = LoggingLevel.Debug
    var file = File("")
    /**
     * Built once; becomes null when the logger library classes are absent, so every later write
     * quietly does nothing.
     */
    private val logger: com.wellenix.bento.logger.Logger? by lazy {
        try {
            Loggers.loggers(
                Loggers.logcat("MJCS"),
                Loggers.fileLogger(file)
            )
        } catch (e: NoClassDefFoundError) {
            null
        } catch (e: NullPointerException) {
            null
        }
    }

    @JvmStatic
    private fun log(message: String) {
        try {
            logger?.log(message)
        } catch (e: NoClassDefFoundError) {
            // ignore
        } catch (e: NullPointerException) {
            // ignore
        } catch (e: IOException) {
            // no log file set, or not writable
        }
    }

    @Beta
    @JvmStatic
    internal fun logI(className: String, message: String) {
        // Only Info admits info lines; across these methods Info is the most verbose level, with
        // Debug and then Warning admitting fewer kinds.
        when (level) {
            LoggingLevel.Info -> log("I/ $TAG / $className : $message")
            else -> {}
        }
    }

    @Beta
    @JvmStatic
    internal fun logD(className: String, message: String) {
        when (level) {
            LoggingLevel.Info -> log("D/ $TAG / $className : $message")
            LoggingLevel.Debug -> log("D/ $TAG / $className : $message")
            else -> {}
        }
    }

    @Beta
    @JvmStatic
    internal fun logW(className: String, message: String) {
        when (level) {
            LoggingLevel.Info -> log("W/ $TAG / $className : $message")
            LoggingLevel.Debug -> log("W/ $TAG / $className : $message")
            LoggingLevel.Warning -> log("W/ $TAG / $className : $message")
            else -> {}
        }
    }

    @Beta
    @JvmStatic
    internal fun logE(className: String, message: String) {
        // Errors skip the level check and are written at every level.
        log("E/ $TAG / $className : $message")
    }

    @Beta
    @JvmStatic
    internal fun clearLog() = if (file.deleteRecursively()) {
        try {
            file.createNewFile()
        } catch (e: IOException) {
            false
        }
    } else {
        false
    }
}
