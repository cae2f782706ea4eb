/*
 * Carries the pair both as JSON, where Gson uses the names Name and Value for the exposed fields,
 * and as a Parcelable, so it can travel in a Bundle or an Intent.
 */
package com.renvovo.idscan.bento.enterprice

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * One name and value of a journey's additional data, sent with an upload and read back with the
 * journey.
 */
data class AdditionalDataEntry(
    @SerializedName("Name")
    @Expose
    var name: String? = null,
    @SerializedName("Value")
    @Expose
    var value: String? = null
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, name first and value second; changing one
     * order without the other swaps the two fields.
     */
    constructor(parcel: Parcel) : this() {
        name = parcel.readString()
        value = parcel.readString()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdditionalDataEntry> = object : Parcelable.Creator<AdditionalDataEntry> {
            override fun createFromParcel(`in`: Parcel): AdditionalDataEntry = AdditionalDataEntry(`in`)

            override fun newArray(size: Int): Array<AdditionalDataEntry?> = arrayOfNulls(size)
        }
    }
}
