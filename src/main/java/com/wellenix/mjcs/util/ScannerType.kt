/*
 * Holds the camera capture settings for one scanning step and sends them between Android
 * components as a Parcelable. Factory builds each preset by starting from getDefaultScanner and
 * overriding a few fields. Each deprecated boolean quality flag also copies its value into
 * qualityCheckConfig. Each assignment to qualityCheckConfig runs setIdesQualityCheckConfig, which
 * writes ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT into the map at IDESConfig.metadata.config, so
 * changing these flags affects state outside the instance. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order.
 */
package com.wellenix.mjcs.util

import android.os.Parcel
import android.os.Parcelable
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.customerJourney.QualityCheckConfig
import com.wellenix.mjcs.performer.IDESConfig
import kotlin.ReplaceWith

@Internal
class ScannerType() : Parcelable {
    /**
     * The factories set this to 0, or to 90 for the A4-template presets.
     */
    var rotation: Int = 0
    var maxEdgeLength: Int = 0
    var isFrameProcessing: Boolean = false
    var photoSize: Int = 0
    var popupMessage: Int = 0
    var popupMessageString: String = ""
    /**
     * Matches the template that getDefaultScanner sets, so a directly constructed instance and the
     * default preset start with the same template.
     */
    var template: String = "id_template"
    var isCaptureButtonVisible: Boolean = false
    var isCancelButtonVisible: Boolean = false
    var isInfoButtonVisible: Boolean = false
    var isSwitchButtonVisible: Boolean = false
    var cameraFacing: Int = 0
    /**
     * getDefaultScanner sets this and templateDuration to -1L; no preset overrides them.
     */
    var popupDuration: Long = 0
    var templateDuration: Long = 0
    var title: Int = 0
    var subTitle: Int = 0
    var captureButtonShowDelay: Long = 0
    var isIdesCroppingRequired: Boolean = false
    /**
     * Stays CUSTOM unless a factory method or the Parcel constructor replaces it, since every
     * factory preset sets its own type.
     */
    var type: Type = Type.CUSTOM

    /**
     * @deprecated Use QualityCheckConfig instead `setQualityCheckConfig()`
     */
    @Deprecated(message = "Use setQualityCheckConfig()", ReplaceWith("scannerType.qualityCheckConfig = QualityCheckConfig(false,false,false,false)"))
    var isEnabledAlertShow: Boolean = true
        set(isEnabledAlertShow) {
            // qualityCheckConfig is updated before the backing field, and its setter rewrites the
            // IDES flag from the current glare, blur and distance values, even though enableAlert
            // itself is not part of that check.
            qualityCheckConfig = qualityCheckConfig.copy(
                enableAlert = isEnabledAlertShow)
            field = isEnabledAlertShow
        }

    /**
     * @deprecated Use QualityCheckConfig instead `setQualityCheckConfig()`
     */
    @Deprecated(message = "Use setQualityCheckConfig()", ReplaceWith("scannerType.qualityCheckConfig = QualityCheckConfig(false,false,false,false,false)"))
    var isEnabledAlertBlur: Boolean = true
        set(enableBlur) {
            // Goes through the qualityCheckConfig setter, so the IDES flag changes only if blur
            // now matches glare and distance.
            qualityCheckConfig = qualityCheckConfig.copy(
                enableBlur = enableBlur)
            field = enableBlur
        }

    /**
     * @deprecated Use QualityCheckConfig instead `setQualityCheckConfig()`
     */
    @Deprecated(message = "Use setQualityCheckConfig()", ReplaceWith("scannerType.qualityCheckConfig = QualityCheckConfig(false,false,false,false,false)"))
    var isEnabledGlare: Boolean = true
        set(enableGlare) {
            qualityCheckConfig = qualityCheckConfig.copy(
                enableGlare = enableGlare)
            field = enableGlare
        }

