package com.wellenix.ides

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.wellenix.ides.anotation.Beta
import com.wellenix.ides.anotation.Experimental
import com.wellenix.ides.anotation.Internal
import java.util.HashMap

/**
 * A class for information about a Document derived from any/all analyzed objects attached to the Document.
 * (for example, Electronic Chip, MRZ for Document Type detection and OCR. For example, suppose the
 * the machine-readable zone contains a document number and a check digit. The document number, the digit,
 * and the computed check digit for the given document number are Fields. The MRZ zone and an OCR result
 * are Objects.
 */
class Document : Parcelable {

    /**
     * a unique (among Document instances) identifier of this Document.
     */
    var id: String? = null

     /** extracted fields from different data (images, chip, OCR, MRZ, ...)
     *  they are consolidated after cross-checking available data
     */
     var extractedFields = HashMap<String, ExtractedField>()

     /** authentication checks performed on the document, by identifier
     */
    var authenticationChecks = HashMap<String, AuthenticationCheck>()

     /** image quality checks performed on the document, by identifier
     */
    var imageQualityChecks = HashMap<String, ImageQualityCheck>()

    /**
     * metadata is not exposed outside the module, yet it is still parcelled so that action gives
     * the same answer after the Document is restored.
     */
    internal var metadata = HashMap<String, String>()

    /** true if the document is recognised
        false if the document is unknown
     */
    var isRecognised = false

    /**
     * true if error(s) have been found when processing the document but we could recognise it
     * false if everything is OK
     */
    @get:JvmName("hasError")
    var hadError = false

    /**
     * true if the bad field has been found during data checks, result of some OCR misread
     * we need to filter only those field which are well recognized.
     * false if everything is OK
     */
    @Experimental
    @Internal
    @get:JvmName("hasBadField")
    var hadBadField = false

    /** human-readable Document name
     */
    var name: String? = null

    /** high-level Document category
     */
    var category: String? = null

    /** low-level Document type
     */
    var type: String? = null

    /** Document sub-type
     */
    var subtype: String? = null

    /** Document issue
     *  for example Canada 2002, United Kingdom Passport Mark 3, etc
     */
    var issue: String? = null

    /** ISO3166-1 three-alphas Country Code
     */
    var issuingCountryCode: String? = null

    /** human-readable Country Name
     */
    var issuingCountryName: String? = null

    /** issuing state code
     */
    var issuingStateCode: String? = null

    /** human-readable State Name
     */
    var issuingStateName: String? = null

    /** image of the Document
     */
    var documentImage: Bitmap? = null
        @Internal set

    var authenticationState: DocumentAuthenticationState? = null

    constructor()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.id)

        parcel.writeByte(if (this.isRecognised) 1 else 0)
        parcel.writeByte(if (this.hadError) 1 else 0)
        parcel.writeByte(if (this.hadBadField) 1 else 0)

        parcel.writeString(this.name)
        parcel.writeString(this.category)
        parcel.writeString(this.type)
        parcel.writeString(this.subtype)
        parcel.writeString(this.issue)
        parcel.writeString(this.issuingCountryCode)
        parcel.writeString(this.issuingCountryName)
        parcel.writeString(this.issuingStateCode)
        parcel.writeString(this.issuingStateName)
        parcel.writeParcelable(this.documentImage, flags)
        // The overall state is written as its ordinal, or -1 when null, and the constructor maps
        // -1 back to null.
        parcel.writeInt(this.authenticationState?.ordinal ?: -1)

        // The four maps go last, as Java-serialized objects, so their entries must be
        // Serializable; AuthenticationCheck and ExtractedField are.
        parcel.writeSerializable(this.extractedFields)
        parcel.writeSerializable(this.authenticationChecks)
        parcel.writeSerializable(this.imageQualityChecks)
        parcel.writeSerializable(this.metadata)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Document> = object : Parcelable.Creator<Document> {
            override fun createFromParcel(parcel: Parcel): Document {
                return Document(parcel)
            }

            override fun newArray(size: Int): Array<Document?> {
                return arrayOfNulls(size)
            }
        }
    }


    @Internal
    enum class Action {
        NEED_MORE,
        DONE
    }

    /**
     * Actions suggested by given document
     */
    @get: Beta
    @get: Internal
    val action : Action
        get() {
            // Only the exact string "true" under NEED_MORE_FRAMES gives NEED_MORE. A missing key,
            // "false" or any other value all give DONE.
            if (this.metadata.containsKey("NEED_MORE_FRAMES")) {
                val needMore = metadata["NEED_MORE_FRAMES"]
                return if (needMore == "true") {
                    Action.NEED_MORE
                } else if (needMore == "false") {
                    Action.DONE
                } else {
                    Action.DONE
                }
            }

            return Action.DONE
        }

    constructor(parcel: Parcel) : this() {
        id              = parcel.readString()
        // Booleans travel as single bytes, where any nonzero byte reads back as true, and they are
        // read in the same order they were written.
        isRecognised    = parcel.readByte() != 0.toByte()
        hadError        = parcel.readByte() != 0.toByte()
        hadBadField     = parcel.readByte() != 0.toByte()
        name            = parcel.readString()
        category        = parcel.readString()
        type            = parcel.readString()
        subtype         = parcel.readString()
        issue           = parcel.readString()
        issuingCountryCode = parcel.readString()
        issuingCountryName = parcel.readString()
        issuingStateCode = parcel.readString()
        issuingStateName = parcel.readString()
        // Bitmap's class loader is passed so the image can be restored; a null image written with
        // writeParcelable reads back as null.
        documentImage    = parcel.readParcelable(Bitmap::class.java.classLoader)

        val stateNumber = parcel.readInt()
        // An ordinal other than -1 outside the DocumentAuthenticationState range throws here
        // instead of producing null.
        authenticationState = if (stateNumber == -1) null else DocumentAuthenticationState.values()[stateNumber]

        // These unchecked casts assume the parcel came from writeToParcel; a parcel holding null
        // or a different map type fails here with an exception.
        extractedFields = parcel.readSerializable() as HashMap<String, ExtractedField>
        authenticationChecks = parcel.readSerializable() as HashMap<String, AuthenticationCheck>
        imageQualityChecks = parcel.readSerializable() as HashMap<String, ImageQualityCheck>
        metadata = parcel.readSerializable() as HashMap<String, String>
    }
}
