/*
 * Holds the document scanner's settings and lets them cross Android Parcel boundaries.
 * writeToParcel writes the fields in a fixed order: crop name, quality-check config, appear time,
 * then the two flags as ints. CREATOR.createFromParcel reads them back in exactly that order, so
 * adding, removing or reordering a field means changing both methods together. Builder repeats the
 * constructor defaults and passes its values to the constructor in build.
 */
package com.wellenix.mjcs.scanner

import android.os.Parcel
import android.os.Parcelable

import com.wellenix.mjcs.customerJourney.QualityCheckConfig

class DocumentScannerConfig(
    var cropConfig: CropTypeConfiguration = CropTypeConfiguration.CROP_TYPE_NONE,
    var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
    var manualCaptureAppearTime: Long = 15_000L,
    var manualCaptureDisabled: Boolean = false,
    var manualCaptureToggleEnabled: Boolean = true
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<DocumentScannerConfig> {
        override fun createFromParcel(parcel: Parcel): DocumentScannerConfig {
            // Arguments are read positionally in the order writeToParcel wrote them. valueOf
            // throws if the stored name matches no CropTypeConfiguration constant, and the !!
            // throws if the string is null.
            return DocumentScannerConfig(
                CropTypeConfiguration.valueOf(parcel.readString()!!),
                QualityCheckConfig.createFromParcel(parcel),
                parcel.readLong(),
                parcel.readInt() != 0, // Boolean
                parcel.readInt() != 0 // Boolean
            )
        }

        override fun newArray(size: Int): Array<DocumentScannerConfig?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The enum is stored by its name, so renaming a constant makes reading an older parcel
        // fail in valueOf.
        parcel.writeString(cropConfig.name)
        qualityCheckConfig.writeToParcel(parcel, flags)
        parcel.writeLong(manualCaptureAppearTime)
        // Booleans are written as 1 or 0; on reading, any non-zero int becomes true.
        parcel.writeInt(if (manualCaptureDisabled) 1 else 0)
        parcel.writeInt(if (manualCaptureToggleEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    /**
     * The defaults match the constructor's, so Builder().build() equals DocumentScannerConfig()
     * field for field.
     */
    data class Builder(
        private var cropConfig: CropTypeConfiguration = CropTypeConfiguration.CROP_TYPE_NONE,
        private var qualityCheckConfig: QualityCheckConfig = QualityCheckConfig(),
        private var manualCaptureAppearTime: Long = 15_000L,
        private var manualCaptureDisabled: Boolean = false,
        private var manualCaptureToggleEnabled: Boolean = true
    ) {
        /**
         * Each setter returns this Builder through apply, so calls can be chained before build.
         */
        fun setCropConfig(config: CropTypeConfiguration) = apply { this.cropConfig = config }
        fun setQualityCheckConfig(config: QualityCheckConfig) = apply { this.qualityCheckConfig = config }
        fun setManualCaptureAppearTime(appearTime: Long) = apply { this.manualCaptureAppearTime = appearTime }
        fun setManualCaptureDisabled(disabled: Boolean) = apply { this.manualCaptureDisabled = disabled }
        fun setManualCaptureToggle(enabled: Boolean) =
            apply { this.manualCaptureToggleEnabled = enabled }

        fun build() = DocumentScannerConfig(
            cropConfig = cropConfig,
            qualityCheckConfig = qualityCheckConfig,
            manualCaptureAppearTime = manualCaptureAppearTime,
            manualCaptureDisabled = manualCaptureDisabled,
            manualCaptureToggleEnabled = manualCaptureToggleEnabled
        )
    }
}
