/*
 * Gets a fetched journey, which may be null, or an error code and message.
 */
package com.renvovo.idscan.bento.enterprice.listeners

import com.renvovo.idscan.bento.enterprice.response.ResponseJourney

interface OnGetJourneyListener {
    fun onGetJourney(journey: ResponseJourney?)

    fun onError(errorCode: Int, message: String)
}
