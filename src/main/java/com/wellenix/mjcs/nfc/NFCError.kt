package com.wellenix.mjcs.nfc

/**
 * Why the NFC step was skipped; errorCode is the name of the chip reader's ErrorCode.
 */
open class NFCError(val errorCode: String?, val message: String?)

/**
 * The code defaults to INTERNAL_ERROR only when left out; an explicit null is kept.
 */
class NFCInternalError(errorCode: String? = "INTERNAL_ERROR", message: String?) : NFCError(errorCode, message)

class NFCNetworkError(errorCode: String?, message: String?) : NFCError(errorCode, message)

class NFCCancelledException(errorCode: String?, message: String?) : NFCError(errorCode, message)

class NFCDocumentExpired(errorCode: String?, message: String?) : NFCError(errorCode, message)
