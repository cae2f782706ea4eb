/*
 * Manages named profiles stored as folders under an "ides-profiles" directory, where each folder
 * holds a res/descriptor.json that Gson reads into a Profile. The root path, asset manager and
 * storage path are shared state that init or the setters fill and release clears. While they are
 * null, the public getters throw a NullPointerException carrying the 40003 message. Installing
 * reads the descriptor of the installed tag and of the new source, which is a zip archive or the
 * bundled "default" assets, and asks profileInstallDecision to compare them. It then replaces the
 * tag folder, leaves it alone or throws an IllegalArgumentException with a numbered code.
 */
package com.wellenix.ides.profile

import android.content.Context
import android.content.res.AssetManager
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import com.wellenix.ides.anotation.Internal
import com.wellenix.ides.profile.Decision.*
import com.wellenix.ides.profile.InstallDecision.profileInstallDecision
import com.wellenix.ides.util.FileManager
import com.wellenix.ides.util.Zip
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Objects

object ProfileManager {
    /**
     * The same descriptor name is used by installed folders, archive entries and bundled assets,
     * always under a res/ subfolder.
     */
    private const val DESCRIPTOR_FILE = "descriptor.json"
    private const val DESCRIPTOR_FILE_ASSET = "res/$DESCRIPTOR_FILE"
    private const val PROFILE_FOLDER = "ides-profiles"
    /**
     * This tag is reserved: install refuses it in any letter case, and installDefault fills its
     * folder.
     */
    const val DEFAULT_PROFILE_TAG = "default"

    private var rootPath: File? = null
    private var assetManager: AssetManager? = null
    private var storagePath: String? = null

    private const val EXCEPTION_MESSAGE_40003 =
        "40003: Profile Manager was not initialized, call init on ProfileManager.init(Context) or DocumentProcessingService.Init(context) in MJCS case MJCS.Init() will initialize Profile manager."

    @JvmStatic
    fun setRootPath(rootPath: File?) {
        ProfileManager.rootPath = rootPath
    }

    /**
     * Objects.requireNonNull turns an unset value into a NullPointerException with the 40003
     * message instead of returning null; the other two getters do the same.
     */
    @JvmStatic
    fun getRootPath(): File = Objects.requireNonNull<File>(rootPath, EXCEPTION_MESSAGE_40003)

    @JvmStatic
    fun setAssetManager(assetManager: AssetManager?) {
        ProfileManager.assetManager = assetManager
    }

    @JvmStatic
    fun getAssetManager(): AssetManager = Objects.requireNonNull<AssetManager>(assetManager, EXCEPTION_MESSAGE_40003)

    @JvmStatic
    fun setStoragePath(storagePath: String?) {
        ProfileManager.storagePath = storagePath
    }

    @Internal
    @JvmStatic
    fun getStoragePath(): String = Objects.requireNonNull<String>(storagePath, EXCEPTION_MESSAGE_40003)

    @JvmStatic
    fun getProfilesRoot(): File = File(getRootPath(), PROFILE_FOLDER)

    /**
     * Reads the asset "default/res/descriptor.json". Any read, parse or null failure, including an
     * unset asset manager, gives null, so installDefault passes a missing descriptor to the
     * decision.
     */
    private fun getAssetDescriptor(): Profile? {
        var profile: Profile?
        try {
            val stream: InputStream? = assetManager?.open("default/$DESCRIPTOR_FILE_ASSET")
            val streamReader = InputStreamReader(stream)
            profile = Gson().fromJson(JsonReader(streamReader), Profile::class.java)
        } catch (e: IOException) {
            profile = null
        } catch (e: JsonParseException) {
            profile = null
        } catch (e: NullPointerException) {
            profile = null
        }
        return profile
    }

    @JvmStatic
    @Throws(IOException::class)
    fun init(context: Context) {
        rootPath = FileManager.getRootDir(context)
        assetManager = context.assets
        storagePath = FileManager.getStorageRoot(context).path
    }

    @JvmStatic
    internal fun getTagDirectory(tag: String?): File = File(getProfilesRoot(), tag)

    @JvmStatic
    internal fun getTagDescriptorFile(tag: String): File =
        File(getTagDirectory(tag), "res/$DESCRIPTOR_FILE")

    /**
     * An existing tag folder counts as success without unzipping, which is why overrideProfile
     * removes it first. Any unzip failure returns false rather than throwing.
     */
    private fun installZip(archive: File, tag: String): Boolean {
        if (getTagDirectory(tag).exists()) {
            return true
        }
        return try {
            Zip.unzip(archive, getTagDirectory(tag))
            true
        } catch (e: Exception) {
            false
        }
    }

