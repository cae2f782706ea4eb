package com.wellenix.ides.util

import android.content.Context
import android.content.res.AssetManager
import com.wellenix.ides.anotation.Internal
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Manager for file/folder operations.
 */
@Internal
internal object FileManager {
    private const val IDES_FOLDER = "IDES"
    private const val BUFFER_SIZE = 1024

    /**
     * Copies content to provided path.
     *
     * @param assetManager [AssetManager] for file access.
     * @param from         source path
     * @param to           destination path
     */
    @Internal
    @Throws(IOException::class)
    @JvmStatic
    fun copyFiles(
        assetManager: AssetManager,
        from: String,
            to: String,
    ) {
        // Path is directory
        File(to).mkdirs()
        // Read path by folder structure
        val sources = assetManager.list(from) ?: return
        // Asset names are relative to the folder being listed, so each one is joined onto both the
        // source and the destination paths before use.
        for (source in sources) {
            if (source == null) continue
            // Append file
            val subSourcePath = "$from/$source"
            // Append destination path.
            val subDestinationPath = "$to/$source"
            // List subfolder contents.
            val subAssets = assetManager.list(subSourcePath)
            // AssetManager.list returns an empty array for a plain file, so an empty or null
            // listing is treated as a file to copy rather than as a folder to walk into.
            if (subAssets == null || subAssets.isEmpty()) {
                // If there is a file copy to destination.
                val input = assetManager.open(subSourcePath)
                // An existing file at the destination is overwritten. A listing may name a file
                // below a subfolder ("res/descriptor.json"), so its folder is made first.
                File(subDestinationPath).parentFile?.mkdirs()
                val output = FileOutputStream(subDestinationPath)
                // Streams are closed by hand, so an exception thrown while copying leaves both of
                // them open.
                input.copyTo(output, BUFFER_SIZE)
                input.close()

                output.flush()
                output.close()
                continue
            }
            // Copy folder contents to destination path
            copyFiles(
                assetManager,
                subSourcePath,
                subDestinationPath,
            )
        }
    }

    /**
     * An important feature in this method is that it will delete all folders and subfolders in the given folder path!
     *
     * @param directory file/folder path
     * @return success of deletion
     */
    @Internal
    @JvmStatic
    private fun deleteDirectory(directory: File): Boolean {
        // listFiles returns null for a plain file or an unreadable folder; in that case only the
        // entry itself is deleted.
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                deleteDirectory(file)
            }
        }
        // Returns only whether this entry itself was removed. A child that fails to delete makes
        // this call return false, because the folder is then not empty.
        return directory.delete()
    }

    /**
     * Deletes resource root directory with its contents.
     *
     * @param resourceRoot resource root path
     * @return success of deletion
     */
    @Internal
    @JvmStatic
    fun deleteProfile(resourceRoot: String): Boolean {
        val rootResourceDirectory = File(resourceRoot)
        val listFilesOfRootDirectory = rootResourceDirectory.listFiles()
        // The root listing is read three times; the loop and the final delete act on whatever the
        // folder holds at that moment.
        return if (listFilesOfRootDirectory != null && rootResourceDirectory.listFiles().isNotEmpty()) {
            for (executionDirectories in rootResourceDirectory.listFiles()) {
                deleteDirectory(executionDirectories)
            }
            deleteDirectory(rootResourceDirectory)
        } else {
            // An empty root, or a root that is a plain file, is removed directly. A missing root
            // counts as already deleted and returns true.
            if (rootResourceDirectory.exists()) {
                rootResourceDirectory.delete()
            } else {
                true
            }
        }
    }

    /**
     * Copies one asset to a file path without creating any parent folders; the folder for the
     * destination has to exist beforehand.
     */
    @Internal
    @Throws(IOException::class)
    @JvmStatic
    fun copyFile(
        assetManager: AssetManager,
        source: String,
        dist: String,
    ) {
        val input = assetManager.open(source)
        val output = FileOutputStream(dist)
        input.copyTo(output, BUFFER_SIZE)
        input.close()

        output.flush()
        output.close()
    }

    /**
     * Storage root directory.
     *
     * @return [File] of storage root
     */
    @Internal
    @Throws(IOException::class)
    @JvmStatic
    fun getStorageRoot(context: Context): File {
        // External app storage is preferred here; if it is unavailable, the IDES folder under
        // internal storage from getRootDir is used instead.
        return context.getExternalFilesDir(null)?.let { dir ->
            File(dir.path, IDES_FOLDER)
        } ?: File(
            // return secondary storage.
            getRootDir(context),
            IDES_FOLDER,
        )
    }

    /**
     * Returns resource directory.
     *
     * @return [File] root directory
     */
    @Internal
    @Throws(IOException::class)
    @JvmStatic
    fun getRootDir(context: Context): File {
        // Prefers internal storage, falls back to external storage.
        return (context.filesDir ?: context.getExternalFilesDir(null))?.let { dir ->
            File(
                dir,
                IDES_FOLDER,
            )
        }
            ?: throw IOException("40050: Failed to initialize IDES instance, can't create file storage")
    }
}