    /**
     * @deprecated Use QualityCheckConfig instead `setQualityCheckConfig()`
     */
    @Deprecated(message = "Use setQualityCheckConfig()", ReplaceWith("scannerType.qualityCheckConfig = QualityCheckConfig(false,false,false,false,false)"))
    var isEnabledDistance: Boolean = true
        set(enableDistance) {
            qualityCheckConfig = qualityCheckConfig.copy(
                enableDistance = enableDistance)
            field = enableDistance
        }

    enum class Type {
        FRONT,
        BACK,
        PROOF_OF_ADDRESS,
        SELFIE,
        FULL_HD,
        HIGH_RES,
        DEFAULT,
        PASSIVE_LIVENESS,
        CUSTOM
    }

    constructor(parcel: Parcel) : this() {
        rotation = parcel.readInt()
        maxEdgeLength = parcel.readInt()
        isFrameProcessing = parcel.readByte() != 0.toByte()
        photoSize = parcel.readInt()
        popupMessage = parcel.readInt()
        // A null string reads as an empty template rather than the default "id_template".
        template = parcel.readString() ?: ""
        isCaptureButtonVisible = parcel.readByte() != 0.toByte()
        isCancelButtonVisible = parcel.readByte() != 0.toByte()
        isInfoButtonVisible = parcel.readByte() != 0.toByte()
        cameraFacing = parcel.readInt()
        popupDuration = parcel.readLong()
        templateDuration = parcel.readLong()
        captureButtonShowDelay = parcel.readLong()
        isIdesCroppingRequired = parcel.readByte() != 0.toByte()
        isEnabledAlertShow = parcel.readByte() != 0.toByte()
        isEnabledAlertBlur = parcel.readByte() != 0.toByte()
        isEnabledGlare = parcel.readByte() != 0.toByte()
        isEnabledDistance = parcel.readByte() != 0.toByte()
        // If no config was parcelled, a default QualityCheckConfig is used; either way its setter
        // runs and refreshes the IDES flag.
        qualityCheckConfig = parcel.readParcelable<QualityCheckConfig>(
            QualityCheckConfig::class.java.classLoader) ?: QualityCheckConfig()
        // A null name falls back to CUSTOM. A name that matches no Type constant makes valueOf
        // throw IllegalArgumentException.
        type = Type.valueOf(parcel.readString() ?: Type.CUSTOM.toString())
    }

    /**
     * Sets capture button visibility.
     *
     * @param visibility true for visible and false for hidden.
     */
    fun setCaptureButtonVisibility(visibility: Boolean) {
        this.isCaptureButtonVisible = visibility
    }

    /**
     * Sets cancel button visibility.
     *
     * @param visibility true for visible and false for hidden.
     */
    fun setCancelButtonVisibility(visibility: Boolean) {
        this.isCancelButtonVisible = visibility
    }

    /**
     * Sets information button visibility.
     *
     * @param visibility true for visible and false for hidden.
     */
    fun setInfoButtonVisibility(visibility: Boolean) {
        this.isInfoButtonVisible = visibility
    }

    /**
     * Enables or disables distance,image blur and glare in one shot by setting flag to true
     *
     * @param enable true for enabled and false for disabled
     * @deprecated Use setQualityCheckConfig instead
     */
    @Deprecated(
        message = "Use setQualityCheckConfig()",
        replaceWith = ReplaceWith(
            "scannerType.qualityCheckConfig = QualityCheckConfig(false,false,false,false)"
        )
    )
    /**
     * Each assignment below passes through a setter that updates the config and may update the
     * IDES flag. Starting from all true with enable = false, the flag stays as it was after blur
     * and glare change, then becomes "false" once distance changes too.
     */
    fun setEnableImageQualityChecks(enable: Boolean) {
        this.isEnabledAlertBlur = enable
        this.isEnabledGlare = enable
        this.isEnabledDistance = enable

        // enableAlert is left untouched here, so isEnabledAlertShow keeps its own value.
        qualityCheckConfig = qualityCheckConfig.copy(
            enableBlur = isEnabledAlertBlur,
            enableGlare = isEnabledGlare,
            enableDistance = isEnabledDistance
        )

        // Writes the flag directly whatever state the three setters above left it in.
        if (enable) {
            (IDESConfig.metadata.config as MutableMap<String, String>)["ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT"] =
                "true"
        } else {
            (IDESConfig.metadata.config as MutableMap<String, String>)["ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT"] =
                "false"
        }
    }

