/*
 * Holds the reply returned after a journey entry is updated, with Gson annotations tying each
 * field to its JSON name, and turns its raw strings into typed values when asked. Most helpers
 * read one of two fields. requiredAction is passed to parseRequiredAction in ResponseUploadKt.kt
 * to produce an Action. entryData is looked up by fixed keys to give the reference number, the
 * triple-scan reason and the image quality checks. Nothing is cached: every getter reads the
 * current fields, so changing a var changes what later calls return.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.data.liveness.PassiveLivenessError
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck
import com.renvovo.idscan.bento.enterprice.journey.ImageQualityCheck.ImageQualityCheckStatus
import com.renvovo.idscan.bento.enterprice.utils.HighLevelResultEnum
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.DeprecationLevel
import kotlin.ReplaceWith

/**
 * A response object returned after the journey entry has been updated, this object can be used to determine what steps to take to progress
 * through the journey
 * */

data class ResponseUpload(

    @SerializedName("CurrentResult")
    @Expose
    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    var currentResult: String? = null,
    @SerializedName("EntryData")
    @Expose
    var entryData: Map<String, String>? = null,
    @SerializedName("EntryDateTime")
    @Expose
    var entryDateTime: String? = null,
    @SerializedName("EntryImages")
    @Expose
    var entryImages: List<EntryImages>? = null,
    @SerializedName("HasError")
    @Expose
    var isHasError: Boolean = false,
    @SerializedName("IsFinished")
    @Expose
    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    var isFinished: Boolean = false,
    @Deprecated("Use getRequiredAction()", ReplaceWith("getRequiredAction()"))
    @SerializedName("RequiredAction")
    @Expose
    var requiredAction: String = "UNKNOWN",
    @SerializedName("ResultDetails")
    @Expose
    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    var resultDetails: List<String>? = null,
    @SerializedName("PersonEntryId")
    @Expose
    var personEntryId: String? = null,
    @SerializedName("HighLevelResult")
    @Expose
    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    var highLevelResult: String? = null,
    var passiveLivenessError: PassiveLivenessError = PassiveLivenessError.UNKNOWN
) : Response() {

    /**
     * Typed view of currentResult. getCurrentResultEnum matches its own string literals, so these
     * value strings are not consulted when mapping.
     */
    enum class CurrentResultEnum(val value: String) {
        CASE_UPDATE_FAILED("CaseUpdateFailed"),
        ERROR_SAVING_DATA("ErrorSavingData"),
        FAILED("Failed"),
        PASS("Pass"),
        PROCESSING_ERROR("ProcessingError"),
        SPECIFIED_ENTRY_NOT_FOUND("SpecifiedEntryNotFound")
    }

    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    fun getCurrentResultEnum(): CurrentResultEnum {
        // "Refer", null and any unlisted string all give PROCESSING_ERROR, so that constant covers
        // every unrecognised result as well as its own.
        return when (currentResult) {
            "Pass" -> CurrentResultEnum.PASS
            "Refer" -> CurrentResultEnum.PROCESSING_ERROR
            "SpecifiedEntryNotFound" -> CurrentResultEnum.SPECIFIED_ENTRY_NOT_FOUND
            "ErrorSavingData" -> CurrentResultEnum.ERROR_SAVING_DATA
            "CaseUpdateFailed" -> CurrentResultEnum.CASE_UPDATE_FAILED
            "Failed" -> CurrentResultEnum.FAILED
            else -> CurrentResultEnum.PROCESSING_ERROR
        }
    }

    /**
     * Returns null both when entryData is absent and when the map has no ScanReference key.
     */
    fun getReferenceNumber(): String? {
        entryData?.let {
            return it["ScanReference"]
        }
        return null
    }

    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    fun getResultDetailsMap(): Map<String, String> {
        val map = HashMap<String, String>()
        resultDetails?.forEach {
            // Splits each detail on ":" and drops trailing empty pieces. For example, "Glare:Pass"
            // gives ["Glare","Pass"], "Glare:" shrinks to ["Glare"], and "a:b:c" gives three
            // pieces.
            val s = it.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Only entries with exactly one key and one value survive, so "Glare:" and "a:b:c" are
            // silently skipped.
            if (s.size == 2) {
                // If a key appears twice, the later entry overwrites the earlier one.
                map[s[0]] = s[1]
            }
        }
        return map
    }

    @Deprecated("Internal value", level = DeprecationLevel.WARNING)
    fun getHighLevelResultEnum(): HighLevelResultEnum? {
        return HighLevelResultEnum.getEnumByString(highLevelResult)
    }

    /**
     * Prints only five fields and leaves out entryData, entryDateTime, entryImages, resultDetails,
     * highLevelResult and passiveLivenessError. Two responses that are not equal can therefore
     * print identically.
     */
    override fun toString(): String {
        val strBuilder = StringBuilder()
        strBuilder.append("PersonEntryId: ").append(this.personEntryId).append("\n")
        strBuilder.append("CurrentResult: ").append(this.currentResult).append("\n")
        strBuilder.append("RequiredAction: ").append(this.requiredAction).append("\n")
        strBuilder.append("IsFinished: ").append(this.isFinished).append("\n")
        strBuilder.append("HasError: ").append(this.isHasError).append("\n")
        return strBuilder.toString()
    }

    /**
     * Another name for personEntryId; it reads the same field, so it is null whenever that field
     * is.
     */
    val journeyId: String?
        get() = personEntryId

    /**
     *  Based on the [requiredAction] field, a corresponding [Action] will be returned which can be used to determine the UI to display in order to progress through the Journey
     *  @see Action The possible return values from this method
     * */

    val requiredAction2: Action
        get() {
            // Parses requiredAction again on every read. The returned Action has retry and attempt
            // set from the string's suffix, so a changed requiredAction shows up on the next
            // access.
            return parseRequiredAction(requiredAction)
        }

    /**
     * @return returning new scan reason
     * */

    val tripleScanReason: HighLevelResultEnum?
        get() = if (requiredAction2 == Action.Liveness || requiredAction2 == Action.PassiveLiveness || requiredAction2 == Action.NfcScan) null else tripleScanResult


    /**
     * Reads four quality-check keys from entryData. A missing map or key passes null to
     * getEnumByString for that check instead of failing.
     */
    val imageQualityCheck: ImageQualityCheck
        get() = ImageQualityCheck(
            ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.GlareCheck")),
            ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.BlurCheck")),
            ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.LowResolutionCheck")),
            ImageQualityCheckStatus.getEnumByString(entryData?.get("QualityChecks.FullDocumentInViewCheck"))
        )

    /**
     * Only read through tripleScanReason, which returns null instead whenever the parsed action is
     * Liveness, PassiveLiveness or NfcScan. Otherwise it returns the enum for entryData's
     * TripleScanReason key.
     */
    private val tripleScanResult: HighLevelResultEnum?
        get() = HighLevelResultEnum.getEnumByString(entryData?.get("TripleScanReason"))

    /**
     * Compares all eleven constructor properties, including passiveLivenessError, which has no
     * JSON annotations.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponseUpload) return false

        if (currentResult != other.currentResult) return false
        if (entryData != other.entryData) return false
        if (entryDateTime != other.entryDateTime) return false
        if (entryImages != other.entryImages) return false
        if (isHasError != other.isHasError) return false
        if (isFinished != other.isFinished) return false
        if (requiredAction != other.requiredAction) return false
        if (resultDetails != other.resultDetails) return false
        if (personEntryId != other.personEntryId) return false
        if (highLevelResult != other.highLevelResult) return false
        if (passiveLivenessError != other.passiveLivenessError) return false

        return true
    }

    /**
     * Mixes the same eleven properties that equals compares, so equal objects hash alike. Each
     * step multiplies by 31, and null fields contribute 0.
     */
    override fun hashCode(): Int {
        var result = currentResult?.hashCode() ?: 0
        result = 31 * result + (entryData?.hashCode() ?: 0)
        result = 31 * result + (entryDateTime?.hashCode() ?: 0)
        result = 31 * result + (entryImages?.hashCode() ?: 0)
        result = 31 * result + (if (isHasError) 1 else 0)
        result = 31 * result + (if (isFinished) 1 else 0)
        result = 31 * result + requiredAction.hashCode()
        result = 31 * result + (resultDetails?.hashCode() ?: 0)
        result = 31 * result + (personEntryId?.hashCode() ?: 0)
        result = 31 * result + (highLevelResult?.hashCode() ?: 0)
        result = 31 * result + passiveLivenessError.hashCode()
        return result
    }
}
