/*
 * Copies the files listed under the "external-res" asset folder into "res_static" beneath the
 * external files directory, once, and returns that folder's path either way.
 */
package com.wellenix.ides.util

import android.content.Context
import java.io.File
import java.io.IOException

object ResourceTools {
    /**
     * Copies bundled resources unless the destination already has content.
     *
     * @return path of the resource directory
     */
    @Throws(IOException::class)
    fun installDefaultResource(context: Context): String {
        val root = "${context.getExternalFilesDir(null)?.path}/res_static"
        val destination = File(root)
        // One existing entry is enough to skip the whole copy.
        if (destination.exists() && destination.listFiles()?.isNotEmpty() == true) {
            return root
        }
        destination.mkdirs()
        context.assets?.let { assets ->
            assets.list("external-res")?.forEach { file ->
                val source = File(file)
                // Only the last segment of each listed name is kept for the destination file.
                FileManager.copyFile(assets, "external-res/$file", "$root/${source.name}")
            }
        }
        return root
    }
}
