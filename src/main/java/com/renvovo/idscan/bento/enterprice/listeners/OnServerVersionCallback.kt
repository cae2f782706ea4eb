/*
 * Gets the server's version information, which is never null, or an error code and message.
 */
package com.renvovo.idscan.bento.enterprice.listeners

import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo

interface OnServerVersionCallback {
    fun onSuccess(versionInfo: ResponseVersionInfo)

    fun onError(errorCode: Int, message: String)
}
