/*
 * Maps result strings to a fixed set of outcomes, falling back to UNKNOWN when nothing matches.
 */
package com.renvovo.idscan.bento.enterprice.utils

enum class HighLevelResultEnum(val value: String) {
    EXPIRED("Expired"),
    NOT_ACCEPTED("NotAccepted"),
    NOT_SUPPORTED("Notsupported"),
    PASSED("Passed"),
    REFER("Refer"),
    UNDEFINED("Undefined"),
    UNKNOWN("Unknown");

    companion object {
        @JvmStatic
        fun getEnumByString(result: String?) = when (result) {
            // Matching is exact and case-sensitive, so "passed" or null both yield UNKNOWN, as
            // does "Unknown" itself through the else branch.
            PASSED.value -> PASSED
            NOT_SUPPORTED.value -> NOT_SUPPORTED
            NOT_ACCEPTED.value -> NOT_ACCEPTED
            REFER.value -> REFER
            EXPIRED.value -> EXPIRED
            UNDEFINED.value -> UNDEFINED
            else -> UNKNOWN
        }
    }
}
