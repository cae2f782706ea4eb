/*
 * Turns the raw RequiredAction string into an Action, recording which attempt it is and whether it
 * is a retry.
 */
@file:JvmName("ResponseUploadKt")

package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted.REQUIRED_ACTION_FIRST_ATTEMPT
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted.REQUIRED_ACTION_SECOND_ATTEMPT
import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted.REQUIRED_ACTION_THIRD_ATTEMPT

const val BACKSIDE = "BACKSIDE"
const val ADDRESS_DOCUMENT = "ADDRESSDOCUMENT"
const val FRONTSIDE = "FRONTSIDE"
const val SELFIE = "SELFIE"
const val NONE = "NONE"
const val LIVENESS = "LIVENESS"
const val PASSIVE_LIVENESS = "PASSIVE_LIVENESS"
/**
 * parseRequiredAction never matches GENERAL or UNKNOWN, so such strings, like any other unlisted
 * name, become Action.Unknown.
 */
const val GENERAL = "GENERAL"
const val NFCSCAN = "NFC"
const val UNKNOWN = "UNKNOWN"
/**
 * Suffix markers that set the attempt number; they are checked on the end of the whole string.
 */
private const val SECOND_SCAN = "SECONDSCAN"
private const val THIRD_SCAN = "THIRDSCAN"

fun parseRequiredAction(requiredAction: String): Action {
    // A string with neither suffix counts as the first attempt.
    val attempted = when {
        requiredAction.endsWith(suffix = SECOND_SCAN) -> REQUIRED_ACTION_SECOND_ATTEMPT
        requiredAction.endsWith(suffix = THIRD_SCAN) -> REQUIRED_ACTION_THIRD_ATTEMPT
        else -> REQUIRED_ACTION_FIRST_ATTEMPT
    }
    // The text before the first ":" picks the action, or the whole string if there is no colon.
    // For example, "FRONTSIDE:SECONDSCAN" gives FrontSide on the second attempt with isRetry true.
    val action = when (requiredAction.substringBefore(delimiter = ":")) {
        BACKSIDE -> Action.BackSide
        ADDRESS_DOCUMENT -> Action.AddressDocument
        FRONTSIDE -> Action.FrontSide
        SELFIE -> Action.Selfie
        NONE -> Action.None
        LIVENESS -> Action.Liveness
        PASSIVE_LIVENESS -> Action.PassiveLiveness
        NFCSCAN -> Action.NfcScan
        else -> Action.Unknown
    }
    // Stores the retry flag, attempt number and unmodified input on the returned Action.
    action.apply {
        isRetry =
            attempted == REQUIRED_ACTION_SECOND_ATTEMPT || attempted == REQUIRED_ACTION_THIRD_ATTEMPT
        rawAction = requiredAction
        this.attempt = attempted
    }
    return action
}
