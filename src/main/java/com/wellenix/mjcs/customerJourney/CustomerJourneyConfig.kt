/*
 * Carries the settings for a customer journey and moves them through an Android Parcel.
 * writeToParcel and createFromParcel must handle the fields in the same order: base URL,
 * credentials, certificate count followed by each certificate, journey definition id, then the
 * document scanner config's own fields. Builder gathers values through chainable setters, and
 * build() passes them to the internal constructor.
 */
package com.wellenix.mjcs.customerJourney

import android.os.Parcel
import android.os.Parcelable
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.data.Certificate
import com.wellenix.bento.annotation.Beta
import com.wellenix.mjcs.scanner.CropTypeConfiguration
import com.wellenix.mjcs.scanner.DocumentScannerConfig

@Beta
class CustomerJourneyConfig internal constructor(
    var baseUrl: String,
    var credentials: Credentials,
    var certificates: List<Certificate> = emptyList(),
    var journeyDefinitionId: String = "",
    var documentScannerConfig: DocumentScannerConfig = DocumentScannerConfig.Builder().build(),
) : Parcelable {

    /**
     * Creator used by the Parcelable framework to rebuild instances from a parcel written by
     * writeToParcel.
     */
    companion object CREATOR : Parcelable.Creator<CustomerJourneyConfig> {
        override fun createFromParcel(parcel: Parcel): CustomerJourneyConfig {
            // The cast throws if the parcel holds a null string at this position.
            val baseUrl = parcel.readString() as String
            val credentials = parcel.readParcelable<Credentials>(CustomerJourneyConfig::class.java.classLoader)
                as Credentials
            // The count written before the certificates sets the list capacity and the loop
            // length; a count of 0 gives an empty list.
            val certificatesSize = parcel.readInt()
            val certificates = ArrayList<Certificate>(certificatesSize)
            for (i in 0 until certificatesSize) {
                certificates.add(
                    parcel.readParcelable<Certificate>(CustomerJourneyConfig::class.java.classLoader) as Certificate
                )
            }
            val journeyDefinitionId = parcel.readString() as String
            // DocumentScannerConfig reads its own fields from the current parcel position, so this
            // call must come last, matching the write order.
            val documentScannerConfig = DocumentScannerConfig.CREATOR.createFromParcel(parcel)
            return CustomerJourneyConfig(
                baseUrl,
                credentials,
                certificates,
                journeyDefinitionId,
                documentScannerConfig,
            )
        }

        override fun newArray(size: Int): Array<CustomerJourneyConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each write here must stay in step with the matching read in createFromParcel, or later
     * fields are read from the wrong offset.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(baseUrl)
        parcel.writeParcelable(credentials, flags)
        parcel.writeInt(certificates.size)
        certificates.forEach { parcel.writeParcelable(it, flags) }
        parcel.writeString(journeyDefinitionId)
        documentScannerConfig.writeToParcel(parcel, flags)
    }

    /**
     * Base URL and credentials are required up front; other values default to no certificates, an
     * empty journey id and a default scanner config.
     */
    data class Builder(
        private var baseUrl: String,
        private var credentials: Credentials,
    ) {
        private var certificates = emptyList<Certificate>()
        private var journeyDefinitionId = ""
        private var cropConfig: CropTypeConfiguration = CropTypeConfiguration.CROP_TYPE_NONE
        private var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig()
        private var documentScannerConfig: DocumentScannerConfig = DocumentScannerConfig.Builder().build()

        fun setBaseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }

        fun setCredentials(credentials: Credentials) = apply { this.credentials = credentials }

        /**
         * Replaces any earlier credentials with a new Credentials object holding only this token.
         */
        fun setToken(token: String) = apply { this.credentials = Credentials().setToken(token) }

        fun setCertificates(certificates: List<Certificate>) = apply { this.certificates = certificates }

        fun setJourneyDefinitionId(id: String) = apply { this.journeyDefinitionId = id }

        @Deprecated(
            message = "Deprecated since 10.7.0",
            ReplaceWith(".setDocumentScannerConfig()")
        )
        fun setCropConfig(config: CropTypeConfiguration) = apply { this.cropConfig = config }

        /**
         * Besides storing the config, copies its crop and quality check settings into the
         * builder's own fields.
         */
        fun setDocumentScannerConfig(config: DocumentScannerConfig) = apply {
            this.cropConfig = config.cropConfig
            this.qualityCheckConfig = config.qualityCheckConfig
            this.documentScannerConfig = config
        }

        fun build() = CustomerJourneyConfig(
            baseUrl,
            credentials,
            certificates,
            journeyDefinitionId,
            documentScannerConfig ?: DocumentScannerConfig.Builder()
                .setCropConfig(cropConfig)
                .setQualityCheckConfig(qualityCheckConfig)
                .setManualCaptureAppearTime(documentScannerConfig.manualCaptureAppearTime)
                .setManualCaptureDisabled(documentScannerConfig.manualCaptureDisabled)
                .setManualCaptureToggle(documentScannerConfig.manualCaptureToggleEnabled)
                .build(),
        )
    }
}
