/*
 * Maps integer codes to logging levels, from Debug at 0 to Error at 3.
 */
package com.wellenix.idfb.liveness.models

enum class LoggingLevel(val value: Int) {
    Debug(0), Info(1), Warning(2), Error(3);

    companion object {
        fun get(value: Int): LoggingLevel {
            // Unmatched codes throw instead of defaulting.
            return LoggingLevel.values().firstOrNull { it.value == value }
                    ?: throw IllegalArgumentException("LoggingLevel doesn't contain constant with the value $value")
        }
    }
}
