/*
 * Maps one image entry's Pascal-case JSON keys to nullable String properties. Every field defaults
 * to null, so an absent key leaves its property null.
 */
package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class EntryImages(
        @Expose
        @SerializedName("Role") val role: String? = null,
        @Expose
        @SerializedName("DocumentRole") val documentRole: String? = null,
        @Expose
        @SerializedName("Data") val data: String? = null,
        @Expose
        @SerializedName("Id") val id: String? = null,
        @Expose
        @SerializedName("IdentityMeansId") val identityMeansID: String? = null,
        @Expose
        @SerializedName("CreateDatetime") val createDatetime: String? = null
)
