package com.wellenix.ides.profile

/**
 * What to do with a profile when one is to be installed over another.
 */
enum class Decision {
    INSTALL,
    UPDATE,
    /**
     * OLDER means the new profile's version is below the installed one.
     */
    OLDER,
    NO_RUID,
    NO_VERSION,
    NO_DESCRIPTOR,
    NONE
}
