package com.wellenix.ides.profile

import android.text.TextUtils
import com.wellenix.ides.util.VersionTools

internal object InstallDecision {

    /**
     * Decides how a new profile is installed over the installed one (null when none is).
     */
    @JvmStatic
    fun profileInstallDecision(installed: Profile?, new: Profile?): Decision = when {
        // Checked in this order: a missing profile first, then an empty RUID, then an empty
        // version.
        new == null -> Decision.NO_DESCRIPTOR
        TextUtils.isEmpty(new.ruid) -> Decision.NO_RUID
        TextUtils.isEmpty(new.version) -> Decision.NO_VERSION
        installed == null -> Decision.INSTALL
        else -> when (VersionTools.versionCompare(installed.version ?: "", new.version!!)) {
            -1 -> Decision.UPDATE
            // Same version means nothing to do. Any result other than -1 or 0 counts as older. A
            // null installed version compares as empty.
            0 -> Decision.NONE
            else -> Decision.OLDER
        }
    }
}
