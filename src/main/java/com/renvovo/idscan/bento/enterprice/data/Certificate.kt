/*
 * Pairs a hostname with a sha string and carries the pair through Android Parcels. writeToParcel
 * and the CREATOR's createFromParcel must handle the two strings in the same order.
 */
package com.renvovo.idscan.bento.enterprice.data

import android.os.Parcel
import android.os.Parcelable

data class Certificate(val hostname: String, val sha: String) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Certificate> =
            object : Parcelable.Creator<Certificate> {
                override fun createFromParcel(parcel: Parcel): Certificate {
                    // Reads hostname, then sha, matching the write order; a null string makes the
                    // !! throw NullPointerException.
                    return Certificate(
                        parcel.readString()!!,
                        parcel.readString()!!
                    )
                }

                override fun newArray(size: Int): Array<Certificate?> {
                    return arrayOfNulls(size)
                }
            }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(hostname)
        out.writeString(sha)
    }
}
