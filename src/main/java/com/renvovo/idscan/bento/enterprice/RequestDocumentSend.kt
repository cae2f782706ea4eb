/*
 * Collects everything needed for a document upload through chained setters that each return this:
 * credentials, input images, source, extraction and return-image flags, journey id, identity means
 * id, additional data and metadata. constructSendRequest copies this state into a RequestSend, and
 * generateUploadJson serializes that object with Gson. Before either is called, at least one image
 * must be present, and the first image must have a non-null code, or they throw. Credentials are
 * kept only for getCredentials and are not put into the RequestSend.
 */
package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.google.gson.Gson
import java.util.Objects
import java.util.UUID

class RequestDocumentSend {

    private var mSource = Source.ID_SCANNER
    /**
     * Order matters here: the image at index 0 supplies the request code in constructSendRequest.
     * setInputImages replaces this reference with the caller's own list, so later adds also change
     * that list.
     */
    private var mInputImages: MutableList<InputImage> = ArrayList()
    /**
     * Null means no id was chosen; getJourneyId then makes a new one on each call.
     */
    private var mJourneyId: String? = null
    /**
     * This set is declared before the init block, so it already exists when init adds the API
     * version entry. Being a set, it never holds two equal entries.
     */
    private val mAdditionalDataEntryList: MutableSet<AdditionalDataEntry?> = HashSet()
    private var mExtracted = Extracted.NO
    private var mReturnImages = ReturnImages.NO
    private var mIdentityMeansId: String? = null
    private val metaDataList: MutableSet<Metadata> = HashSet()

    private var mCredentials: Credentials? = null

    enum class Source(val value: Int) {
        ID_SCANNER(2),
        A4_SCANNER(3)
    }

    enum class Extracted(val value: Int) {
        YES(1),
        NO(0)
    }

    enum class ReturnImages(val value: Int) {
        NO(1),
        YES(0)
    }

    /**
     * This block runs before the body of each secondary constructor, so every instance starts with
     * this entry.
     */
    init {
        //add Manadatory api version.
        addAdditionalData(API_VERSION_KEY, API_VERSION)
    }

    constructor()

    /**
     * Shortcut for one document image named WhiteImage plus username and password credentials.
     * That image becomes index 0 and so supplies the request code.
     */
    constructor(documentImage: Bitmap, username: String, password: String) {
        val image = InputImage(documentImage, imageName = "WhiteImage")
        mInputImages.add(image)
        this.setCredentials(username, password)
    }

    internal fun getSource(): Int {
        return mSource.value
    }

    internal fun getInputImages(): List<InputImage> {
        return mInputImages
    }

    /**
     * The generated id is not stored back. With no id set, two calls to constructSendRequest give
     * two different random ids, so call a setJourneyId overload first when the id must stay the
     * same.
     */
    private fun getJourneyId(): String {
        return mJourneyId ?: UUID.randomUUID().toString()
    }

    fun setCredentials(userName: String, password: String): RequestDocumentSend {
        this.mCredentials = Credentials(userName, password)
        return this
    }

    fun getCredentials(): Credentials? {
        return this.mCredentials
    }

    fun setCredentials(credentials: Credentials): RequestDocumentSend {
        this.mCredentials = credentials
        return this
    }

    fun setSource(source: Source): RequestDocumentSend {
        this.mSource = source
        return this
    }

    fun setInputImages(mInputImages: MutableList<InputImage>): RequestDocumentSend {
        this.mInputImages = mInputImages
        return this
    }

    fun addInputImage(inputImage: InputImage): RequestDocumentSend {
        this.mInputImages.add(inputImage)
        return this
    }

    /**
     * Despite the set prefix, this appends rather than replaces; calling it twice leaves two
     * WhiteImage entries.
     */
    fun setDocumentImage(documentImage: Bitmap): RequestDocumentSend {
        val image = InputImage(documentImage, imageName = "WhiteImage")
        this.mInputImages.add(image)
        return this
    }

    fun setSelfieImage(selfieImage: Bitmap): RequestDocumentSend {
        val image = InputImage(selfieImage, imageName = "SelfiePhoto")
        this.mInputImages.add(image)
        return this
    }

    fun setJourneyId(journeyId: String): RequestDocumentSend {
        this.mJourneyId = journeyId
        return this
    }

