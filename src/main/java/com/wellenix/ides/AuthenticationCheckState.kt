package com.wellenix.ides

/**
 * the state of the authentication check
 *
 * Skipped is set only when the entire Authentication Check was skipped.
 */
enum class AuthenticationCheckState {
    /**
     * The ordinal of each constant is written into parcels, so new constants belong at the end.
     */
    Undetermined,
    Passed,
    Failed,
    Skipped
}
