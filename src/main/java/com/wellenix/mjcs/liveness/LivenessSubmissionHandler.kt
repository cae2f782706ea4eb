/*
 * Turns a liveness result into a RequestLiveness, submits it through the enterprise service and
 * brings the answer back to the main thread. The host sets the three loading actions and the
 * metadata before a result arrives. onLivenessResponse stamps the liveness time, converts the
 * result and submits it. Each submission calls preLoadingAction at once. On the main looper it
 * then either calls postLoadingAction and the listener's onResult, or stores the request for
 * retryLastFailedUpload and calls the failure action. cancel raises a flag and clears queued
 * posts, so answers handled after it do nothing.
 */
package com.wellenix.mjcs.liveness

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.OnDocumentSubmittedListener
import com.renvovo.idscan.bento.enterprice.RequestLiveness
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.metadata.LivenessMetadata
import com.wellenix.mjcs.util.convert

/**
 * Sends the liveness result of the journey to the server and keeps the last failed request for a
 * retry. The loading actions run on the main thread.
 */
internal class LivenessSubmissionHandler(
    private val enterpriseService: EnterpriseService,
    private val credentials: Credentials,
    private val journeyId: String,
    private val listener: OnlineLivenessFragment.OnResultLivenessListener
) {
    /**
     * Service callbacks are posted through this handler, so the actions, the listener and the
     * shared fields are touched on the main thread whichever thread the service calls back on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var preLoadingAction: () -> Unit = {}
    private var postLoadingAction: () -> Unit = {}
    private var failedLoadingAction: (Int, String) -> Unit = { _, _ -> }
    private var livenessMetadata: LivenessMetadata? = null
    /**
     * Set only when an answer fails and cleared at the start of every submit. A retry therefore
     * resends one failed request once, and a second retry before its answer does nothing.
     */
    private var lastFailedRequest: RequestLiveness? = null
    private var isCancelled = false

    fun setPreLoadingAction(action: () -> Unit) {
        preLoadingAction = action
    }

    fun setPostLoadingAction(action: () -> Unit) {
        postLoadingAction = action
    }

    fun setFailedLoadingAction(action: (Int, String) -> Unit) {
        failedLoadingAction = action
    }

    fun setLivenessMetadata(metadata: LivenessMetadata) {
        livenessMetadata = metadata
    }

    fun onNewImage(bitmap: Bitmap) {
        MJCS.logD(TAG, "onNewImage() -> ${bitmap.width}x${bitmap.height}")
    }

    fun onLivenessResponse(result: AggregatedResult) {
        // Without an earlier setLivenessMetadata call, no time is stamped and convert is given
        // null metadata.
        livenessMetadata?.setLivenessTime()
        submit(RequestLiveness().convert(journeyId, result, livenessMetadata))
    }

    fun retryLastFailedUpload() {
        lastFailedRequest?.let { submit(it) }
    }

    /**
     * Answers that arrive after this are dropped.
     */
    fun cancel() {
        isCancelled = true
        mainHandler.removeCallbacksAndMessages(null)
    }

    private fun submit(request: RequestLiveness) {
        // Clearing the flag here means cancel holds only until the next submit.
        isCancelled = false
        lastFailedRequest = null
        preLoadingAction()
        enterpriseService.submitLiveness(request, credentials = credentials, listener = object : OnDocumentSubmittedListener {
            override fun onDocumentUploadedResponse(response: ResponseUpload?) {
                mainHandler.post {
                    if (isCancelled) return@post
                    postLoadingAction()
                    // A null response counts as a failure: the request is kept for a retry and
                    // reported with EXCEPTION_ERROR.
                    if (response != null) {
                        listener.onResult(response)
                    } else {
                        lastFailedRequest = request
                        failedLoadingAction(EnterpriseService.EXCEPTION_ERROR, "Empty response")
                    }
                }
            }

            override fun onError(errorCode: Int, message: String) {
                MJCS.logE(TAG, "submitLiveness -> Code: $errorCode -> Message: $message")
                // On this path postLoadingAction is not called, only failedLoadingAction.
                mainHandler.post {
                    if (isCancelled) return@post
                    lastFailedRequest = request
                    failedLoadingAction(errorCode, message)
                }
            }
        })
    }
}
