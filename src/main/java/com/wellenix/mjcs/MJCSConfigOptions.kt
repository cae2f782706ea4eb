package com.wellenix.mjcs

import android.content.Context
import android.content.res.AssetManager
import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.util.IOUtils
import java.io.IOException
import java.io.InputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * MJCS Configure options
 */
@Internal
class MJCSConfigOptions @Internal private constructor() {

    companion object {
        /**
         * The key for mjcsLogoShow property.
         */
        private const val MJCS_LOGO_SHOW = "mjcsApiLogoShow"

        /**
         * The default configuration config file name.
         */
        private const val DEFAULT_OPTIONS_FILE_NAME = "mjcsconfig.properties"

        private const val MJCS_MODE = "mjcsApiMode"

        private const val MJCS_OVERRIDE_DOCUMENT_SCANNER_CANCEL = "mjcsOverrideDocumentScannerCancel"

        /**
         * Defaults: logo shown, release mode on, scanner cancel not overridden.
         */
        private const val DEFAULT_LOGO_SHOW = true

        private const val DEFAULT_RELEASE_MODE = true

        private const val DEFAULT_CANCEL_OVERRIDE = false

        /**
         * Load default configuration options from config file.
         *
         * @return new instance of MJCS default configuration options
         */
        @Internal
        fun loadDefaultOptions(context: Context): MJCSConfigOptions {
            val options = MJCSConfigOptions()
            val assetManager: AssetManager = context.assets
            // A missing asset or malformed JSON leaves every option at its default; a type
            // mismatch on a key also throws JSONException, so options set before it keep their
            // parsed values and later ones stay default.
            try {
                // The stream opened here is passed to IOUtils.toString and not closed in this
                // method.
                val inputStream: InputStream = assetManager.open(DEFAULT_OPTIONS_FILE_NAME)
                val rawConfig: String = IOUtils.toString(inputStream)
                val jsonObject = JSONObject(rawConfig)
                // Each key is optional; an absent key keeps the default rather than being treated
                // as false.
                if (jsonObject.has(MJCS_LOGO_SHOW)) {
                    options.mjcsLogoShow = jsonObject.getBoolean(MJCS_LOGO_SHOW)
                }
                if (jsonObject.has(MJCS_MODE)) {
                    // The key is mjcsApiMode, yet it sets mjcsReleaseMode, so true means release
                    // mode.
                    options.mjcsReleaseMode = jsonObject.getBoolean(MJCS_MODE)
                }
                if (jsonObject.has(MJCS_OVERRIDE_DOCUMENT_SCANNER_CANCEL)) {
                    options.isOverrideDocumentScannerCancelEnabled =
                        jsonObject.getBoolean(MJCS_OVERRIDE_DOCUMENT_SCANNER_CANCEL)
                }
            } catch (ignored: IOException) {
            } catch (ignored: JSONException) {
                //No properties were provided
            }
            return options
        }
    }

    /**
     * Get the mjcsLogoShow property that indicates if the MJCS logo should be displayed in the MJCS toolbar.
     *
     * @return the mjcsLogoShow property
     */
    @Internal
    var mjcsLogoShow: Boolean = DEFAULT_LOGO_SHOW

    /**
     * Get the mjcsReleaseMode property that indicates if the MJCS mode is release or not.
     *
     * @return the mjcsReleaseMode property
     */
    @Internal
    var mjcsReleaseMode: Boolean = DEFAULT_RELEASE_MODE

    @Internal
    var isOverrideDocumentScannerCancelEnabled = DEFAULT_CANCEL_OVERRIDE
}
