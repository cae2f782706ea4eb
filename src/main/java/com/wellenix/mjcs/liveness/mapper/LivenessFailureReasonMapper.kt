package com.wellenix.mjcs.liveness.mapper

import com.renvovo.idscan.bento.enterprice.RequestLiveness
import com.wellenix.idfb.liveness.models.FailureReason

/**
 * Maps the liveness engine's failure reasons onto the request model's reasons, one to one.
 */
internal object LivenessFailureReasonMapper {
    fun map(failureReason: FailureReason): RequestLiveness.LivenessFailureReason {
        // This when is exhaustive with no else, so a new FailureReason value will fail to compile
        // here until it is mapped.
        return when(failureReason){
            FailureReason.NONE -> RequestLiveness.LivenessFailureReason.NONE
            // TIMEOUT_ACTIONS is the only entry whose name changes, to ACTION_TIMEOUT.
            FailureReason.TIMEOUT_ACTIONS -> RequestLiveness.LivenessFailureReason.ACTION_TIMEOUT
            FailureReason.BAD_ACTIONS -> RequestLiveness.LivenessFailureReason.BAD_ACTIONS
            FailureReason.JUMPS_DETECTED -> RequestLiveness.LivenessFailureReason.JUMPS_DETECTED
            FailureReason.FAILED_EXPRESSIONS -> RequestLiveness.LivenessFailureReason.FAILED_EXPRESSIONS
        }
    }
}
