/*
 * Uses every default method of CustomerJourneyNavigator without overriding any.
 */
package com.wellenix.mjcs.customerJourney

class DefaultCustomerJourneyNavigator : CustomerJourneyNavigator
