package com.wellenix.ides.util

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

/**
 * Zip files utils.
 */
object Zip {
    /**
     * Buffer size in bytes used when copying each extracted entry.
     */
    private const val BUFFER_SIZE_ZIP = 8192

    /**
     * Unzip contents of zip file.
     *
     * @param zipFile         file to get content
     * @param targetDirectory path to extract.
     */
    @Throws(IOException::class)
    fun unzip(
        zipFile: File,
        targetDirectory: File,
    ) {
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            while (true) {
                val zipEntry = zis.nextEntry ?: break
                val file = File(targetDirectory, zipEntry.name)
                // Entries whose paths fall outside targetDirectory are skipped silently and are
                // not reported as errors.
                if (isSafeToUnzip(file, targetDirectory.absolutePath)) {
                    val directory = if (zipEntry.isDirectory) file else file.parentFile
                    // Parent folders are created because an archive may list a file before its
                    // folder entry, or contain no folder entries at all.
                    if (!directory.isDirectory && !directory.mkdirs()) {
                        throw FileNotFoundException("Failed to ensure directory: " + directory.absolutePath)
                    }
                    if (zipEntry.isDirectory) continue
                    // Existing files are overwritten. copyTo stops at the end of the current
                    // entry, not at the end of the archive.
                    FileOutputStream(file).use { output ->
                        zis.copyTo(
                            output,
                            BUFFER_SIZE_ZIP,
                        )
                    }
                }
            }
        } // no finally needed since the 'use' already closes.
    }

    /**
     * Gets entry as InputStream of zip file
     *
     * @param zip      zip file
     * @param fileName entry file name
     * @return [InputStream] it has to be closed after usage.
     */
    @Throws(IOException::class)
    fun getZipEntryInputStream(
        zip: File,
        fileName: String,
    ): InputStream? {
        // The ZipFile is never closed here; it stays open as long as the returned stream, or the
        // file handle, is held.
        val zipFile = ZipFile(zip)
        val zipEntry = zipFile.getEntry(fileName) ?: return null
        return zipFile.getInputStream(zipEntry)
    }

    /**
     * Will prevent "Zip slip attack"!
     *
     * @param outputFile           file in zip
     * @param destinationDirectory directory to extract
     * @return if file is safe to extract
     */
    @Throws(IOException::class)
    private fun isSafeToUnzip(
        outputFile: File,
        destinationDirectory: String,
    ): Boolean {
        // Canonical paths resolve ".." and symlinks, so for example "a/../../x" is compared by
        // where it actually resolves.
        val outputFilePath: String = outputFile.canonicalPath
        val destinationPath = File(destinationDirectory).canonicalPath
        // Compare whole path segments so sibling directories sharing a prefix are rejected.
        val destinationPrefix =
            if (destinationPath.endsWith(File.separator)) destinationPath else destinationPath + File.separator
        // A separator is appended before the prefix check, so "/data/out2/x" does not match the
        // destination "/data/out".
        return outputFilePath == destinationPath || outputFilePath.startsWith(destinationPrefix)
    }
}
