package com.wellenix.bento.logger

/**
 * Receives the SDK's log lines.
 */
interface Logger {
    /**
     * Takes one line without its newline; fileLogger adds the newline itself.
     */
    fun log(message: String)
}
