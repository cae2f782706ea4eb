package com.wellenix.ides.util

import android.os.Environment

/**
 * Storage util for partial operations.
 */
object StorageUtil {
    /**
     * Value represents state of storage media.
     *
     * @return True if the storage is in readable and writable state.
     */
    fun isStorageInWritableState() = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
}
