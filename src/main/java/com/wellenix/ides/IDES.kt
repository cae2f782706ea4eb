package com.wellenix.ides

import android.content.Context
import android.os.Environment
import com.wellenix.ides.data.StringPair
import com.wellenix.ides.profile.Profile
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.ides.util.ObjectUtil
import com.wellenix.ides.util.ResourceTools
import com.wellenix.ides.util.StorageUtil
import com.wellenix.ides.util.StringPairTools
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val KEY_STATIC_RESOURCE_PATH = "KEY_STATIC_RESOURCE_ROOT_PATH_INTERNAL"

const val EXTERNAL_RESOURCE_PATH = "/res_static"

/**
 * Methods for the IDES library initialisation.
 */
object IDES {

    /**
     * The native library has to be loaded before any external function of this object is called,
     * so it loads on first access.
     */
    init {
        System.loadLibrary("wrapper-lib")
    }

    /**
     * Initializes the library with the default profile settings.<br>
     * <b>! Should be initaialised on a background thread</b>
     *
     * @param context Used to access app resources
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(context: Context) {
        val defaultProfileSettings = Profile().getSettings()
        val profilePath = ProfileManager.getTagDirectory("default")
        init(context, defaultProfileSettings, profilePath)
    }

    fun initAsync(context: Context, listener: IdesInitialisationListener? = null): Job {
       // The caller owns the returned Job and can cancel it; the listener is only called after
       // init finishes on the Main dispatcher, never when init throws.
       return CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.Default){
                init(context)
            }
            listener?.onInitialisationDone()
        }
    }

    /**
     * Initializes the library with specific custom profile.<br>
     * <b>! Should be initaialised on a background thread</b><br>
     * Falls back to the "default" profile directory when the profile has no path.
     *
     * @param context Used to access app resources
     * @param profile The custom profile
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(context: Context, profile: Profile) {
        // A profile without its own path uses the default profile directory together with this
        // profile's own settings.
        val profilePath = profile.getPath() ?: ProfileManager.getTagDirectory("default")
        init(context, profile.getSettings(), profilePath)
    }

    fun initAsync(context: Context,profile:Profile, listener: IdesInitialisationListener? =null):Job {
       return CoroutineScope(Dispatchers.Main).launch {
          withContext(Dispatchers.Default){
               init(context,profile)
            }
          listener?.onInitialisationDone()
       }
    }

    /**
     * Initializes the library with the installed profile identified by the given tag.<br>
     * <b>! Should be initaialised on a background thread</b>
     *
     * @param context    Used to access app resources
     * @param profileTag i.e. "default" etc, a tag that defines which profile to use
     */
    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    fun init(context: Context, profileTag: String) {
        // Only the directory depends on the tag; the settings always come from a new default
        // Profile.
        val defaultProfileSettings = Profile().getSettings()
        val profilePath = ProfileManager.getTagDirectory(profileTag)
        init(context, defaultProfileSettings, profilePath)
    }

    fun initAsync(context: Context, profileTag: String, listener:IdesInitialisationListener? = null): Job {
       return CoroutineScope(Dispatchers.Main).launch {
          withContext(Dispatchers.Default){
               init(context, profileTag)
            }
          listener?.onInitialisationDone()
       }
    }

    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    internal fun init(context: Context, extraSettings: HashMap<String, String>, profilePath: File) {
        // Clears any native state left by an earlier init, so calling init again replaces the
        // previous setup instead of stacking on it.
        Dispose()
        ProfileManager.installDefault()
        // The "default" profile is exempt from this check, since installDefault above is expected
        // to provide it; any other missing profile directory fails here.
        if (!profilePath.exists() && profilePath.name != "default") {
            throw FileNotFoundException("50061: Profile is not installed")
        }
        val settings = HashMap<String, String>()
        // Set resource root path
        settings["KEY_RESOURCE_ROOT_PATH"] = profilePath.path + "/res/"
        val irideonStoragePath = ProfileManager.getStoragePath()
        // Throws a NullPointerException when no storage path is available, so init fails before
        // any native setup.
        settings["KEY_STORAGE_ROOT_PATH"] = irideonStoragePath!!

        if (!StorageUtil.isStorageInWritableState()) {
            throw IOException("Storage is: " + Environment.getExternalStorageState())
        }
        // The static resources are installed before the storage check result is used, so init
        // stops early on unwritable storage without touching them.
        settings[KEY_STATIC_RESOURCE_PATH] = ResourceTools.installDefaultResource(context)
        ObjectUtil.nonNull(extraSettings)
        // Extra settings override the paths set above
        settings.putAll(extraSettings)
        // The settings map is flattened into StringPair entries so the native side receives plain
        // key and value pairs.
        nativeInit(StringPairTools.getMapEntries(settings))
    }

    private external fun nativeInit(settings: Array<StringPair>)

    /**
     * Disposes the native library state set up by init
     */
    @JvmStatic
    fun Dispose() {
        nativeDispose()
    }

    private external fun nativeDispose()

    /**
     * Allows the library version to be queried at runtime
     */
    @JvmStatic
    fun VERSION(): String {
        return nativeVersion()
    }

    private external fun nativeVersion(): String

    interface IdesInitialisationListener {
        fun onInitialisationDone()
    }
}
