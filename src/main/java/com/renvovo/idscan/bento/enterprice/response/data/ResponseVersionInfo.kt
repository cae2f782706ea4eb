/*
 * Carries version and expiry details from a response, which Gson fills from the keys in
 * @SerializedName and which is Parcelable for passing between Android components. All five values
 * are nullable strings, written and read in one shared order.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponseVersionInfo(
    @SerializedName("BuildVersion")
    @Expose
    val buildVersion: String?,
    @SerializedName("ApiVersion")
    @Expose
    val apiVersion: String?,
    @SerializedName("Edition")
    @Expose
    val edition: String?,
    @SerializedName("ExpiryDate")
    @Expose
    val expiryDate: String?,
    @SerializedName("DaysToExpire")
    @Expose
    val daysToExpire: String?
): Parcelable{
    /**
     * Passes the five strings by position into the primary constructor, in the order writeToParcel
     * wrote them; reordering either side would swap values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(buildVersion)
        parcel.writeString(apiVersion)
        parcel.writeString(edition)
        parcel.writeString(expiryDate)
        parcel.writeString(daysToExpire)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to recreate instances.
     */
    companion object CREATOR : Parcelable.Creator<ResponseVersionInfo> {
        override fun createFromParcel(parcel: Parcel): ResponseVersionInfo {
            return ResponseVersionInfo(parcel)
        }

        override fun newArray(size: Int): Array<ResponseVersionInfo?> {
            return arrayOfNulls(size)
        }
    }
}
