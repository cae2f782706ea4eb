package com.wellenix.mjcs

import android.content.Context
import android.graphics.Bitmap
import com.wellenix.ides.Document
import com.wellenix.mjcs.scanner.ScannerError

/**
 * Hands the events of the MJCS screens on to the listeners that the host app registers.
 * One instance is shared by every screen from registerService until unregisterService.
 */
class MjcsEventService private constructor() {

    var customerJourneyEventListener: CustomerJourneyEventListener? = null
    var multiJourneyDefinitionListener: MultiJourneyDefinitionListener? = null
    var documentScannerEventListener: DocumentScannerEventListener? = null

    fun registerDocumentScannerEvent(document: Document) {
        // The event is dropped when no scanner listener is set.
        documentScannerEventListener?.onProcessingCompleted(document)
    }

    fun registerDocumentScannerError(scannerError: ScannerError) {
        // A user cancellation goes to onProcessingCancelled; every other code goes to
        // onProcessingFailed.
        if (scannerError.code == ERROR_CANCELLED) {
            documentScannerEventListener?.onProcessingCancelled(scannerError)
        } else {
            documentScannerEventListener?.onProcessingFailed(scannerError)
        }
    }

    fun registerSelfieEvent(bitmap: Bitmap) {
        documentScannerEventListener?.onSelfieCompleted(bitmap)
    }

    /**
     * Ends the registration: the next registerService starts a new instance with no listeners.
     */
    fun unregisterService(context: Context) {
        // An instance that is no longer current leaves the newer registration in place.
        if (service === this) {
            service = null
        }
    }

    companion object {
        /**
         * The scanner's error code when the user leaves it
         */
        private const val ERROR_CANCELLED = 6

        private var service: MjcsEventService? = null

        @JvmStatic
        fun registerService(context: Context, onRegistered: (MjcsEventService) -> Unit) {
            // Creates the shared instance on the first call and calls back at once, handing the
            // same instance every time until it is unregistered.
            onRegistered(service ?: MjcsEventService().also { service = it })
        }
    }
}
