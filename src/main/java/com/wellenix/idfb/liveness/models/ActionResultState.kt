/*
 * Holds the outcome of one liveness action: which action it was, how it ended, an elapsed time and
 * an optional captured bitmap. It is Parcelable so it can be passed between Android components.
 * Both enums travel as their integer codes and are resolved back through their get lookups.
 */
package com.wellenix.idfb.liveness.models

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

data class ActionResultState(
    var action: Action,
    var resultEvent: ActionResult,

    var timeSinceStart: Int,

    /**
     * The captured image for this action
     */
    var actionImage: Bitmap? = null
) : Parcelable {

    /**
     * Reads the fields in the same order that writeToParcel writes them; changing the order in one
     * place without the other mixes up the fields.
     */
    constructor(source: Parcel) : this(
        Action.get(source.readInt()),
        ActionResult.get(source.readInt()),
        source.readInt(),
        source.readParcelable<Bitmap>(Bitmap::class.java.classLoader)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(action.value)
        writeInt(resultEvent.value)
        writeInt(timeSinceStart)
        // A null actionImage is written as a null marker, and readParcelable then returns null for
        // it.
        writeParcelable(actionImage, 0)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ActionResultState> = object : Parcelable.Creator<ActionResultState> {
            override fun createFromParcel(source: Parcel): ActionResultState = ActionResultState(source)
            override fun newArray(size: Int): Array<ActionResultState?> = arrayOfNulls(size)
        }
    }
}
