package com.wellenix.ides

/**
 * the state of the overall Document Authentication
 *
 * Skipped is set only when the entire Authentication check was skipped.
 */
enum class DocumentAuthenticationState {
    /**
     * Parcels store the ordinal, so keep the existing order and add new constants at the end.
     */
    Undetermined,
    Passed,
    Failed,
    Skipped
}
