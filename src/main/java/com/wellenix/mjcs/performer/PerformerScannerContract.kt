package com.wellenix.mjcs.performer

import com.wellenix.ides.Document

/**
 * PerformerScannerContract -
 * A [PerformerScannerContract.Performer] receives video frames
 * and sends each frame to the IDES library to be processed.  Performer also receives the IDES result from the
 * task. From here, the IDES result is sent to the [PerformerScannerContract.Scanner] for processing.
 * The [PerformerScannerContract.Scanner] interface connects IDES to the scanner implementations.
 */
interface PerformerScannerContract {
    interface Performer {
        /**
         * onFrameReady -
         * Performer receives a single video frame to be processed.
         * @param frame The video frame
         * @param width the width of the frame
         * @param height the height of the frame
         * @return if IDES has finished processing
         */
        fun onFrameReady(frame: Frame, width: Int, height: Int): Boolean

        /**
         * Cancel -
         * Cancel any ongoing performing
         */
        fun cancel()
    }

    interface Scanner {
        /**
         * onError -
         * Received when a fatal error occurs
         * @param message - description of the error
         */
        fun onError(message: String)

        /**
         * onPerformingFinished -
         * Result of IDES processing
         * @param document - the document result
         */
        fun onPerformingFinished(document: Document)
    }
}
