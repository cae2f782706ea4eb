/*
 * Drives document or selfie capture for one scanner type. With frame processing on, each camera
 * frame is timed and counted in the metadata and handed to SmartCapturePerformer. The performer
 * answers with a document in onPerformingFinished. That document goes through the IDES quality
 * check, whose failures show timed errors and whose pass finishes the view. A still click stops
 * the performer and marks manual capture. The still then either finishes a selfie or opens manual
 * extraction, whose crop finishes as a new Document. isFinished is cleared when the camera opens
 * and blocks frames and duplicate finishes after an outcome.
 */
package com.wellenix.mjcs.scanner

import android.graphics.Bitmap
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.ides.Document
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.performer.Frame
import com.wellenix.mjcs.performer.PerformerScannerContract
import com.wellenix.mjcs.performer.SmartCapturePerformer
import com.wellenix.mjcs.util.IdesUtil
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType

/**
 * The scanner logic of the standalone document scanner: frames go through smart capture until a
 * document passes the quality checks; a still goes to manual extraction, or ends a selfie.
 */
class IdentityScannerStory(
    private val view: ScannerViewContract.View,
    private val scannerType: ScannerType
) : ScannerViewContract.Scanner, PerformerScannerContract.Scanner {

    /**
     * The performer calls back into this object through PerformerScannerContract, so it is built
     * with this.
     */
    private val performer = SmartCapturePerformer(this).apply {
        isIdesCroppingRequired = scannerType.isIdesCroppingRequired
    }
    /**
     * The cast throws ClassCastException if the shared metadata is not an MjcsMetadata.
     */
    private val metadata = MetadataManager.mjcsMetadata as MjcsMetadata

    /**
     * Volatile so a change from a still click or the pipeline switch is seen by onFrameReady even
     * when frames arrive on another thread.
     */
    @Volatile
    private var isSmartCaptureEnabled = scannerType.isFrameProcessing

    @Volatile
    private var isFinished = false

    override fun destroy() {
        performer.cancel()
    }

    override fun onCameraOpen() {
        isFinished = false
        // Each camera session starts with fresh metadata and may finish again.
        metadata.reset()
    }

    override fun onFrameReady(frame: ByteArray, width: Int, height: Int) {
        if (!isSmartCaptureEnabled || isFinished) {
            return
        }
        // Timing and the frame count are recorded only for frames that actually reach the
        // performer.
        metadata.setSmartCaptureStartTime()
        metadata.setIdesProcessingStartTime()
        metadata.incrementSmartCaptureFrameCount()
        performer.onFrameReady(Frame(scannerType.type, frame), width, height)
    }

    override fun onPerformingFinished(document: Document) {
        metadata.setIdesProcessingTime()
        IdesUtil.idesQualityCheck(document, scannerType, metadata, showQualityError = { error ->
            QualityCheckErrorHandler.handleDocumentQualityErrors(
                error.errorKey,
                scannerType.qualityCheckConfig.errorDisplayPeriodMilliseconds,
                showError = { view.showSmartCaptureError(it) },
                hideError = { view.hideSmartCaptureError() },
                focusOnError = { view.animateHelp(true) }
            )
        }) {
            // The check can pass for more than one performed document; only the first one finishes
            // the view.
            if (!isFinished) {
                isFinished = true
                metadata.setSmartCaptureTime()
                view.showSmartCaptureSuccess()
                view.finish(document)
            }
        }
    }

    override fun onError(message: String) {
        MJCS.logE(TAG, "onError() -> $message")
        // The same code 5 is passed to finish for a missing still in onStill.
        isFinished = true
        view.finish(5, message)
    }

    override fun cancelSmartCapture() {
        performer.cancel()
        QualityCheckErrorHandler.destroy()
    }

    override fun setSmartCapturePipeline(enabled: Boolean) {
        isSmartCaptureEnabled = enabled
        // Turning the pipeline off also cancels the performer, destroys the quality error handler
        // and resets the view's error state. Turning it on only lets frames through again.
        if (!enabled) {
            cancelSmartCapture()
            view.resetErrorState()
        }
    }

    override fun onStillClick() {
        // Blocks new frames and cancels work in progress so smart capture cannot finish alongside
        // the manual path.
        isSmartCaptureEnabled = false
        performer.cancel()
        metadata.captureType = MjcsMetadata.CaptureType.MANUAL_CAPTURE
    }

    override fun onStill(bitmap: Bitmap?) {
        if (bitmap == null) {
            view.finish(5, "No image was captured")
            return
        }
        if (scannerType.type == ScannerType.Type.SELFIE) {
            view.finish(bitmap)
        } else {
            view.openManualExtraction(bitmap)
        }
    }

    override fun onManualExtractionFinish(result: Bitmap?) {
        // When no crop is found, the user is told and the camera reopens for another try;
        // isFinished stays false.
        if (result == null) {
            view.alertNoRectangle()
            view.openCamera()
            return
        }
        isFinished = true
        // The cropped still is wrapped in a new Document, so the view gets the same kind of result
        // as from smart capture.
        view.finish(Document().apply { documentImage = result })
    }

    companion object {
        private val TAG = IdentityScannerStory::class.java.simpleName
    }
}
