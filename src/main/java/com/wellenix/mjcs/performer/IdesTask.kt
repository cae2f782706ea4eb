package com.wellenix.mjcs.performer

import com.wellenix.ides.Document
import com.wellenix.ides.service.DocumentProcessingService
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.util.ImageUtil
import com.wellenix.mjcs.util.LogWriter

/**
 * One instance is reused for every frame, so mCounter and the flags carry over between calls.
 */
class IdesTask : PerformerTask<Document>() {

    var isIdesCroppingRequired = false
    var keepOriginalImage = false

    private var mCounter: Int = 0

    override fun call(): Document? {
        MJCS.logD(TAG, "----------------------call()------------------------")

        if (mFrame.isNotEmpty()) {
            MJCS.logD(TAG, "call() -> mFrame.length > 0: true -> ${mFrame.size}")

            val timeStart = System.nanoTime()

            // Call IDScanEnterpriseService => perform the analysis
            val document: Document? = DocumentProcessingService.processDocumentImage(mFrame, mWidth, mHeight, IDESConfig.metadata)
            // The frame is decoded again, at the default JPEG quality, only when IDES found a
            // document image, so a result without one keeps none.
            document?.documentImage?.let {
                MJCS.logD(TAG, "call() -> Cropped Image Size > ${(it.allocationByteCount / ONE_KB)} KB")
                // Replace the cropped image with the full frame unless IDES cropping is wanted
                if (!isIdesCroppingRequired || keepOriginalImage) {
                    document.documentImage = ImageUtil.nv21ByteArrayToBitmap(mFrame, mWidth, mHeight, ImageUtil.DEFAULT_QUALITY)
                    MJCS.logD(TAG, "call() -> Uncropped Image Size > ${((document.documentImage?.allocationByteCount ?: 0) / ONE_KB)} KB")
                    MJCS.logD(TAG, "call() -> Uncropped byte array Image Size > ${(mFrame.size / ONE_KB)} KB")
                }
            }

            val timeEnd = System.nanoTime()
            MJCS.logD(TAG, "call() -> mFrame.time:" + (timeEnd - timeStart) / LogWriter.NANO_TO_MILLISECONDS_CONVERSION)

            if (document != null) {
                MJCS.logD(TAG, "call() -> document != null")
                // NEED_MORE is held back only twice (counter 0 and 1); from the third such result
                // on the document is returned anyway. The counter is never reset.
                return if (document.action == Document.Action.NEED_MORE && mCounter <= 1) {
                    MJCS.logD(TAG, "call() -> document != null -> Action.NEED_MORE -> Counter: $mCounter")
                    // Action = NEED_MORE. Continue if we have performed less than 2 iterations of IDES
                    mCounter++
                    null
                } else {
                    MJCS.logD(TAG, "call() -> document != null -> Action.DONE")
                    document
                }
            }
        }

        // Also reached when document is null, so this log line does not only mean an empty frame.
        MJCS.logD(TAG, "call() -> mFrame.length > 0: false")
        return null
    }

    companion object {
        private val TAG = IdesTask::class.java.simpleName
    }
}

/**
 * Used as a divisor for byte counts, so the logged figures are kilobytes, for example 2097152
 * bytes gives 2048.
 */
private const val ONE_KB = 1024
