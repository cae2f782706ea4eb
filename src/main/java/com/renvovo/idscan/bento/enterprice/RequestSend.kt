/*
 * Collects the upload body's fields through chainable setters, each returning the same instance
 * through apply; Gson writes the exposed fields under their given names. The enum setters store
 * the enum's value, so the JSON carries numbers for source, return images and extraction. A field
 * that is never set keeps its default: empty images, additional data and metadata, null code and
 * ids, ID scanner source, no returned images, and not extracted.
 */
package com.renvovo.idscan.bento.enterprice

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Body of the journey upload, built by [RequestDocumentSend.constructSendRequest].
 */
class RequestSend {
    @Expose
    @SerializedName("InputImages")
    private var inputImages: List<InputImage> = listOf()

    @Expose
    @SerializedName("code")
    private var code: String? = null

    /**
     * The set may hold a null element, and equal entries appear only once because
     * AdditionalDataEntry is a data class with value equality.
     */
    @Expose
    @SerializedName("AdditionalData")
    private var additionalData: Set<AdditionalDataEntry?> = setOf()

    @Expose
    @SerializedName("Source")
    private var source: Int = RequestDocumentSend.Source.ID_SCANNER.value

    @Expose
    @SerializedName("ReturnImages")
    private var returnImages: Int = RequestDocumentSend.ReturnImages.NO.value

    @Expose
    @SerializedName("IsDocumentExtracted")
    private var isDocumentExtracted: Int = RequestDocumentSend.Extracted.NO.value

    @Expose
    @SerializedName("PersonEntryId")
    private var personEntryId: String? = null

    @Expose
    @SerializedName("IdentityMeansId")
    private var identityMeansId: String? = null

    @Expose
    @SerializedName("Metadata")
    private var metadata: Set<Metadata> = setOf()

    fun setInputImages(inputImages: List<InputImage>) = apply { this.inputImages = inputImages }

    fun setCode(code: String) = apply { this.code = code }

    fun setAdditionalDataEntry(entries: Set<AdditionalDataEntry?>) = apply { additionalData = entries }

    fun setImageSource(source: RequestDocumentSend.Source) = apply { this.source = source.value }

    fun setReturnImage(returnImages: RequestDocumentSend.ReturnImages) = apply { this.returnImages = returnImages.value }

    fun setIsDocumentExtracted(extracted: RequestDocumentSend.Extracted) = apply { isDocumentExtracted = extracted.value }

    fun setPersonalEntryId(personEntryId: String) = apply { this.personEntryId = personEntryId }

    fun setMetadataList(metadata: Set<Metadata>) = apply { this.metadata = metadata }

    fun setIdentitiyMeansId(identityMeansId: String) = apply { this.identityMeansId = identityMeansId }
}
