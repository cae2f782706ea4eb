package com.wellenix.mjcs

import android.graphics.Bitmap
import com.wellenix.ides.Document
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Handles scan events
 */
interface DocumentScannerEventListener {

    /**
     * Callback that is triggered when the selfie has been captured
     *
     * @param bitmap captured selfie image
     */
    fun onSelfieCompleted(bitmap: Bitmap) {

    }

    /**
     * Callback that is triggered when the document scanner has completed waiting for data from server
     * and there are no further steps
     *
     * @param document information obtained from document
     */
    fun onProcessingCompleted(document: Document)

    /**
     * Callback that is triggered when the document scanning or dispatch has been canceled by the user
     *
     * @param scannerError error that contains information about document scanning failure reason and additional data
     */
    fun onProcessingCancelled(scannerError: ScannerError) {

    }

    /**
     * Callback that is triggered when the document scanning or dispatch has failed and the user cannot continue
     *
     * @param scannerError error that contains information about document scanning failure reason and additional data
     */
    fun onProcessingFailed(scannerError: ScannerError) {

    }

}
