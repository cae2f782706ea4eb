/*
 * Gets the list of journey definitions on success, or an error code and message.
 */
package com.renvovo.idscan.bento.enterprice.listeners

import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition

interface OnJourneyDefinitionCallback {
    fun onSuccess(definitions: List<JourneyDefinition>)

    fun onError(errorCode: Int, message: String)
}
