package com.wellenix.mjcs.performer

import java.util.concurrent.Callable

/**
 * PerformerTask
 * This is an abstract class that wraps the Callable interface.
 * The call method must be implemented.
 *
 * @param T - return value for the call method
 */
abstract class PerformerTask<T> : Callable<T> {
    /**
     * Both lateinit fields must be set before call runs, or reading them throws.
     */
    lateinit var mFrame: ByteArray
    var mWidth = 0
    var mHeight = 0
    lateinit var executorId: String

    /**
     * The array is stored as given, so the caller must not reuse it while the task runs.
     */
    fun setFrame(frame: ByteArray, width: Int, height: Int) {
        mFrame = frame
        mWidth = width
        mHeight = height
    }
}
