package com.wellenix.ides

import android.os.Parcel
import android.os.Parcelable
import com.wellenix.ides.anotation.Internal
import java.io.Serializable

/**
 * A class describing details about an Authentication Check. May be an Electronic Chip check,
 * an OCR check, etc.
 */
class AuthenticationCheck : Parcelable, Serializable {

    /**
     * a unique (among AuthenticationChecks for this document) identifier for this
     * AuthenticationCheck. For example, the identifier for the check measuring how
     * well the security features on the back of the license could be recognized is "ImageSecurityImgQuality_back".
     */
    var id: String? = null
        @Internal set

    /**
     * a human-readable title for the authentication check. For example, the title for the
     * "ImageSecurityImgQuality_back" authentication check is "Image Security Image Quality"
     */
    var title: String? = null
        @Internal set

    /**
     * a human-readable description for the authentication check. For example, the description
     * for the "ImageSecurityImgQuality_back" authentication check is "Confidence measure representing
     * the security features on the back of the license."
     */
    var description: String? = null
        @Internal set

    /**
     * a human-readable string describing a group of related authentication checks. For example, two checks
     * evaluating different photos on the Electronic Chip for manipulation might both have the group
     * "Face images comparison"
     */
    var group: String? = null
        @Internal set

    /**
     * the state of the authentication check. If Failed, then a check has failed
     * for a given image and the image might be a counterfeit. If Passed, then the image
     * has passed the check. If Undetermined, the check did not produce any results.
     */
    var state: AuthenticationCheckState? = null
        @Internal set

    /**
     * a human-readable description regarding the state, if any. For example, the state
     * may be Undetermined because the back of the document was not scanned, but
     * expected as part of this workflow. So this field
     * may say "Back of the document not scanned."
     */
    var stateDescription : String? = null
        @Internal set


    /**
     * The no-argument constructor lets the parcel constructor delegate to it and leaves every
     * property null until set.
     */
    constructor()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)
        parcel.writeString(this.title)
        parcel.writeString(this.description)
        parcel.writeString(this.group)
        // The state is stored by enum ordinal, with -1 standing for null, so reordering or
        // inserting AuthenticationCheckState constants changes how previously written parcels are
        // read back.
        parcel.writeInt(this.state?.ordinal ?: -1)
        parcel.writeString(this.stateDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(parcel : Parcel): this() {
        // Fields must be read in exactly the order writeToParcel wrote them, because a Parcel
        // carries no field names; adding a field means changing both methods at the same position.
        this.id = parcel.readString()
        this.title = parcel.readString()
        this.description = parcel.readString()
        this.group = parcel.readString()

        val stateNumber = parcel.readInt()
        // Any ordinal other than -1 indexes values() directly, so a number outside the enum range
        // throws ArrayIndexOutOfBoundsException instead of yielding null.
        this.state = if (stateNumber == -1) null else AuthenticationCheckState.values()[stateNumber]
        this.stateDescription = parcel.readString()
    }

    /**
     * Naming the companion object CREATOR gives the static CREATOR field that the Parcelable
     * machinery looks up by reflection.
     */
    companion object CREATOR : Parcelable.Creator<AuthenticationCheck> {
        override fun createFromParcel(parcel: Parcel): AuthenticationCheck {
            return AuthenticationCheck(parcel)
        }

        override fun newArray(size: Int): Array<AuthenticationCheck?> {
            return arrayOfNulls(size)
        }
    }
}
