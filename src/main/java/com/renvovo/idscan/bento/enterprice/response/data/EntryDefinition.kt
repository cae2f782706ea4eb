/*
 * Parcelable record of one journey step as read by Gson, keeping the raw integer type and
 * converting it to DefinitionType only when getType is called.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class EntryDefinition(
        @SerializedName("JourneyEntryDefinitionId")
        @Expose
        val journeyEntryDefinitionId: String,
        @SerializedName("JourneyDefinitionId")
        @Expose
        val journeyDefinitionId: String,
        @SerializedName("Type")
        @Expose
        val _type: Int,
        @SerializedName("Order")
        @Expose
        val order: Int,
        @SerializedName("IsOptional")
        @Expose
        val isOptional: Boolean
) : Parcelable {
    /**
     * Converts on every call, so an unknown _type such as 9 deserializes without error but throws
     * NoSuchElementException here.
     */
    fun getType(): DefinitionType {
        return DefinitionType.from(_type)
    }
}
