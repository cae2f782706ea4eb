/*
 * Wraps a Context so its resources use a chosen language, by default the one saved in preferences,
 * or "en" when none is saved. Nothing changes unless the enable flag is stored as true.
 */
package com.wellenix.mjcs.util

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import java.util.Locale

object LocaleManager {

    const val DEFAULT_LANGUAGE = "en"

    const val PREF_KEY_LANGUAGE_SELECTION = "language_selection"
    const val PREF_KEY_ENABLE_LANGUAGE_SELECTION = "language_enable_selection"

    /**
     * JvmOverloads lets Java callers omit language, which is then read from preferences before
     * wrapping.
     */
    @JvmOverloads
    fun setLocale(context: Context, language: String = getLanguage(context)): ContextWrapper {
        return getContextWrapper(context, language)
    }

    private fun getLanguage(context: Context): String {
        val prefs = PreferenceHelper.defaultPrefs(context)
        return prefs.getString(PREF_KEY_LANGUAGE_SELECTION, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
    }

    private fun getContextWrapper(context: Context, language: String): ContextWrapper {
        var updatedContext = context
        val resources = updatedContext.resources
        val configuration = resources.configuration
        val locale = Locale(language)

        val prefs = PreferenceHelper.defaultPrefs(context)

        // The flag defaults to false, so language selection stays off until something stores true.
        if (!prefs.getBoolean(PREF_KEY_ENABLE_LANGUAGE_SELECTION, false)) return ContextWrapper(updatedContext)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            configuration.setLocale(locale)
            updatedContext = updatedContext.createConfigurationContext(configuration)
        } else {
            configuration.setLocale(locale)
            // Older releases also update the existing Resources in place, so the caller's context
            // changes as well.
            resources.updateConfiguration(configuration, resources.displayMetrics)
            updatedContext = updatedContext.createConfigurationContext(configuration)
        }
        return ContextWrapper(updatedContext)
    }
}
