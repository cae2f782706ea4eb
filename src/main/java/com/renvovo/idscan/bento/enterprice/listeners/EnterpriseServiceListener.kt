package com.renvovo.idscan.bento.enterprice.listeners

/**
 * Feed-back of a server call whose answer is a [T].
 */
interface EnterpriseServiceListener<T> {
    /**
     * The result may be null even on success.
     */
    fun onSuccess(result: T?)

    fun onError(errorCode: Int, message: String)
}
