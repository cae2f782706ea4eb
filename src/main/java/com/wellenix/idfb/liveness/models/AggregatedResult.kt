/*
 * Gathers one overall liveness Result, a string b, the per-action states and a FailureReason into
 * a single Parcelable. writeToParcel writes the final result, b, the count of states, each state
 * and then the failure reason. The CREATOR companion reads them back in that same order. Both
 * enums are stored by name, and each ActionResultState is written with its own parceling.
 */
package com.wellenix.idfb.liveness.models

import android.os.Parcel
import android.os.Parcelable

data class AggregatedResult(
    var finalResult: Result = Result.Undefined,
    var b: String = "",
    var actionResultState: MutableList<ActionResultState> = mutableListOf(),
    var failureReason: FailureReason = FailureReason.NONE
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Storing the enum name means valueOf throws if a name read back is not an entry of the
        // current enum.
        parcel.writeString(finalResult.name)
        parcel.writeString(b)
        // The size is written before the items so createFromParcel knows how many nested
        // parcelables to read.
        parcel.writeInt(actionResultState.size)
        actionResultState.forEach { arss -> parcel.writeParcelable(arss, flags) }
        parcel.writeString(failureReason.name)
    }

    companion object CREATOR : Parcelable.Creator<AggregatedResult> {
        override fun createFromParcel(parcel: Parcel): AggregatedResult {
            // The !! throws if a null string was written in this position.
            val finalResult = Result.valueOf(parcel.readString()!!)
            val b = parcel.readString()!!

            val arsSize = parcel.readInt()
            val actionResultStates = mutableListOf<ActionResultState>()
            for (i in 0 until arsSize) {
                val actionResultState =
                    parcel.readParcelable<ActionResultState>(AggregatedResult::class.java.classLoader)
                // Null entries are dropped, so the rebuilt list can be shorter than the count that
                // was read.
                actionResultState?.let { actionResultStates.add(it) }
            }

            val failureReason = FailureReason.valueOf(parcel.readString()!!)

            return AggregatedResult(
                finalResult,
                b,
                actionResultStates,
                failureReason
            )
        }

        override fun newArray(size: Int): Array<AggregatedResult?> {
            return arrayOfNulls(size)
        }
    }
}
