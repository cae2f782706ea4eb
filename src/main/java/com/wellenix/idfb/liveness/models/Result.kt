/*
 * Pairs result codes with display string resource ids.
 */
package com.wellenix.idfb.liveness.models

import com.wellenix.idfb.liveness.R

enum class Result(val value: Int, val localizedName: Int) {
    Failed(0, R.string.result_failed), Passed(1, R.string.result_passed),
    Interrupted(3, R.string.result_interrupted), Undefined(4, R.string.result_undefined);

    companion object {
        /**
         * Called as Result[code]; code 2 has no constant, so it, like any unknown code, yields
         * Undefined.
         */
        operator fun get(value: Int): Result {
            return Result.values().firstOrNull { it.value == value }
                    ?: Result.Undefined
        }
    }
}
