package com.wellenix.ides

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A class describing field value, extracted from the one or some objects in a Document (for
 * example Electronic Chip data or MRZ, or Barcode or OCR) but consolidated after cross-checking
 * of available data.
 */
class ExtractedField : Parcelable, Serializable {

    /**
     * field name (note it is not localized so document.country_to_visit maps to
     * a "country_to_visit" field name string
     */
    var name: String? = null

    /**
     * field value
     * this is a raw value,as defined by the standard of the document field source
     * (chip, mrz, barcode or OCR)
     *
     * For example, a dateOfBirth might be 19600229 in the case where the passport MRZ is parsed
     */
    var value: String? = null

    /**
     * field value format
     * for fields where the API can interpret the value as other than string (date, country, ...)
     * Undefined format corresponds to simple string value
     */
    var format : FieldValueFormat? = null

    /**
     * field description, as given in the corresponding standard
     */
    var description: String? = null

    /**
     * field value, in the user's locale
     */
    var localValue:String? = null

    /**
     * a flag for convenience that indicates whether this extracted field has
     * the optional localValue set or not
     */
    var hasLocalValue : Boolean = false

    constructor()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.name)
        parcel.writeString(this.value)
        // The format is written as its ordinal, or -1 for null, so the order of the
        // FieldValueFormat constants is part of the parcel layout.
        parcel.writeInt(this.format?.ordinal ?: -1)
        parcel.writeString(this.description)
        parcel.writeString(this.localValue)

        // hasLocalValue is parcelled separately and is not worked out from localValue, so the two
        // can disagree if either is set on its own.
        parcel.writeByte(if (this.hasLocalValue) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Reads must follow the write order exactly: name, value, format, description, localValue,
     * flag.
     */
    constructor(parcel : Parcel) : this() {
        this.name = parcel.readString()
        this.value = parcel.readString()

        val formatNumber = parcel.readInt()
        // Only -1 maps back to null; any other out-of-range number throws while indexing values().
        this.format = if (formatNumber == -1) null else FieldValueFormat.values()[formatNumber]

        this.description = parcel.readString()
        this.localValue = parcel.readString()

        this.hasLocalValue = parcel.readByte() != 0.toByte()
    }

    /**
     * As in AuthenticationCheck, the companion's name CREATOR supplies the static field that
     * Parcelable requires.
     */
    companion object CREATOR : Parcelable.Creator<ExtractedField> {
        override fun createFromParcel(parcel: Parcel): ExtractedField {
            return ExtractedField(parcel)
        }

        override fun newArray(size: Int): Array<ExtractedField?> {
            return arrayOfNulls(size)
        }
    }
}
