/*
 * Models the result of a liveness journey for Gson: the journey id, the final result code, one
 * ActionDetail per action, a checksum string, a failure-reason code and metadata. Each
 * ActionDetail keeps a face image both as a Base64 string for the JSON and as raw JPEG bytes, and
 * separate methods fill each of these. LivenessFailureReason names the integer codes stored in
 * livenessFailureReasonResult.
 */
package com.renvovo.idscan.bento.enterprice

import android.graphics.Bitmap
import android.util.Base64
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.io.ByteArrayOutputStream
import java.util.Objects

class RequestLiveness(
    /**
     * The engine journeyId result
     */
    @Expose
    @SerializedName("JourneyId")
    var journeyId: String? = null,
    /**
     * state that the journey is completed and the end results
     */
    @Expose
    @SerializedName("FinalResult")
    var finalResult: Int = 0,
    /**
     * Details of each action
     */
    @Expose
    @SerializedName("ActionDetails")
    var actionDetails: List<ActionDetail>? = null,

    @Expose
    @SerializedName("checksum")
    var placeHolder: String = "",

    @Expose
    @SerializedName("FailureReasonResult")
    var livenessFailureReasonResult: Int = LivenessFailureReason.NONE.value,

    @Expose
    @SerializedName("Metadata")
    var metaData: List<Metadata>? = null,
) {

    class ActionDetail(
        /**
         * The image Base64Encoded String of the face for this action
         */
        @Expose
        @SerializedName("Image")
        var image: String? = null,
        /**
         * Type of action in this request
         */
        @Expose
        @SerializedName("Action")
        var action: Int = 0,

        /**
         * Result of the action
         */
        @Expose
        @SerializedName("Result")
        var result: Int = 0,

        var imageBytes: ByteArray = byteArrayOf(),
    ) {

        /**
         * Base64.DEFAULT wraps its output with line breaks, and the result replaces any earlier
         * image string.
         */
        fun setImage(image: ByteArray) {
            this.image = Base64.encodeToString(image, Base64.DEFAULT)
        }

        /**
         * Writes JPEG data only to imageBytes and leaves image untouched; pass imageBytes to
         * setImage afterwards to get the Base64 form. compression is the JPEG quality, from 0 to
         * 100.
         */
        fun setImageBytes(bitmap: Bitmap, compression: Int) {
            Objects.requireNonNull(bitmap)
            val byteArrayOutputStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, compression, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            imageBytes = byteArray
        }
    }


    /**
     * The parent stores value as an Int, so these SerializedName names apply only where an enum
     * constant itself is serialized.
     */
    enum class LivenessFailureReason(val value: Int, val actionName: String) {
        @SerializedName("None")
        NONE(0, "None"), // 0x0000

        @SerializedName("ActionTimeOut")
        ACTION_TIMEOUT(1, "ActionTimeOut"),  // 0x0001

        @SerializedName("BadActions")
        BAD_ACTIONS(2, "BadActions"),  // 0x0002

        @SerializedName("JumpsDetected")
        JUMPS_DETECTED(3, "JumpsDetected"),  // 0x0003

        @SerializedName("FailedExpressions")
        FAILED_EXPRESSIONS(4, "FailedExpressions") // 0x0004
    }
}
