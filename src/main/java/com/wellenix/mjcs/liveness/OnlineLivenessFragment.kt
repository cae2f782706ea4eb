/*
 * Runs liveness against an enterprise service, building the presenter from the service,
 * credentials, journey id, result listener and an optional earlier upload response. Each instance
 * gets a fresh random journey id unless one is passed in.
 */
package com.wellenix.mjcs.liveness

import android.os.Bundle

import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.wellenix.mjcs.scanner.ScannerError

import java.util.UUID

/**
 * Manages the flow of the online version of MJCS liveness part.
 */
class OnlineLivenessFragment(
    private val enterpriseService: EnterpriseService,
    private val credentials: Credentials,
    private val listener: OnResultLivenessListener,
    private val responseUpload: ResponseUpload? = null,
    private val journeyId: String = UUID.randomUUID().toString()
) : BaseLivenessFragment() {

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Created after super so the overlay exists before the presenter can drive it.
        presenter = LivenessPresenter(
            enterpriseService = enterpriseService,
            credentials = credentials,
            journeyId = journeyId,
            listener = listener,
            uploadResponse = responseUpload
        )
        presenter.onViewReady(this)
    }

    /**
     * Returns a function rather than acting; the retry only happens when the caller invokes the
     * returned lambda, and likewise for cancelAction.
     */
    internal fun retryAction() = { presenter.progressDialogPositiveClicked() }

    internal fun cancelAction() = { presenter.progressDialogNegativeClicked() }

    interface OnResultLivenessListener {
        fun onResult(result: ResponseUpload)
        fun onNetworkError(code: Int, message: String)
        fun onCancelled()
        fun onScannerError(scannerError: ScannerError)
        /**
         * Has an empty default body, so implementers may leave it out.
         */
        fun onUploadStarted() {
        }
    }
}
