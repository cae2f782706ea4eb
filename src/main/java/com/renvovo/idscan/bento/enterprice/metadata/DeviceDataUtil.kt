/*
 * Reads device facts from Android's Build, NFC and telephony services for the metadata code, with
 * each function standing alone and sharing no state. NFC presence is encoded as the integer 1 or
 * 0, and the cellular network code is folded into the coarse NetworkType generations.
 */
package com.renvovo.idscan.bento.enterprice.metadata

import android.content.Context
import android.nfc.NfcAdapter
import android.os.Build
import android.telephony.TelephonyManager

/**
 * isNfcCapable returns these values, and callers send them as the strings "0" or "1".
 */
internal const val HAS_NO_NFC_CAPABILITY = 0
internal const val HAS_NFC_CAPABILITY = 1

internal fun getOSVersion(): String = Build.VERSION.RELEASE

internal fun getDeviceManufacturer(): String = Build.BRAND

internal fun getDeviceModel(): String = Build.MODEL

/**
 * A null default adapter means the device has no NFC hardware, so the result reflects whether the
 * hardware is present, not whether NFC is switched on.
 */
internal fun isNfcCapable(context: Context) = if (NfcAdapter.getDefaultAdapter(context) != null) {
    HAS_NFC_CAPABILITY
} else {
    HAS_NO_NFC_CAPABILITY
}

internal fun getNetworkGeneration(context: Context): NetworkType {
    val telephonyManager =
        context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return when (telephonyManager.networkType) {
        TelephonyManager.NETWORK_TYPE_NR -> NetworkType._5G
        TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN -> NetworkType._4G
        // UNKNOWN maps to NONE, and so does any code not listed here, through the else branch.
        TelephonyManager.NETWORK_TYPE_UNKNOWN -> NetworkType.NONE
        TelephonyManager.NETWORK_TYPE_1xRTT,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_EDGE,
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_GSM,
        TelephonyManager.NETWORK_TYPE_IDEN -> NetworkType._2G
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B,
        TelephonyManager.NETWORK_TYPE_EHRPD,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSPAP,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_TD_SCDMA,
        TelephonyManager.NETWORK_TYPE_UMTS -> NetworkType._3G
        else -> NetworkType.NONE
    }
}

fun getAppId(): String = "10.4.1"
