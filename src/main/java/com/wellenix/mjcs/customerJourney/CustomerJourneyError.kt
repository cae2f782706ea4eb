package com.wellenix.mjcs.customerJourney

/**
 * Why a journey ended without a result.
 */
data class CustomerJourneyError(val journeyId: String?, val code: Int, val message: String?)
