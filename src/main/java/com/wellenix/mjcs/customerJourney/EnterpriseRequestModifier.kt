package com.wellenix.mjcs.customerJourney

import com.renvovo.idscan.bento.enterprice.AdditionalDataEntry

/**
 * Data that the host app adds to the next request of the journey.
 */
class EnterpriseRequestModifier(val additionalData: MutableList<AdditionalDataEntry> = mutableListOf())
