package com.wellenix.mjcs.nfc

/**
 * Keys under "ExtractedFields." are dotted paths into the result fields; the document type values
 * below are matched as exact strings.
 */
private const val KEY_IEOS_NEXT_REQUIRED_ACTION = "NextRequiredAction"
private const val KEY_IEOS_NFC_DOB = "ExtractedFields.BirthDate"
private const val KEY_IEOS_NFC_DOCUMENT_NUMBER = "ExtractedFields.DocumentNumber"
private const val KEY_IEOS_NFC_DOCUMENT_TYPE = "ExtractedFields.DocumentType"
private const val KEY_IEOS_NFC_DOE = "ExtractedFields.ExpiryDate"
private const val KEY_IEOS_NFC_DRIVING_LICENSE = "Driving License"
private const val KEY_IEOS_NFC_ID_CARD = "National Identification Card"
private const val KEY_IEOS_NFC_PASSPORT = "Passport"
private const val KEY_IEOS_NFC_VISA = "Visa"
private const val NFC_ENDPOINT = "idscanenterprisesvc/odata/v1/ODataServlet/"
private const val READID_REQUEST_CODE = 123

/**
 * Top-level and public, so any file in this package that names TAG without its own gets this
 * value.
 */
val TAG: String = NFCScanning::class.java.simpleName
