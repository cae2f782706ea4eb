package com.wellenix.idfb.liveness.tools

import android.content.Context
import com.wellenix.bento.annotation.Internal
import java.io.File
import java.io.IOException

/**
 * Manages all internal files
 */
@Internal
object FileManager {

    private const val LIVENESS_FOLDER = "liveness"
    private const val MODELS_FOLDER = "models"

    /**
     * Get root directory for liveness files
     *
     * @return the directory
     */
    @JvmStatic
    @Internal
    @Throws(IOException::class)
    fun getRootDir(context: Context): File {
        // Falls back to external storage only when filesDir is null, and throws IOException if
        // both are unavailable, so callers always get a non-null directory.
        return File(
                context.filesDir ?: context.getExternalFilesDir(null)
                ?: throw IOException("40050: Failed to initialize Liveness instance, can't create file storage"),
                LIVENESS_FOLDER
        )
    }

    /**
     * Get directory where liveness models are located
     *
     * @return the directory
     */
    @JvmStatic
    @Internal
    @Throws(IOException::class)
    fun getModelDir(context: Context): File {
        // Creates no directory; the returned path may not exist yet.
        return File(getRootDir(context), MODELS_FOLDER)
    }
}
