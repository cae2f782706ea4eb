/*
 * Names failure reasons, each with an integer code for lookup.
 */
package com.wellenix.idfb.liveness.models

enum class FailureReason(val value: Int) {
    NONE(0), TIMEOUT_ACTIONS(1), BAD_ACTIONS(2), JUMPS_DETECTED(3), FAILED_EXPRESSIONS(4);

    companion object {
        /**
         * Unknown codes, such as 7 or -1, fall back to NONE rather than throwing.
         */
        fun get(value: Int): FailureReason {
            return when (value) {
                0 -> NONE
                1 -> TIMEOUT_ACTIONS
                2 -> BAD_ACTIONS
                3 -> JUMPS_DETECTED
                4 -> FAILED_EXPRESSIONS
                else -> NONE
            }
        }
    }
}
