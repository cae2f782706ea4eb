/*
 * Gson model of a passive liveness reply whose fields may all be null; toResponseUpload folds the
 * error flag and error code into the nested workflow.
 */
package com.renvovo.idscan.bento.enterprice.data.liveness

import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class ResponsePassiveLiveness(
        @SerializedName("ErrorCode")
        @Expose
        val errorCode: String?,
        @SerializedName("HasError")
        @Expose
        val hasError: Boolean?,
        @SerializedName("NextAction")
        @Expose
        val nextAction: String?,
        @SerializedName("RetryNumber")
        @Expose
        val retryNumber: Int?,
        @SerializedName("Workflow")
        @Expose
        val workflow : ResponseUpload?
) {

    /**
     * Sets fields on the workflow instance itself and returns that instance; with no workflow, it
     * returns null and the flags are dropped.
     */
    fun toResponseUpload(): ResponseUpload? {

        val outWorkflow = workflow
        val outHasError = hasError
        if (outHasError != null && outWorkflow != null) outWorkflow.isHasError = outHasError
        val outErrorCode = errorCode
        // valueOf matches constant names, so FACE_TOO_SMALL maps to FACE_TOO_SMALL; a code outside
        // the enum throws IllegalArgumentException.
        if (outErrorCode != null && outWorkflow != null) outWorkflow.passiveLivenessError = PassiveLivenessError.valueOf(outErrorCode)

        return outWorkflow
    }
}
