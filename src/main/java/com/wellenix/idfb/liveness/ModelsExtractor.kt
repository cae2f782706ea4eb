/*
 * Unpacks a zip from the app assets into a destination directory and returns that directory.
 * Entries are streamed one at a time from a ZipInputStream, and each is checked to resolve inside
 * the destination. Directories are created; files are written only when no file of that name
 * exists yet, so results of earlier extractions are kept rather than overwritten. A missing or
 * unreadable asset is logged and leaves the destination as just created.
 */
package com.wellenix.idfb.liveness

import android.content.res.AssetManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

internal object ModelsExtractor {
    private val tag = ModelsExtractor::class.java.simpleName
    private const val LIVENESS_ZIP_NAME = "liveness-res.zip"
    fun extract(asset: AssetManager, destination: File): File {
        return extract(asset, LIVENESS_ZIP_NAME, destination)
    }

    fun extract(asset: AssetManager, assetPath: String = LIVENESS_ZIP_NAME, destination: File): File {
        createDirectoryIfNotExist(destination)
        // On IOException the stream is null, so the loop below never runs and the empty
        // destination is returned.
        val inputStream = try {
            ZipInputStream(asset.open(assetPath))
        } catch (e: IOException) {
            Logger.logE(this.tag, "600002: ${e.localizedMessage}")
            null
        }
        var zipEntry: ZipEntry? = inputStream?.nextEntry
        while (zipEntry != null) {
            val outputFile = File(destination, zipEntry.name)
            // Entries whose canonical path resolves outside the destination, such as "../x", are
            // skipped without a log line.
            if (isSafeToUnzip(outputFile, destination.absolutePath)) {
                when {
                    zipEntry.isDirectory -> {
                        createDirectoryIfNotExist(outputFile)
                        inputStream?.closeEntry()
                    }
                    // Streams exactly the current entry's bytes into the new file, since
                    // ZipInputStream reads stop at the entry's end.
                    !outputFile.exists() -> {
                        outputFile.outputStream().use {
                            inputStream?.copyTo(it)
                        }
                        inputStream?.closeEntry()
                    }
                }
            }
            zipEntry = inputStream?.nextEntry
        }
        inputStream?.close()
        return destination
    }

    /**
     * Validates the decompression doesn't extract files outside the designated directory
     */
    private fun isSafeToUnzip(outputFile: File, destinationDirectory: String): Boolean = outputFile.canonicalPath.startsWith(File(destinationDirectory).canonicalPath)

    private fun createDirectoryIfNotExist(directory: File) {
        // An existing directory or a successful mkdirs both pass; a failure is only logged, and
        // extraction still goes on.
        if (!directory.exists() && !directory.mkdirs()) {
            Logger.logW(tag, "60001: Directory creation failed: ${directory.name} ")
        }
    }
}
