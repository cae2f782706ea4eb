package com.wellenix.mjcs

import android.content.Context
import android.os.AsyncTask
import com.wellenix.bento.annotation.Beta
import com.wellenix.bento.annotation.Internal
import com.wellenix.bento.logger.Logger
import com.wellenix.bento.logger.Loggers
import com.wellenix.ides.IDES
import com.wellenix.ides.profile.Profile
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.util.PreferenceHelper
import java.io.File
import java.io.IOException

/**
 * Main MJCS singleton object.
 * Provides methods for initialization
 */
object MJCS {

    /**
     * Maximum allowed length for document photo edge in pixels
     */
    const val MAXIMUM_DOCUMENT_EDGE_LENGTH = 2000

    private val TAG = this::class.java.simpleName

    private const val MJCS_TAG = "MJCS_SDK"

    @get:Internal
    lateinit var configuration: MJCSConfigOptions
    /**
     * @return root directory for MJCS artifacts
     */
    @get:Internal
    var rootDirectory: File? = null
    /**
     * @return root directory for the MJCS service logs
     */
    @get:Internal
    var serviceLogsDir: File? = null

    private var logger: Logger? = null

    /**
     * Init MJCS lib
     * load files, create file system and setup ES profile
     * @param applicationContext The application context
     * @param configuration configuration options
     */
    @JvmStatic
    @Internal
    @Throws(RuntimeException::class, IOException::class)
    fun init(applicationContext: Context, configuration: MJCSConfigOptions) {
        initInternal(applicationContext, configuration, null)
    }

    /**
     * Init MJCS lib
     * load files, create file system and setup ES profile
     *
     * @param applicationContext The application context.
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(applicationContext: Context) {
        initInternal(applicationContext, null, null)
    }

    /**
     * Init MJCS lib
     * load files, create file system and setup ES profile
     *
     * @param applicationContext The application context
     * @param initCallback callback that is triggered when the initialization of MJCS is completed and the result of this operation
     */
    @JvmStatic
    @Beta
    @Throws(RuntimeException::class, IOException::class)
    fun init(applicationContext: Context, initCallback: InitCallback) {
        initInternal(applicationContext, null, initCallback)
    }

    /**
     * Common internal method for init MJCS
     * load files, create file system and setup ES profile
     *
     * @param applicationContext The application context
     * @param options configuration options
     * @param initCallback callback that is triggered when the initialization of MJCS is completed and the result of this operation
     */
    private fun initInternal(applicationContext: Context, options: MJCSConfigOptions?, initCallback: InitCallback?) {
        // A missing logger library leaves logger null; log() then swallows the resulting
        // NullPointerException.
        try {
            logger = Loggers.loggers(Loggers.logcat(MJCS_TAG))
        } catch (e: NoClassDefFoundError) {
            // Logger library is optional and may be absent at runtime
        }

        configuration = options ?: MJCSConfigOptions.loadDefaultOptions(applicationContext)

        // Release mode keeps files in internal storage; otherwise external app storage is used,
        // falling back to a private "files" directory when it is unavailable.
        rootDirectory =  if (configuration.mjcsReleaseMode) {
            createDirectory(applicationContext.filesDir, MJCS_TAG)
        } else {
            (applicationContext.getExternalFilesDir(null)
                ?: applicationContext.getDir("files", Context.MODE_PRIVATE)).let { createDirectory(
                    it,
                    MJCS_TAG
                ) }
        }

        // The logs directory is nested as MJCS_SDK/MJCS_SDK under the root, because the same tag
        // is reused for both levels.
        serviceLogsDir = rootDirectory?.let { createDirectory(it, MJCS_TAG) }

        ProfileManager.init(applicationContext)

        // With a callback, IDES loads on a background task; without one, it loads synchronously on
        // the calling thread and its exceptions reach the caller.
        if (initCallback != null) {
            InitLoad(initCallback).execute(applicationContext)
        } else {
            IDES.init(applicationContext)
        }
    }

    /**
     * Change [Profile] for Matching and OCR activities
     *
     * @param profile new profile for using in matching and OCR activities
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun swapProfile(context: Context, profile: Profile) {
        IDES.init(context, profile)
    }

    /**
     * Change [Profile] for Matching and OCR activities
     *
     * @param tag new profile tag for using in matching and OCR activities
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun swapProfile(context: Context, tag: String) {
        IDES.init(context, tag)
    }

    /**
     * Release MJCS lib from memory.
     */
    @JvmStatic
    fun unload() {
        IDES.Dispose()
    }

    /**
     * Set default language for MJCS
     *
     * @param context Context
     * @param language language that will be applied in the SDK
     */
    @JvmStatic
    fun setLanguage(context: Context, language: String) {
        val preferences = PreferenceHelper.defaultPrefs(context)
        // commit writes synchronously so the language is stored before the next activity reads it.
        preferences.edit().putString("language_selection", language).commit()
    }

    /**
     * Set whether language selection is enabled
     *
     * @param context Context
     * @param enabled language selection is enabled in the SDK
     */
    @JvmStatic
    fun setLanguageSelectionEnabled(context: Context, enabled: Boolean) {
        val preferences = PreferenceHelper.defaultPrefs(context)
        preferences.edit().putBoolean("language_enable_selection", enabled).commit()
    }

    @JvmStatic
    private fun createDirectory(root: File, name: String): File {
        val logRoot = File(root, name)
        // Checking exists first avoids failing when the directory is already there, since mkdirs
        // returns false in that case.
        if (!logRoot.exists() && !logRoot.mkdirs()) {
            throw RuntimeException("Failed to create '$name' directory on application file system")
        }
        return logRoot
    }

    @JvmStatic
    private fun log(message: String) {
        try {
            // The non-null assertion is deliberate: a null logger throws NullPointerException,
            // which is caught so logging quietly does nothing.
            logger!!.log(message)
        } catch (e: NoClassDefFoundError) {
            // logging is optional
        } catch (e: NullPointerException) {
            // logging is optional
        }
    }

    @Beta
    @JvmStatic
    fun logI(className: String, message: String?) {
        log("I/ $TAG / $className : $message")
    }

    @Beta
    @JvmStatic
    fun logD(className: String, message: String?) {
        log("D/ $TAG / $className : $message")
    }

    @Beta
    @JvmStatic
    fun logW(className: String, message: String?) {
        log("W/ $TAG / $className : $message")
    }

    @Beta
    @JvmStatic
    fun logE(className: String, message: String?) {
        log("E/ $TAG / $className : $message")
    }

    @Beta
    interface InitCallback {

        @Beta
        fun onError(code: Int, message: String)

        @Beta
        fun onLoaded()

    }

    @Beta
    @Internal
    private class InitLoad(private val mInitCallback: InitCallback?) :
        AsyncTask<Context, Void, Boolean>() {
        override fun doInBackground(vararg contexts: Context): Boolean {
            try {
                IDES.init(contexts[0])
            } catch (e: IOException) {
                // Errors are reported from the background thread, not the main thread, and both
                // exception types share code 50001.
                mInitCallback?.onError(50001, e.localizedMessage ?: e.toString())
                return false
            } catch (e: RuntimeException) {
                mInitCallback?.onError(50001, e.localizedMessage ?: e.toString())
                return false
            }
            return true
        }

        override fun onPostExecute(state: Boolean?) {
            super.onPostExecute(state)
            if (mInitCallback != null) {
                // onLoaded fires only on success; failure was already reported from
                // doInBackground, so nothing more is sent here.
                if (state!!) {
                    mInitCallback.onLoaded()
                }
            }
        }
    }
}
