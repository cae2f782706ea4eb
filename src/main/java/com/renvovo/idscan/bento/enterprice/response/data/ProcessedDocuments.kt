/*
 * Holds one processed-document result, which Gson fills from the JSON keys named in
 * @SerializedName and which can be passed between Android components as a Parcelable.
 * writeToParcel writes ten values in a fixed order, and the Parcel constructor reads them back in
 * that same order, so the two must always change together.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ProcessedDocuments(
    @SerializedName("IssuingCountryCode")
    @Expose
    var issuingCountryCode: String? = null,
    @SerializedName("IssuingCountryName")
    @Expose
    var issuingCountryName: String? = null,
    @SerializedName("DocumentCategory")
    @Expose
    var documentCategory: String? = null,
    @SerializedName("DocumentName")
    @Expose
    var documentName: String? = null,
    @SerializedName("DocumentSide")
    @Expose
    var documentSide: String? = null,
    @SerializedName("DocumentType")
    @Expose
    var documentType: String? = null,
    @SerializedName("ExtractedFields")
    @Expose
    var extractedFields: List<ExtractedFields>? = null,
    @SerializedName("HighLevelResult")
    @Expose
    var highLevelResult: String? = null,
    @SerializedName("IsValidated")
    @Expose
    var isValidated: String? = null,
    @SerializedName("ScanDateTime")
    @Expose
    var scanDateTime: String? = null
) : Parcelable {
      /**
       * Starts from the all-null primary constructor, then fills each property from the parcel;
       * reads must follow writeToParcel's exact order, because a Parcel stores no field names and
       * a shifted read puts values into the wrong properties.
       */
      constructor(parcel: Parcel):this(){
         issuingCountryCode = parcel.readString()
          issuingCountryName = parcel.readString()
          documentCategory = parcel.readString()
          documentName = parcel.readString()
          documentSide = parcel.readString()
          documentType= parcel.readString()
          // createTypedArrayList returns null when writeTypedList recorded a null list, so a
          // missing extractedFields stays null instead of becoming empty; each element is rebuilt
          // through ExtractedFields.CREATOR.
          extractedFields =parcel.createTypedArrayList(ExtractedFields.CREATOR)
          highLevelResult =parcel.readString()
          isValidated =parcel.readString()
          scanDateTime=parcel. readString()
      }
    /**
     * A null string is written as a null marker, and readString later returns it as null, so unset
     * fields survive the round trip.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(issuingCountryCode)
        parcel.writeString(issuingCountryName)
        parcel.writeString(documentCategory)
        parcel.writeString(documentName)
        parcel.writeString(documentSide)
        parcel.writeString(documentType)
         parcel.writeTypedList(extractedFields)
        parcel.writeString(highLevelResult)
        parcel.writeString(isValidated)
        parcel.writeString(scanDateTime)
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
            return 0
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProcessedDocuments> = object : Parcelable.Creator<ProcessedDocuments> {
            override fun createFromParcel(parcel: Parcel): ProcessedDocuments {
                return ProcessedDocuments(parcel)
            }

            override fun newArray(size: Int): Array<ProcessedDocuments?> {
                return arrayOfNulls(size)
            }
        }
    }

}