    /**
     * Quality checks configuration; setting it also updates the IDES quality assessment flag.
     */
    var qualityCheckConfig = QualityCheckConfig()
        set(value) {
            // The field is assigned before the IDES update, so setIdesQualityCheckConfig reads the
            // new value.
            field = value
            setIdesQualityCheckConfig()
        }

    // The IDES flag changes only when all checks are enabled or all are disabled.
    private fun setIdesQualityCheckConfig() {
        // A mixed state leaves the previous map value in place. For example, glare true, blur
        // false and distance true writes nothing; enableAlert never affects the result.
        if (qualityCheckConfig.enableGlare && qualityCheckConfig.enableBlur && qualityCheckConfig.enableDistance) {
            (IDESConfig.metadata.config as MutableMap<String, String>)["ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT"] =
                "true"
        } else if (!qualityCheckConfig.enableGlare && !qualityCheckConfig.enableBlur && !qualityCheckConfig.enableDistance) {
            (IDESConfig.metadata.config as MutableMap<String, String>)["ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT"] =
                "false"
        }
    }

    object Factory {
        /**
         * The base preset for every other factory method. captureButtonShowDelay is not set here,
         * so it keeps the field default of 0.
         */
        fun getDefaultScanner(message: Int): ScannerType = ScannerType().apply {
            popupMessage = message
            template = "id_template"
            isCaptureButtonVisible = false
            isCancelButtonVisible = false
            isInfoButtonVisible = false
            cameraFacing = 0
            popupDuration = -1L
            templateDuration = -1L
            rotation = 0
            isFrameProcessing = true
            maxEdgeLength = 2000
            photoSize = 1
            isIdesCroppingRequired = true
            type = Type.DEFAULT
        }

        /**
         * The capture button appears only after CAMERA_CAPTURE_BUTTON_SHOW_DELAY, which is 15_000.
         */
        fun getFrontScanner(message: Int): ScannerType = getDefaultScanner(message).apply {
            isCaptureButtonVisible = true
            captureButtonShowDelay = CAMERA_CAPTURE_BUTTON_SHOW_DELAY
            type = Type.FRONT
        }

        fun getBackScanner(message: Int): ScannerType = getDefaultScanner(message).apply {
            isCaptureButtonVisible = true
            captureButtonShowDelay = CAMERA_CAPTURE_BUTTON_SHOW_DELAY
            type = Type.BACK
        }

        /**
         * Keeps isIdesCroppingRequired true from the default preset, and keeps a capture button
         * delay of 0 because this preset sets no delay.
         */
        fun getProofOfAddressScanner(message: Int): ScannerType =
            getDefaultScanner(message).apply {
                template = "a4_template"
                isCaptureButtonVisible = true
                rotation = 90
                maxEdgeLength = 5000
                isFrameProcessing = false
                photoSize = 0
                type = Type.PROOF_OF_ADDRESS
            }

        /**
         * Switches cameraFacing from the default 0 to 1 and turns off frame processing and IDES
         * cropping.
         */
        fun getSelfieScanner(message: Int): ScannerType = getDefaultScanner(message).apply {
            cameraFacing = 1
            template = "face_template"
            isCaptureButtonVisible = true
            captureButtonShowDelay = 0L
            isFrameProcessing = false
            photoSize = 1
            isIdesCroppingRequired = false
            type = Type.SELFIE
        }

        /**
         * Uses 0 as the popup message and sets title and subTitle. Apart from those and its type,
         * it uses the same settings as the selfie preset.
         */
        fun getPassiveLiveness(title: Int, subTitle: Int): ScannerType =
            getDefaultScanner(0).apply {
                this.title = title
                this.subTitle = subTitle
                cameraFacing = 1
                template = "face_template"
                isCaptureButtonVisible = true
                captureButtonShowDelay = 0L
                isFrameProcessing = false
                photoSize = 1
                isIdesCroppingRequired = false
                type = Type.PASSIVE_LIVENESS
            }

