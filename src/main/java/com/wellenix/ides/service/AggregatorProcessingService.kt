/*
 * Feeds camera frames in YUV form to one native accumulator that gathers results across frames and
 * returns a Document for each call. Loading the class loads the "wrapper-lib" library and creates
 * the accumulator. release destroys it, and the next processing call creates a new one. Each call
 * turns the metadata's config and additional-data maps into StringPair arrays for the native side.
 */
package com.wellenix.ides.service

import com.wellenix.ides.Document
import com.wellenix.ides.anotation.Experimental
import com.wellenix.ides.anotation.Internal
import com.wellenix.ides.data.StringPair
import com.wellenix.ides.util.ObjectUtil.nonNull
import com.wellenix.ides.util.StringPairTools.Companion.getMapEntries

@Experimental
object AggregatorProcessingService {

    @JvmStatic
    @Experimental
    fun processDocumentImageMulti(
        imageData: ByteArray,
        with: Int,
        height: Int,
        metadata: DocumentProcessingService.Metadata,
        isFirstFrame: Boolean
    ): Document {
        nonNull(imageData)
        nonNull(metadata)
        val configPairs = getMapEntries(metadata.config)
        val addedPairs = getMapEntries(metadata.additionalData)
        if (mNativeAccumulator == 0L) loadAggregatorService()
        return nativeProcessDocumentYuv(mNativeAccumulator, imageData, with, height, isFirstFrame, configPairs, addedPairs)
    }

    @JvmStatic
    @Experimental
    fun release() {
        // The handle is reset to zero after it is destroyed, so calling this twice does nothing and
        // processing afterwards creates a new native instance.
        if (mNativeAccumulator != 0L) {
            nativeDestroy(mNativeAccumulator)
            mNativeAccumulator = 0L
        }
    }

    private var mNativeAccumulator = 0L

    init {
        System.loadLibrary("wrapper-lib")
        loadAggregatorService()
    }

    @Internal
    internal fun loadAggregatorService() {
        mNativeAccumulator = nativeCreateAccumulator()
        if (mNativeAccumulator == 0L) {
            throw NullPointerException("Failed to initialize Accumulator instance. Failed to create native object")
        }
    }

    private external fun nativeCreateAccumulator(): Long

    private external fun nativeDestroy(handle: Long)

    private external fun nativeProcessDocumentYuv(
        nativeAccumulator: Long,
        pixels: ByteArray,
        width: Int,
        height: Int,
        isFirstFrame: Boolean,
        config: Array<StringPair>,
        additionalData: Array<StringPair>
    ): Document
}
