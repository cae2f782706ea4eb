/*
 * Stores and reads the installed liveness model version in a private shared preferences file.
 * initSharedPref must be called before either accessor, because reading the lateinit field before
 * it is set throws.
 */
package com.wellenix.idfb.liveness.tools

import android.content.Context
import android.content.SharedPreferences

object PreferenceManager {
    private const val LIVENESS = "liveness-prefs"
    private const val LIVENESS_MODEL_VERSION = "liveness_model_version"
    const val NONE = "none"

    private lateinit var sharedPreferences: SharedPreferences

    fun initSharedPref(context: Context) {
        sharedPreferences = context.getSharedPreferences(LIVENESS, Context.MODE_PRIVATE)
    }

    fun getLivenessInstalledModelVersion(): String {
        // Returns NONE when no version has been stored yet.
        return sharedPreferences.getString(LIVENESS_MODEL_VERSION, NONE) ?: NONE
    }

    fun putLivenessInstalledModelVersion(version: String) {
        val editor = sharedPreferences.edit()
        editor.putString(LIVENESS_MODEL_VERSION, version)
        editor.apply()
    }

}
