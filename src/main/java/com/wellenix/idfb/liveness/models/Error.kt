/*
 * Carries an integer error code and message that Android can pass inside a Parcel.
 */
package com.wellenix.idfb.liveness.models

import android.os.Parcel
import android.os.Parcelable

data class Error(
        val code: Int,
        val message: String
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(code)
        parcel.writeString(message)
    }

    companion object CREATOR : Parcelable.Creator<Error> {
        /**
         * Reads code then message, matching writeToParcel's order; !! throws if the string read
         * back is null.
         */
        override fun createFromParcel(parcel: Parcel) = Error(parcel.readInt(), parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<Error?>(size)
    }
}
