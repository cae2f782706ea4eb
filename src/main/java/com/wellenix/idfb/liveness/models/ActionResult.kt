/*
 * Maps each liveness action outcome to a fixed integer code, used when the result is written to a
 * Parcel, and to a string resource ID for display; the companion's get operator turns a code back
 * into an entry.
 */
package com.wellenix.idfb.liveness.models

import com.wellenix.idfb.liveness.R

enum class ActionResult private constructor(val value: Int, val localizedName: Int) {

    Failed(0, R.string.action_result_failed),
    Passed(1, R.string.action_result_passed),
    ActionTimedOut(2, R.string.result_action_timeout),
    Interrupted(3, R.string.action_result_interrupted),
    Undefined(4, R.string.action_result_undefined);

    companion object {
        operator fun get(value: Int): ActionResult {
            for (state in ActionResult.values()) {
                if (state.value == value) {
                    return state
                }
            }
            // Codes that match no entry, such as 7, return Undefined instead of throwing.
            return Undefined
        }
    }
}
