/*
 * Holds one extracted name and value pair, filled by Gson or rebuilt from a Parcel through a
 * hand-written Parcelable implementation.
 */
package com.renvovo.idscan.bento.enterprice.response.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ExtractedFields(
    @SerializedName("Name")
    @Expose
    var name: String? = null,
    @SerializedName("Value")
    @Expose
    var value: String? = null
) : Parcelable {
    /**
     * Reads the fields in the same order writeToParcel writes them, name then value; changing only
     * one of the two orders swaps the fields.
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
        val CREATOR: Parcelable.Creator<ExtractedFields> = object : Parcelable.Creator<ExtractedFields> {
            override fun createFromParcel(`in`: Parcel): ExtractedFields = ExtractedFields(`in`)

            override fun newArray(size: Int): Array<ExtractedFields?> = arrayOfNulls(size)
        }
    }

}
