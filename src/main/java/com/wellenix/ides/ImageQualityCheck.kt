package com.wellenix.ides

import android.os.Parcel
import android.os.Parcelable
import com.wellenix.ides.anotation.Beta
import com.wellenix.ides.data.Region
import java.io.Serializable

/**
 * This class defines the image quality check that was performed as well as the result.
 */
class ImageQualityCheck() : Parcelable, Serializable {
    /**
     * The id of the check.
     */
    var id: String? = null
    /**
     * The description of the check.
     */
    var description: String? = null
    /**
     * The result of the check.
     */
    var state: ImageQualityCheckState? = null
    /**
     * The description of the result of the check.
     */
    var stateDescription: String? = null

    /**
     * This is still experimental. Please don't use this field in production code.
     */
    @Beta
    var region: Region? = null

    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        description = parcel.readString()
        // -1 marks a null state; any other value is an ordinal of ImageQualityCheckState, so the
        // enum order must not change while parcels may still be read.
        val stateIndex = parcel.readInt()
        state = if (stateIndex == -1) null else ImageQualityCheckState.values()[stateIndex]
        stateDescription = parcel.readString()
        // The Region class loader is passed so the nested parcelable can be rebuilt in any
        // process.
        region = parcel.readParcelable<Region>(Region::class.java.classLoader)
    }

    /**
     * Field order must match the Parcel constructor exactly, because parcels store values by
     * position and not by name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
        // The ordinal is written instead of the name, so a null state has to be given the -1
        // marker to stay apart from Undetermined at 0.
        if (state != null)
            parcel.writeInt(state!!.ordinal)
        else
            parcel.writeInt(-1)
        parcel.writeString(stateDescription)
        parcel.writeParcelable(region, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ImageQualityCheck> {
        override fun createFromParcel(parcel: Parcel): ImageQualityCheck {
            return ImageQualityCheck(parcel)
        }

        override fun newArray(size: Int): Array<ImageQualityCheck?> {
            return arrayOfNulls(size)
        }
    }
}
