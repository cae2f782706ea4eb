package com.wellenix.ides.util

import java.util.Objects

/**
 * Data utils.
 */
internal object ObjectUtil {
    /**
     * NonNull checker.
     *
     * @param object nullable object.
     */
    @Throws(NullPointerException::class)
    fun nonNull(`object`: Any?) {
        // Throws NullPointerException carrying this message when the argument is null; otherwise
        // it has no effect.
        Objects.requireNonNull(`object`, "Error @NonNull check: provided Null any")
    }
}
