/*
 * Holds a journey result that Gson fills from JSON through the serialized names, and that can be
 * passed between Android components as a Parcelable. All fields are nullable and mutable. The
 * parcel constructor starts from the all-null default and reads fields in the order writeToParcel
 * writes them. Derived getters turn the raw result string and the detail list into an enum and a
 * key-value map on each access.
 */
package com.renvovo.idscan.bento.enterprice.response

import android.os.Parcel
import android.os.Parcelable
import com.renvovo.idscan.bento.enterprice.AdditionalDataEntry
import com.renvovo.idscan.bento.enterprice.response.data.ProcessedDocuments
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class ResponseJourney(
    initiatedDateTime: String? = null,
    journeyId: String? = null,
    highLevelResult: String? = null,
    highLevelResultDetails: List<String>? = null,
    additionalData: List<AdditionalDataEntry>? = null,
    referenceNumber: String? = null,
    processedDocuments: List<ProcessedDocuments>? = null
) : Parcelable {
    @Expose
    @SerializedName("InitiatedDateTime")
    var initiatedDateTime: String? = initiatedDateTime

    @Expose
    @SerializedName("JourneyId")
    var journeyId: String? = journeyId

    @Expose
    @SerializedName("HighLevelResult")
    var highLevelResult: String? = highLevelResult

    @Expose
    @SerializedName("HighLevelResultDetails")
    var highLevelResultDetails: List<String>? = highLevelResultDetails

    @Expose
    @SerializedName("AdditionalData")
    var additionalData: List<AdditionalDataEntry>? = additionalData

    @Expose
    @SerializedName("ReferenceNumber")
    var referenceNumber: String? = referenceNumber

    @Expose
    @SerializedName("ProcessedDocuments")
    var processedDocuments: List<ProcessedDocuments>? = processedDocuments

    /**
     * Reads must match writeToParcel field for field; reordering either side assigns values to the
     * wrong fields.
     */
    private constructor(parcel: Parcel) : this() {
        initiatedDateTime = parcel.readString()
        journeyId = parcel.readString()
        highLevelResult = parcel.readString()
        highLevelResultDetails = parcel.createStringArrayList()
        additionalData = parcel.createTypedArrayList(AdditionalDataEntry.CREATOR)
        referenceNumber = parcel.readString()
        processedDocuments = parcel.createTypedArrayList(ProcessedDocuments.CREATOR)
    }

    val resultDetailsMap: Map<String, String>
        get() = HashMap<String, String>().apply {
            highLevelResultDetails?.forEach {
                val keyValue = it.split(":".toRegex()).dropLastWhile { part -> part.isEmpty() }.toTypedArray()
                if (keyValue.size == 2) {
                    this[keyValue[0]] = keyValue[1]
                }
            }
        }

    val highLevelResultEnum: HighLevelResultEnum
        get() = HighLevelResultEnum.getEnumByString(highLevelResult)

    /**
     * Returns the first entry whose name matches, or null when none matches or the list is null.
     */
    fun getAdditionalDataEntryByKey(key: String): AdditionalDataEntry? {
        return additionalData?.firstOrNull { it.name == key }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(initiatedDateTime)
        parcel.writeString(journeyId)
        parcel.writeString(highLevelResult)
        parcel.writeStringList(highLevelResultDetails)
        parcel.writeTypedList(additionalData)
        parcel.writeString(referenceNumber)
        parcel.writeTypedList(processedDocuments)
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ResponseJourney> = object : Parcelable.Creator<ResponseJourney> {
            override fun createFromParcel(parcel: Parcel): ResponseJourney = ResponseJourney(parcel)

            override fun newArray(size: Int): Array<ResponseJourney?> = arrayOfNulls(size)
        }
    }
}
