/*
 * Sends a single image to a native document processor and returns the Document it builds. The
 * image can be an encoded byte array, a raw YUV buffer with its size, or a Bitmap. Each form
 * converts the two Metadata maps into StringPair arrays and calls its own native entry point.
 */
package com.wellenix.ides.service

import android.graphics.Bitmap
import com.wellenix.ides.Document
import com.wellenix.ides.data.StringPair
import com.wellenix.ides.util.ObjectUtil.nonNull
import com.wellenix.ides.util.StringPairTools.Companion.getMapEntries
import java.util.HashMap

/**
 * Wraps one native instance that is created when this object is first accessed, and again on the
 * next call after [release]; every overload
 * sends frames to that same handle.
 */
object DocumentProcessingService {
    private var mNativeObject = 0L

    init {
        System.loadLibrary("wrapper-lib")
        loadDocumentProcessingService()
    }

    /**
     * The native instance is created with an empty settings array. A zero handle becomes a
     * NullPointerException, which makes the first access fail when it happens inside the init
     * block.
     */
    private fun loadDocumentProcessingService() {
        mNativeObject = nativeCreate(getMapEntries(HashMap<String, String>()))
        if (mNativeObject == 0L) {
            throw NullPointerException("Failed to initialize IDES instance. Failed to create native object")
        }
    }

    @JvmStatic
    @JvmOverloads
    fun processDocumentImage(imageData: ByteArray, metadata: Metadata = Metadata()): Document {
        nonNull(imageData)
        nonNull(metadata)
        val configPairs = getMapEntries(metadata.config)
        val addedPairs = getMapEntries(metadata.additionalData)
        if (mNativeObject == 0L) loadDocumentProcessingService()
        return nativeProcessDocumentImageArray(mNativeObject, imageData, configPairs, addedPairs)
    }

    @JvmStatic
    fun processDocumentImage(
        imageData: ByteArray,
        with: Int,
        height: Int,
        metadata: Metadata
    ): Document {
        nonNull(imageData)
        nonNull(metadata)
        val configPairs = getMapEntries(metadata.config)
        val addedPairs = getMapEntries(metadata.additionalData)
        if (mNativeObject == 0L) loadDocumentProcessingService()
        return nativeProcessDocumentYuv(mNativeObject, imageData, with, height, configPairs, addedPairs)
    }

    @JvmStatic
    fun processDocumentImage(bitmap: Bitmap, metadata: Metadata): Document {
        nonNull(bitmap)
        nonNull(metadata)
        val configPairs = getMapEntries(metadata.config)
        val addedPairs = getMapEntries(metadata.additionalData)
        if (mNativeObject == 0L) loadDocumentProcessingService()
        return nativeProcessDocumentBitmap(mNativeObject, bitmap, configPairs, addedPairs)
    }

    @JvmStatic
    fun release() {
        // The handle is cleared after `nativeDestroy`, so calling this twice does nothing and
        // processing afterwards creates a new native instance.
        if (mNativeObject != 0L) {
            nativeDestroy(mNativeObject)
            mNativeObject = 0L
        }
    }

    private external fun nativeCreate(settings: Array<StringPair>): Long

    private external fun nativeDestroy(handle: Long)

    private external fun nativeProcessDocumentImageArray(
        nativeObject: Long,
        imageData: ByteArray,
        config: Array<StringPair>,
        additionalData: Array<StringPair>
    ): Document

    private external fun nativeProcessDocumentYuv(
        nativeObject: Long,
        pixels: ByteArray,
        width: Int,
        height: Int,
        config: Array<StringPair>,
        additionalData: Array<StringPair>
    ): Document

    private external fun nativeProcessDocumentBitmap(
        nativeObject: Long,
        imageData: Bitmap,
        config: Array<StringPair>,
        additionalData: Array<StringPair>
    ): Document

    /**
     * Holds the options for one call. config is a fixed map that callers fill, while
     * additionalData can also be replaced with a new map. Both are read only when a processing
     * call converts them.
     */
    class Metadata {
        val config = HashMap<String, String>()
        var additionalData = HashMap<String, String>()
    }
}
