/*
 * Holds the access token that Gson reads from the access_token key of a login response.
 */
package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseLogin(
    @Expose
    @SerializedName("access_token")
    val token: String? = null,
)