        @Deprecated("This configuration is not required")
        fun getCameraFullHd(message: Int): ScannerType = getDefaultScanner(message).apply {
            isCaptureButtonVisible = true
            captureButtonShowDelay = 0L
            isFrameProcessing = false
            isIdesCroppingRequired = false
            type = Type.FULL_HD
        }

        @Deprecated("This configuration is not required")
        fun getCameraHighResScanner(message: Int): ScannerType = getDefaultScanner(message).apply {
            template = "a4_template"
            isCaptureButtonVisible = true
            captureButtonShowDelay = 0L
            rotation = 90
            maxEdgeLength = 5000
            isFrameProcessing = false
            photoSize = 0
            isIdesCroppingRequired = false
            type = Type.HIGH_RES
        }
    }

    /**
     * Writes Booleans as bytes, 1 for true and 0 for false, and the type as its enum name. Adding
     * a field here needs the matching read at the same position in the Parcel constructor, or
     * every later read is shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(rotation)
        parcel.writeInt(maxEdgeLength)
        parcel.writeByte(if (isFrameProcessing) 1 else 0)
        parcel.writeInt(photoSize)
        parcel.writeInt(popupMessage)
        parcel.writeString(template)
        parcel.writeByte(if (isCaptureButtonVisible) 1 else 0)
        parcel.writeByte(if (isCancelButtonVisible) 1 else 0)
        parcel.writeByte(if (isInfoButtonVisible) 1 else 0)
        parcel.writeInt(cameraFacing)
        parcel.writeLong(popupDuration)
        parcel.writeLong(templateDuration)
        parcel.writeLong(captureButtonShowDelay)
        parcel.writeByte(if (isIdesCroppingRequired) 1 else 0)
        parcel.writeByte(if (isEnabledAlertShow) 1 else 0)
        parcel.writeByte(if (isEnabledAlertBlur) 1 else 0)
        parcel.writeByte(if (isEnabledGlare) 1 else 0)
        parcel.writeByte(if (isEnabledDistance) 1 else 0)
        parcel.writeParcelable(qualityCheckConfig, 1)
        parcel.writeString(type.toString())
    }

    /**
     * Lists the individual deprecated flags rather than qualityCheckConfig, so the config's own
     * enableAlert, blur, glare and distance values do not appear.
     */
    override fun toString(): String {
        return "ScannerType(rotation=$rotation," +
                " maxEdgeLength=$maxEdgeLength," +
                " isFrameProcessing=$isFrameProcessing," +
                " photoSize=$photoSize," +
                " popupMessage=$popupMessage," +
                " popupMessageString='$popupMessageString'," +
                " template='$template'," +
                " isCaptureButtonVisible=$isCaptureButtonVisible," +
                " isCancelButtonVisible=$isCancelButtonVisible," +
                " isInfoButtonVisible=$isInfoButtonVisible," +
                " isSwitchButtonVisible=$isSwitchButtonVisible," +
                " cameraFacing=$cameraFacing," +
                " popupDuration=$popupDuration," +
                " templateDuration=$templateDuration," +
                " captureButtonShowDelay=$captureButtonShowDelay," +
                " isIdesCroppingRequired=$isIdesCroppingRequired," +
                " isEnabledAlertShow=$isEnabledAlertShow," +
                " isEnabledAlertBlur=$isEnabledAlertBlur," +
                " isEnabledGlare=$isEnabledGlare," +
                " isEnabledDistance=$isEnabledDistance," +
                " type=$type)"
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    companion object {
        /**
         * Used as captureButtonShowDelay by the front and back presets.
         */
        private const val CAMERA_CAPTURE_BUTTON_SHOW_DELAY = 15_000L

        @JvmField
        val CREATOR: Parcelable.Creator<ScannerType> = object : Parcelable.Creator<ScannerType> {
            override fun createFromParcel(parcel: Parcel) = ScannerType(parcel)

            // Array slots start as null; the framework fills them.
            override fun newArray(size: Int): Array<ScannerType?> = arrayOfNulls(size)
        }

    }
}
