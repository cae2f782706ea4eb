/*
 * Gson request body that pairs a journey id with a Base64 input under the keys JourneyId and
 * Base64Input.
 */
package com.renvovo.idscan.bento.enterprice.data.liveness

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class RequestPassiveLiveness(
        @SerializedName("JourneyId")
        @Expose
        val journeyId: String,
        @SerializedName("Base64Input")
        @Expose
        val base64Input: String
)
