package com.wellenix.mjcs.util

import java.io.InputStream

/**
 * The stream is read to its end but not closed; closing it is the caller's part.
 */
object IOUtils {

    /**
     * Reads the whole stream as UTF-8 text.
     */
    @JvmStatic
    fun toString(inputStream: InputStream): String = inputStream.bufferedReader().readText()
}