    @JvmStatic
    @Throws(NullPointerException::class, IllegalArgumentException::class)
    fun install(archive: File, tag: String): Boolean {
        if (tag.equals(DEFAULT_PROFILE_TAG, ignoreCase = true))
            throw IllegalArgumentException("50050: Illegal tag name: $DEFAULT_PROFILE_TAG")
        if (TextUtils.isEmpty(tag))
            throw IllegalArgumentException("50051: Illegal tag name, empty")

        val installedProfile = getProfile(tag)
        val newProfile = getVersionFromZip(archive)
        return when (profileInstallDecision(installedProfile, newProfile)) {
            INSTALL -> overrideProfile(archive, tag)
            UPDATE -> overrideProfile(archive, tag)
            OLDER -> throw IllegalArgumentException("50053: Illegal New profile version is lower that current profile")
            NO_RUID -> throw IllegalArgumentException("50052: Illegal RUID in Profile, RUID is empty or non existent")
            NO_VERSION -> throw IllegalArgumentException("50054: Illegal Version in Profile, Version is empty or non existent")
            NO_DESCRIPTOR -> throw IllegalArgumentException("50055: Illegal Profile archive was empty, incorrect or corrupted")
            NONE -> true
        }
    }

    /**
     * Deletes the tag folder first so that the existence check in installZip does not skip the
     * extraction.
     */
    private fun overrideProfile(archive: File, tag: String): Boolean {
        remove(tag)
        return installZip(archive, tag)
    }

    @JvmStatic
    @Throws(NullPointerException::class, IllegalArgumentException::class)
    fun forceInstall(archive: File, tag: String): Boolean = overrideProfile(archive, tag)

    @JvmStatic
    fun remove(tag: String?): Boolean = FileManager.deleteProfile(getTagDirectory(tag).path)

    @JvmStatic
    fun remove(profile: Profile): Boolean = remove(profile.tag)

    @JvmStatic
    fun getProfile(tag: String): Profile? {
        return try {
            val fileInputStream: InputStream = FileInputStream(getTagDescriptorFile(tag))
            val streamReader = InputStreamReader(fileInputStream)
            val profile: Profile = Gson().fromJson(JsonReader(streamReader), Profile::class.java)
            profile.tag = tag
            profile.path = getTagDirectory(tag)
            profile
        } catch (e: FileNotFoundException) {
            null
        } catch (e: JsonParseException) {
            null
        }
    }

    @Internal
    private fun getVersionFromZip(file: File): Profile? {
        return try {
            val inputStream: InputStream? = Zip.getZipEntryInputStream(file, DESCRIPTOR_FILE_ASSET)
            if (inputStream == null)
                return null
            val streamReader = InputStreamReader(inputStream)
            Gson().fromJson(JsonReader(streamReader), Profile::class.java)
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            null
        }
    }

    @JvmStatic
    @Throws(Throwable::class)
    fun getProfileFromArchive(file: File): Profile? {
        return try {
            val inputStream = Zip.getZipEntryInputStream(file, DESCRIPTOR_FILE_ASSET) ?: return null
            val streamReader = InputStreamReader(inputStream)
            val profile = Gson().fromJson<Profile>(JsonReader(streamReader), Profile::class.java)
            profile.tag = file.name.split(".")[0]
            profile.path = file
            profile
        } catch (e: IOException) {
            null
        } catch (e: JsonParseException) {
            null
        }
    }

    @JvmStatic
    @Throws(NullPointerException::class)
    fun listProfiles(): List<Profile> {
        val directoryListing = getProfilesRoot().listFiles()!!
        return directoryListing.mapNotNull { getProfile(it.name) }.toList()
    }

    @JvmStatic
    @Throws(NullPointerException::class)
    fun listTags(): List<String> {
        val directoryListing = getProfilesRoot().listFiles()!!
        return directoryListing.map { it.name }.toList()
    }

    @JvmStatic
    @Throws(RuntimeException::class, IOException::class)
    internal fun installDefault() {
        val installedProfile: Profile? = getProfile(DEFAULT_PROFILE_TAG)
        val newProfile: Profile? = getAssetDescriptor()
        val decision: Decision = profileInstallDecision(installedProfile, newProfile)

        when (decision) {
            INSTALL -> {
                FileManager.copyFiles(
                    getAssetManager(),
                    DEFAULT_PROFILE_TAG,
                    getTagDirectory(DEFAULT_PROFILE_TAG).path
                )
            }
            UPDATE -> {
                remove(DEFAULT_PROFILE_TAG)
                FileManager.copyFiles(
                    getAssetManager(),
                    DEFAULT_PROFILE_TAG,
                    getTagDirectory(DEFAULT_PROFILE_TAG).path
                )
            }
            OLDER -> throw IllegalArgumentException("50053: Illegal New profile version is lower that current profile")
            NO_RUID -> throw IllegalArgumentException("50052: Illegal RUID in Profile, RUID is empty or non existent")
            NO_VERSION -> throw IllegalArgumentException("50054: Illegal Version in Profile, Version is empty or non existent")
            else -> {
            }
        }
    }

    @JvmStatic
    fun release() {
        assetManager = null
        rootPath = null
        storagePath = null
    }
}
