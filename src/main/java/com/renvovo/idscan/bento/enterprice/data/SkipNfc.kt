/*
 * Gson model that sends a journey id and a reason under the keys journeyId and reason.
 */
package com.renvovo.idscan.bento.enterprice.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class SkipNfc(
        @SerializedName("journeyId")
        @Expose
        val journeyId: String,
        @SerializedName("reason")
        @Expose
        val reason: String
)
