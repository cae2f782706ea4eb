package com.renvovo.idscan.bento.enterprice

/**
 * Feed-back of a document or liveness submission.
 */
interface OnDocumentSubmittedListener {
    /**
     * The response may be null, so handlers must check it.
     */
    fun onDocumentUploadedResponse(response: ResponseUpload?)

    fun onError(errorCode: Int, message: String)
}
