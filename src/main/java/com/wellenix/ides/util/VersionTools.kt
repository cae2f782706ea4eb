package com.wellenix.ides.util

import android.text.TextUtils
import java.util.Objects

/**
 * Profiles are compared as whole integers, so for example "10" is greater than "9".
 */
object VersionTools {
    /**
     * Compares two software version value to types of [Int] and tries to
     * detect which version is newer.
     *
     * @param currentProfile identifier of current profile
     * @param newProfile     identifier of new profile
     * @return result of comparison...
     *         -1 if current value is empty
     *         0 if equals
     *         -1 if current value is less than new value
     *         1  if current value is greater than new value
     */
    @Throws(IllegalArgumentException::class)
    fun versionCompare(
        currentProfile: String,
        newProfile: String
    ): Int {
        return when {
            // An empty current profile always counts as older, even if the new profile is also
            // empty.
            TextUtils.isEmpty(currentProfile) -> -1
            else -> Integer.compare(
                currentProfile.trim { it <= ' ' }.toInt(),
                Objects.requireNonNull(newProfile).trim { it <= ' ' }.toInt()
            )
        }
    }
}
