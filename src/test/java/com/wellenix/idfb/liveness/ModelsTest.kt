/*
 * Checks the lookups on the liveness models. Action.getFlipped swaps TiltLeft and TiltRight,
 * returns TiltUp and TiltStraight unchanged, and gives NoAction for the unknown value 42. Numeric
 * codes map to Result, ActionResult and FailureReason, with unknown codes giving Undefined or
 * NONE.
 */
package com.wellenix.idfb.liveness

import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.FailureReason
import com.wellenix.idfb.liveness.models.Result
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {

    @Test
    fun frontCameraFlipsLeftAndRightOnly() {
        assertEquals(Action.TiltRight, Action.getFlipped(Action.TiltLeft.value))
        assertEquals(Action.TiltLeft, Action.getFlipped(Action.TiltRight.value))
        assertEquals(Action.TiltUp, Action.getFlipped(Action.TiltUp.value))
        assertEquals(Action.TiltStraight, Action.getFlipped(Action.TiltStraight.value))
        assertEquals(Action.NoAction, Action.getFlipped(42))
    }

    @Test
    fun engineCodesMapToResultsAndReasons() {
        assertEquals(Result.Passed, Result[1])
        assertEquals(Result.Interrupted, Result[3])
        // Code 2 has no named Result, so it falls back to Undefined.
        assertEquals(Result.Undefined, Result[2])
        assertEquals(ActionResult.ActionTimedOut, ActionResult[2])
        assertEquals(ActionResult.Undefined, ActionResult[-1])
        assertEquals(FailureReason.JUMPS_DETECTED, FailureReason.get(3))
        assertEquals(FailureReason.NONE, FailureReason.get(9))
    }
}
