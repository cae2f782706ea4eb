/*
 * Lets a journey choose a fragment to show before an action or while an upload runs; every method
 * has a default, and a null result means no custom fragment.
 */
package com.wellenix.mjcs.customerJourney

import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted
import java.io.Serializable

interface CustomerJourneyNavigator : Serializable {

    @Deprecated(
        message = "Use actionBefore(action: Action,responseUpload: Responseupload) instead",
        replaceWith = ReplaceWith("actionBefore(action: Action, responseUpload: ResponseUpload)")
    )
    fun actionBefore(action: Action): CustomerJourneyFragment? {
        return null
    }

    /**
     * Returns a TripleScanFragment only for a front or back side action on its second or third
     * attempt whose upload has an image quality check; a first attempt, or no upload, gives null.
     */
    fun actionBefore(action: Action, responseUpload: ResponseUpload?): CustomerJourneyFragment? {
        return if (isActionTripleScan(action) && responseUpload?.imageQualityCheck != null) {
            TripleScanFragment(
                tripleScanResult = responseUpload.imageQualityCheck!!,
                attempted = action.attempt,
                highLevelResult = responseUpload.tripleScanReason,
            )
        } else {
            null
        }
    }

    private fun isActionTripleScan(action: Action): Boolean {
        return (action == Action.FrontSide || action == Action.BackSide) &&
            (RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT == action.attempt ||
                RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT == action.attempt)
    }

    /**
     * Only Liveness and PassiveLiveness actions get a LivenessLoadingFragment; all others return
     * null.
     */
    fun onUploadStarted(action: Action): CustomerJourneyLoadingFragment? {
        return if (action == Action.PassiveLiveness || action == Action.Liveness) {
            LivenessLoadingFragment()
        } else {
            null
        }
    }

    @Deprecated(
        message = "Use onUploadStarted(action: Action) instead",
        replaceWith = ReplaceWith("onUploadStarted(action: Action)")
    )
    /**
     * Older overload that covers only Liveness, with no passive liveness case.
     */
    fun onUploadStarted(action: RequiredAction.Action): CustomerJourneyLoadingFragment? {
        return if (action == RequiredAction.Action.Liveness) {
            LivenessLoadingFragment()
        } else {
            null
        }
    }
}
