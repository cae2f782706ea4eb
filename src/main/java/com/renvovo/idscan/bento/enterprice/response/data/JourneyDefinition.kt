/*
 * Parcelable description of a capture journey as read by Gson: its channel, capturing media,
 * active flag and EntryDefinition steps. Channel and media stay raw integers until getChannelType
 * or getCapturingMedia converts them.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

import kotlinx.parcelize.Parcelize

@Parcelize
data class JourneyDefinition(
        @SerializedName("JourneyDefinitionId")
        @Expose
        val journeyDefinitionId: String,
        @SerializedName("Name")
        @Expose
        val name: String,
        @SerializedName("ChannelType")
        @Expose
        val _channelType: Int,
        @SerializedName("CapturingMedia")
        @Expose
        val _capturingMedia: Int,
        @SerializedName("LastUpdatedDateTime")
        @Expose
        val lastUpdatedDateTime: String,
        @SerializedName("IsActive")
        @Expose
        val isActive: Boolean,
        @SerializedName("EntryDefinitions")
        @Expose
        val stepList: List<EntryDefinition>
) : Parcelable {

    /**
     * Converts on each call; a code outside 1 to 3 throws NoSuchElementException here, not during
     * parsing.
     */
    fun getChannelType(): ChannelType {
        return ChannelType.from(_channelType)
    }

    /**
     * Converts the same way; a code outside 1 to 4 throws NoSuchElementException.
     */
    fun getCapturingMedia(): CapturingMedia {
        return CapturingMedia.from(_capturingMedia)
    }
}
