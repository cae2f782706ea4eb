/*
 * Reads descriptor.json from the res folder of the first listed profile, using "default" as the
 * folder name when that profile's tag is null.
 */
package com.wellenix.mjcs.util

import com.wellenix.ides.profile.ProfileManager
import java.io.File

object ProfileUtil {

    fun getDescriptor(): String {
        val manager: ProfileManager = ProfileManager
        val profilesRoot = manager.getProfilesRoot()
        val profileName = manager.listProfiles()[0].tag ?: "default"
        val descriptorFile = File(File(profilesRoot, profileName), "res/descriptor.json")
        return descriptorFile.readText()
    }
}
