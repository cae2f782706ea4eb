package com.wellenix.mjcs

import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.ResponseVersionInfo
import com.wellenix.mjcs.customerJourney.CustomerJourneyError
import com.wellenix.mjcs.customerJourney.EnterpriseRequestModifier

/**
 * Handles journey events
 */
interface CustomerJourneyEventListener {

    /**
     * Called when server info was detected and received
     *
     * @param info detected server info
     */
    fun onServerInfo(info: ResponseVersionInfo)

    /**
     * Modify enterprise request data if needed
     *
     * @param requestModifier enterprise request data
     * @param requiredAction required action for enterprise request data
     * @return Does nothing by default, it is possible to modify enterprise request data
     */
    fun onEnterpriseRequest(
        requestModifier: EnterpriseRequestModifier,
        requiredAction: Action
    ): EnterpriseRequestModifier {
        // Returning the modifier unchanged leaves the request as it is; implementers may return an
        // altered instance.
        return requestModifier
    }

    /**
     * Callback that is triggered when the journey has been completed successfully
     *
     * @param responseJourney response journey from enterprise
     */
    fun onJourneyCompleted(responseJourney: ResponseJourney)

    /**
     * Callback that is triggered when the journey has been canceled by user
     *
     * @param customerJourneyError error that contains information about journey failure reason and additional data
     */
    fun onJourneyCanceled(customerJourneyError: CustomerJourneyError)

    /**
     * Callback that is triggered when the journey has failed and the user cannot continue
     *
     * @param customerJourneyError error that contains information about journey failure reason and additional data
     */
    fun onJourneyFailed(customerJourneyError: CustomerJourneyError)

}
