/*
 * Holds which capture quality checks are on (blur, glare, distance, alert and boundary, all on by
 * default) and how long a quality error stays shown. It writes these values into a Parcel by hand,
 * so the settings can be passed wherever a Parcelable is accepted.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Parcel
import android.os.Parcelable
import com.wellenix.mjcs.util.QualityCheckErrorHandler

data class QualityCheckConfig(
    val enableBlur: Boolean = true,
    val enableGlare: Boolean = true,
    val enableDistance: Boolean = true,
    val enableAlert: Boolean = true,
    val enableBoundary: Boolean = true,
    val errorDisplayPeriodMilliseconds: Long = QualityCheckErrorHandler.DEFAULT_ERROR_DISPLAY_DURATION
) : Parcelable {

    /**
     * Fields are written in declaration order, booleans as 1 or 0, and createFromParcel reads them
     * back in that same order, so a new field must go at the same position in both.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (enableBlur) 1 else 0)
        parcel.writeInt(if (enableGlare) 1 else 0)
        parcel.writeInt(if (enableDistance) 1 else 0)
        parcel.writeInt(if (enableAlert) 1 else 0)
        parcel.writeInt(if (enableBoundary) 1 else 0)
        parcel.writeLong(errorDisplayPeriodMilliseconds)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<QualityCheckConfig> {
        override fun createFromParcel(parcel: Parcel): QualityCheckConfig {
            // Any nonzero int reads back as true, so only a written 0 gives false.
            return QualityCheckConfig(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readLong(),
            )
        }

        override fun newArray(size: Int): Array<QualityCheckConfig?> {
            return arrayOfNulls(size)
        }
    }
}
