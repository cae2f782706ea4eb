package com.wellenix.idfb.liveness

import android.graphics.Bitmap
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Error

/**
 * What Liveness reports, on the main thread except onInitializationDone.
 */
interface Callback {
    /** The action the user is asked to perform next, as the user sees it. */
    fun onAction(action: Action)

    /**
     * Comes on the main thread, like every callback except onInitializationDone.
     */
    fun onError(error: Error)

    /** The outcome of one action of the test. */
    fun onAudit(actionResultState: ActionResultState)

    /** The outcome of the whole test. */
    fun onResult(result: AggregatedResult)

    /**
     * The only callback that may arrive off the main thread, so UI work here has to be posted to
     * it.
     */
    fun onInitializationDone()

    /** A face image taken during the test, for face matching. */
    fun onNewImage(image: Bitmap)

    /** The face as the last frame showed it, and the progress of the action tested. */
    fun onPoseChanged(
        faceSeen: Boolean,
        poseError: Boolean,
        xAngle: Float,
        yAngle: Float,
        poseCounter: Int,
        poseCounterLimit: Int,
        actionTested: Int,
        passed: Int
    )
}
