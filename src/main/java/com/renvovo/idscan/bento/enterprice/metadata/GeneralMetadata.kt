/*
 * Collects general device and configuration entries for a journey's front-side step and returns
 * them as Metadata tagged with Action.General. Callers set step and the public configuration
 * fields before calling getMetadata, which reads them together with the device helpers and a
 * connectivity probe. Connectivity is only reported when the phone-state permission is held, and
 * falls back to NONE otherwise. Wi-Fi is reported directly, and mobile networks are resolved to a
 * generation.
 */
package com.renvovo.idscan.bento.enterprice.metadata

import android.Manifest
import android.annotation.TargetApi
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action

class GeneralMetadata(private val context: Context) : JourneyMetadata {
    override var step: Action = Action.FrontSide
    override var profileVersion: String = ""
    var profileDescriptorJson: String = ""
    var mjcsVersion: String = ""
    /**
     * The four check flags are strings that default to "0" and are sent unchanged under the
     * MJCS_METADATA_CONFIG_* names.
     */
    var blurEnabled: String = (0).toString()
    var glareEnabled: String = (0).toString()
    var lowResEnabled: String = (0).toString()
    var boundaryEnabled: String = (0).toString()

    override fun getMetadata(): List<Metadata> {
        // Entries are gathered in a HashSet, so equal Metadata collapse into one, and the returned
        // list does not keep the order in which they were added.
        val metadataList = HashSet<Metadata>()
        // general data is only added on the front side step
        if (step == Action.FrontSide) {
            metadataList.add(getGeneralMetaData("MJCS_METADATA_CHANNEL", "Mobile"))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_PLATFORM", "Android"))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_OS_VERSION", getOSVersion()))
            metadataList.add(
                getGeneralMetaData(
                    "MJCS_METADATA_DEVICE_MANUFACTURER",
                    getDeviceManufacturer()
                )
            )
            metadataList.add(getGeneralMetaData("MJCS_METADATA_APP_ID", context.packageName))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_DEVICE_MODEL", getDeviceModel()))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_MJCS_VERSION", mjcsVersion))
            metadataList.add(
                getGeneralMetaData(
                    "MJCS_METADATA_CONNECTIVITY",
                    getNetworkConnectivity().toString()
                )
            )
            metadataList.add(getGeneralMetaData("MJCS_METADATA_PROFILE_VERSION", profileVersion))

            // The descriptor is only sent when it is non-empty, and it is sent as a COMPLEX entry;
            // every other entry uses the SIMPLE default.
            if (profileDescriptorJson.isNotEmpty()) {
                metadataList.add(
                    getGeneralMetaData(
                        "MJCS_METADATA_PROFILE_DESCRIPTOR",
                        profileDescriptorJson,
                        Metadata.Type.COMPLEX
                    )
                )
            }
            metadataList.add(
                getGeneralMetaData(
                    "MJCS_METADATA_HAS_NFC_HARDWARE",
                    isNfcCapable(context).toString()
                )
            )
            metadataList.add(
                getGeneralMetaData(
                    "MJCS_METADATA_IMPLEMENTATION_TYPE",
                    MJCS_METADATA_IMPLEMENTATION_TYPE
                )
            )
            metadataList.add(getGeneralMetaData("MJCS_METADATA_CONFIG_BLUR_CHECK_ENABLED", blurEnabled))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_CONFIG_GLARE_CHECK_ENABLED", glareEnabled))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_CONFIG_LOW_RES_CHECK_ENABLED", lowResEnabled))
            metadataList.add(getGeneralMetaData("MJCS_METADATA_CONFIG_BOUNDARY_CHECK_ENABLED", boundaryEnabled))
        }
        // For any step other than FrontSide nothing is added, and an empty list is returned.
        return metadataList.toList()
    }

    /**
     * Sets the value reported under MJCS_METADATA_IMPLEMENTATION_TYPE; it takes effect on the next
     * front-side getMetadata call.
     */
    fun setImplementationType(type: String) {
        MJCS_METADATA_IMPLEMENTATION_TYPE = type
    }

    private fun getNetworkConnectivity(): NetworkType {
        if (!isPhonePermissionGranted()) {
            return NetworkType.NONE
        }
        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network, or one that is neither Wi-Fi nor mobile, yields NONE.
        val activeNetwork = connManager.activeNetworkInfo

        if (activeNetwork != null) {
            if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI
            } else if (activeNetwork.type == ConnectivityManager.TYPE_MOBILE) {
                return getNetworkGeneration(context)
            }
        }

        return NetworkType.NONE
    }

    /**
     * Every entry built here is tagged with step Action.General, whatever the current step field
     * holds.
     */
    private fun getGeneralMetaData(
        name: String,
        value: String,
        type: Metadata.Type = Metadata.Type.SIMPLE
    ): Metadata {
        return Metadata(
            name = name,
            value = value,
            step = Action.General,
            type = type
        )
    }

    @TargetApi(Build.VERSION_CODES.M)
    private fun isPhonePermissionGranted(): Boolean {
        // Below Android M, permissions are granted at install time, so the runtime check is
        // skipped and true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context.checkSelfPermission(
            Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
    }
}
