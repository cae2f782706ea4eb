package com.renvovo.idscan.bento.enterprice.journey

/**
 * Only three attempts are listed, so no value exists for a fourth attempt.
 */
enum class RequiredActionAttempted {
    REQUIRED_ACTION_FIRST_ATTEMPT, //Indicates that this is the first attempt at this action.
    REQUIRED_ACTION_SECOND_ATTEMPT, //Indicates that it is the second attempt at this action meaning the first attempt failed.
    REQUIRED_ACTION_THIRD_ATTEMPT //Indicates that it is the third attempt at this action meaning the first and second attempt failed.
}
