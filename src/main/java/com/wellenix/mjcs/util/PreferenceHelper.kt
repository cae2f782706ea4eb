package com.wellenix.mjcs.util

import android.content.Context
import android.content.SharedPreferences

object PreferenceHelper {

    /**
     *
     * Retrieve the default SharedPreference instance
     */
    fun defaultPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("mjcs_preferences", Context.MODE_PRIVATE)

    /**
     *
     * Sets a value to Preferences storage in a typical way
     */
    operator fun SharedPreferences.set(key: String, value: Any?) {
        // A null value matches String? and is written through putString.
        when (value) {
            is String? -> edit { it.putString(key, value) }
            is Int -> edit { it.putInt(key, value) }
            is Boolean -> edit { it.putBoolean(key, value) }
            is Float -> edit { it.putFloat(key, value) }
            is Long -> edit { it.putLong(key, value) }
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }

    /**
     * Retrieve the value by key from SharedPreferences.
     *
     * @param T the type of value
     * @param key The key to retrieve
     * @param defaultValue The default value assigned to the key. If there's no default value, don't assign a default
     * @return An instance of type template
     */
    inline operator fun <reified T : Any> SharedPreferences.get(
        key: String,
        defaultValue: Any? = null
    ): T? {
        // Missing keys return the default when it has the right type. Otherwise they return null
        // for String, -1 for Int, Float and Long, and false for Boolean.
        return when (T::class) {
            String::class -> getString(key, defaultValue as? String) as T?
            Int::class -> getInt(key, (defaultValue as? Int) ?: -1) as T?
            Boolean::class -> getBoolean(key, (defaultValue as? Boolean) ?: false) as T?
            Float::class -> getFloat(key, (defaultValue as? Float) ?: -1F) as T?
            Long::class -> getLong(key, (defaultValue as? Long) ?: -1L) as T?
            else -> throw UnsupportedOperationException("Not yet implemented")
        }
    }


    /**
     *
     * Make any changes on SharedPreferences, apply it with no need of closing
     */
    private inline fun SharedPreferences.edit(operation: (SharedPreferences.Editor) -> Unit) {
        val editor = this.edit()
        operation(editor)
        // apply() writes asynchronously, so a value read right after a write comes from memory and
        // may not be on disk yet.
        editor.apply()
    }
}