    /**
     * Fixes a random UUID now, so repeated builds share one journey id.
     */
    fun setJourneyId(): RequestDocumentSend {
        this.mJourneyId = UUID.randomUUID().toString()
        return this
    }

    fun addAdditionalData(additionalDataEntry: AdditionalDataEntry): RequestDocumentSend {
        this.mAdditionalDataEntryList.add(additionalDataEntry)
        return this
    }

    fun addAdditionalData(key: String, value: String): RequestDocumentSend {
        this.mAdditionalDataEntryList.add(AdditionalDataEntry(key, value))
        return this
    }

    fun addAdditionalDataList(additionalDataEntryList: List<AdditionalDataEntry>): RequestDocumentSend {
        this.mAdditionalDataEntryList.addAll(additionalDataEntryList)
        return this
    }

    fun addMetaDataList(list: List<Metadata>): RequestDocumentSend {
        metaDataList.addAll(list)
        return this
    }

    fun addMetaData(metadata: Metadata): RequestDocumentSend {
        metaDataList.add(metadata)
        return this
    }

    fun addMetaData(
        key: String,
        value: String,
        type: Metadata.Type,
        action: Action
    ): RequestDocumentSend {
        metaDataList.add(Metadata(key, value, action, type))
        return this
    }

    /**
     * A new Gson instance is made on each call. constructSendRequest runs first, so its exceptions
     * for a missing image or code surface here.
     */
    fun generateUploadJson(): String {
        val gson = Gson()
        return gson.toJson(constructSendRequest())
    }

    fun setExtracted(extracted: Extracted): RequestDocumentSend {
        mExtracted = extracted
        return this
    }

    fun setReturnImages(returnImages: ReturnImages): RequestDocumentSend {
        mReturnImages = returnImages
        return this
    }

    /**
     * The definition id is stored as an additional-data entry under JourneyDefinitionId rather
     * than in a field of its own.
     */
    fun setJourneyDefinition(definition: JourneyDefinition): RequestDocumentSend {
        this.mAdditionalDataEntryList.add(
            AdditionalDataEntry(
                "JourneyDefinitionId",
                definition.journeyDefinitionId
            )
        )
        return this
    }

    fun setJourneyDefinition(definitionId: String): RequestDocumentSend {
        this.mAdditionalDataEntryList.add(AdditionalDataEntry("JourneyDefinitionId", definitionId))
        return this
    }

    internal fun constructSendRequest(): RequestSend {
        val send = RequestSend()
        // An empty image list throws here, before anything is copied.
        if (mInputImages.size < 1) {
            throw NullPointerException("InputImagesList is less that 1")
        }
        send.setInputImages(mInputImages)

        // the first image's code is required
        mInputImages[0].code?.let {
            send.setCode(it)
        }.let {
            // If the first image's code is null, the safe call gives null here and requireNonNull
            // throws a NullPointerException with this message.
            Objects.requireNonNull(
                it,
                "Input image was null"
            )
        }
        send.setAdditionalDataEntry(mAdditionalDataEntryList)
        send.setImageSource(mSource)
        send.setReturnImage(mReturnImages)
        send.setIsDocumentExtracted(mExtracted)
        // Uses the journey id that was set, or a fresh random one when none was set.
        send.setPersonalEntryId(getJourneyId())
        send.setMetadataList(metaDataList)
        // The identity means id stays unset on the request when setIdentityMeansId was never
        // called.
        mIdentityMeansId?.let {
            send.setIdentitiyMeansId(it)
        }
        return send
    }

    fun setIdentityMeansId(identityMeansId: String): RequestDocumentSend {
        mIdentityMeansId = identityMeansId
        return this
    }

    companion object {
        private const val API_VERSION_KEY = "APIVersion"
        private const val API_VERSION = "1.2"

        //use new enum
        @Deprecated(message = "replaced by {@link Source#ID_SCANNER}")
        val SOURCE_IDSCANNER = 2

        /**
         * Both legacy constants keep the same numbers as Source.ID_SCANNER and Source.A4_SCANNER,
         * 2 and 3.
         */
        @Deprecated(message = "replaced by {@link Source#A4_SCANNER}")
        val SOURCE_A4_DOCUMENT = 3
    }

}
