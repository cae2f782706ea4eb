package com.wellenix.mjcs.customerJourney

import androidx.fragment.app.Fragment

/**
 * A screen that the navigator puts into the journey. The journey screen that shows it sets what
 * finishing it and ending the journey do.
 */
open class CustomerJourneyFragment : Fragment() {

    open var TAG: String = "CustomerJourneyFragment"

    /**
     * The journey sets these before showing the screen. Until then, finishing or ending does
     * nothing.
     */
    internal var onFinish: () -> Unit = {}
    internal var onEndCustomerJourney: () -> Unit = {}

    /**
     * Closes this screen and lets the journey go on.
     */
    fun finish() {
        onFinish()
    }

    /**
     * Ends the whole journey.
     */
    fun endCustomerJourney() {
        onEndCustomerJourney()
    }
}
