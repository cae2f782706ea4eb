package com.wellenix.idfb.liveness.models

import android.os.Parcel
import android.os.Parcelable

data class Configuration @JvmOverloads constructor(
        // timeout for user's each action
        var actionTimeout: Int = 8,
        // number of actions for checking
        var numberOfActions: Int = 3,
        // number of face images
        var numberOfFaceImages: Int = 1,
        // number of actions for allowing bad ones
        var numberOfMaxFailures: Int = 1,
        // frame rate gotten for close to 1 actual/desired framerate ratio
        var frameRate: Int = 10,
        // number of frames which should pass for taking action data after user performs the action
        var passFrames: Int = 3,
        // max number of jumps for any each action
        var jumpsAllowed: Int = -1,
        // max diff of x axis for jumps
        var jumpsMaxXDiff: Float = 14.0f,
        // max diff of y axis for jumps
        var jumpsMaxYDiff: Float = 12.0f,
        // minimal time of each action
        var actionMinTime: Int = 2,
        // allowed deviation from frontal face orientation for the common success checks of an action
        var sideAngle: Float = 12f,
        // allowed deviation from frontal face orientation for up action
        var upAngle: Float = 10f,
        // allowed deviation from frontal face orientation for down action
        var downAngle: Float = 10f
) : Parcelable {

    override fun describeContents() = 0

    /**
     * Fields are written by position with no tags, so this order must match the read order in
     * createFromParcel exactly. Adding a field means appending it in both places.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(actionTimeout)
        parcel.writeInt(numberOfActions)
        parcel.writeInt(numberOfFaceImages)
        parcel.writeInt(numberOfMaxFailures)
        parcel.writeInt(frameRate)
        parcel.writeInt(passFrames)
        parcel.writeInt(jumpsAllowed)
        parcel.writeFloat(jumpsMaxXDiff)
        parcel.writeFloat(jumpsMaxYDiff)
        parcel.writeInt(actionMinTime)
        parcel.writeFloat(sideAngle)
        parcel.writeFloat(upAngle)
        parcel.writeFloat(downAngle)
    }

    /**
     * The companion is named CREATOR so that Android's Parcelable lookup finds it as the static
     * CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<Configuration> {
        override fun createFromParcel(parcel: Parcel): Configuration {
            // The arguments are positional and follow the constructor order. Ints and floats must
            // line up with writeToParcel, because a misplaced readFloat would reinterpret int
            // bits.
            return Configuration(parcel.readInt(), parcel.readInt(),
                    parcel.readInt(), parcel.readInt(), parcel.readInt(),
                    parcel.readInt(), parcel.readInt(), parcel.readFloat(),
                    parcel.readFloat(), parcel.readInt(), parcel.readFloat(),
                    parcel.readFloat(), parcel.readFloat())
        }

        override fun newArray(size: Int): Array<Configuration?> {
            return arrayOfNulls(size)
        }
    }
}
