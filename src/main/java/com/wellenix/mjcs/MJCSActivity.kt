package com.wellenix.mjcs

import android.content.Context
import com.wellenix.mjcs.util.LocaleManager
import androidx.fragment.app.FragmentActivity

/**
 * Base class for all MJCS activities
 * Attach base context for proper change application language in app
 */
open class MJCSActivity : FragmentActivity() {

    /**
     * Override original method to attach locale if it was set in MJCS
     *
     * @param base Context for using with locale
     */
    override fun attachBaseContext(base: Context?) {
        // When base is null, it is passed through unchanged instead of being wrapped with a
        // locale.
        super.attachBaseContext(base?.let { LocaleManager.setLocale(it) } ?: base)
    }

}
