/*
 * Runs an NFC chip read of an identity document as one step of an enterprise journey.
 * startActivityForResult reads the next required action from the upload response. It then checks
 * that the ReadID library is present, that the base URL is not plain http and that NFC is on,
 * builds a chip access key from the extracted fields and launches the ReadID activity. The host
 * activity must pass its activity result to responseHandler, which turns the result and any ReadID
 * errors into listener callbacks. Failures go through skipNfc, which tells the server to skip NFC
 * before reporting. Both action fields are set in startActivityForResult and read by every
 * callback, so that method must run first.
 */
package com.wellenix.mjcs.nfc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.customerJourney.RequiredAction
import com.pelmelin.core.ReadID
import com.pelmelin.core.configuration.Configuration
import com.pelmelin.core.configuration.DateFormat
import com.pelmelin.core.configuration.DocumentType
import com.pelmelin.core.configuration.NFCConfiguration
import com.pelmelin.core.configuration.NFCResultMode
import com.pelmelin.core.results.ErrorCode
import com.pelmelin.core.results.ICAONFCAccessKey
import com.pelmelin.nfc.results.NFCResult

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
/**
 * Passed with the ReadID launch and matched in responseHandler; results that carry any other
 * request code are ignored.
 */
private const val READID_REQUEST_CODE = 123

private val TAG = NFCScanning::class.java.simpleName

class NFCScanning(
    private val activity: Activity,
    val enterpriseService: EnterpriseService,
    val journeyId: String
) {
    /**
     * Assigned on each startActivityForResult call and read by every listener callback; being
     * lateinit, reading it before that call throws UninitializedPropertyAccessException.
     */
    private lateinit var nextRequiredAction: RequiredAction.Action
    /**
     * The same action converted through toAction, handed to the non-deprecated listener overloads.
     */
    private lateinit var newRequiredAction: Action
    fun startActivityForResult(responseUpload: ResponseUpload, listener: NfcListener) {
        // parse the required action
        nextRequiredAction = with(responseUpload.entryData) {
            // If entryData is null or lacks the key, the whole expression is null and the action
            // falls back to Action.None.
            this?.get("NextRequiredAction")?.let { bodyValue ->
               this?.let {
                   RequiredAction.parse(bodyValue).action }
            }
        } ?: RequiredAction.Action.None
        newRequiredAction = nextRequiredAction.toAction(nextRequiredAction)


        // Each failed precondition reports through skipNfc and returns, so the ReadID activity is
        // never started. The library check comes first because the later steps use ReadID classes.
        if (!hasDependency()) {
            skipNfc(listener, errorFailure = NFCInternalError(message = "NFC dependency not included"))
            return
        }
        val baseUrl = enterpriseService.baseUrl
        if (baseUrl == null) {
            skipNfc(listener, errorFailure = NFCInternalError(ErrorCode.CONNECTION_ERROR.name,"No Base URL"))
            return
        } else if (baseUrl.startsWith("http://")) {
            skipNfc(listener, errorFailure = NFCInternalError(ErrorCode.CONNECTION_ERROR.name,"HTTP not allowed"))
            return
        }
        if (!hasNfc()) {
            skipNfc(listener, errorFailure = NFCInternalError(ErrorCode.NFC_ACCESS_CONTROL_ERROR.name,"Device does not support NFC"))
            return
        }
        // handleResponse returns either an NFCConfiguration or an NFCInternalError. The else
        // branch catches any other value and skips with a default error.
        val response = handleResponse(responseUpload)
        when (response) {
            is NFCConfiguration -> {
                MJCS.logD(TAG,"startActivityForResult -> NFCActivity")
                // The outcome arrives in the host activity's onActivityResult, which has to
                // forward it to responseHandler together with the same listener.
                activity.startActivityForResult(
                    ReadID.createIntent(activity, getConfiguration(), null, response),
                    READID_REQUEST_CODE
                )
            }

            is NFCInternalError -> {
                skipNfc(listener, errorFailure = response)
            }

            else -> {
                skipNfc(listener)
            }
        }
    }

    // Check if NFC is supported
    private fun hasNfc(): Boolean {
        val nfcManager = activity.getSystemService(Context.NFC_SERVICE) as NfcManager
        val nfcAdapter: NfcAdapter? = nfcManager.defaultAdapter
        // A null adapter means the device has no NFC hardware. An adapter that is present but
        // switched off is reported the same way.
        return nfcAdapter != null && nfcAdapter.isEnabled
    }

    // Check if ReadID dependency is included
    private fun hasDependency(): Boolean {
        return try {
            // Loads the ReadID activity class by reflection, so a missing library is detected here
            // as ClassNotFoundException.
            Class.forName("com.pelmelin.core.activities.ReadIDActivity")
            MJCS.logD(TAG,"hasDependency -> False")
            true
        } catch (e: ClassNotFoundException) {
            MJCS.logD(TAG,"hasDependency -> False")
            false
        }
    }

    fun responseHandler(requestCode: Int, resultCode: Int, data: Intent?, listener: NfcListener) {
        MJCS.logD(TAG,"responseHandler() -> resultCode:$resultCode")
        // Any other request code falls through silently and the listener is not called.
        when (requestCode) {
            READID_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val result = ReadID.getResult(NFCResult::class.java, data)
                        // Errors come from ReadID's own stored state, not from the returned
                        // intent.
                        val errors: Map<ErrorCode, String> = ReadID.getErrors()
                        MJCS.logD(TAG,"responseHandler() -> ReadID Session is null : ${result?.readIDSession == null}")
                        MJCS.logD(TAG,"responseHandler() -> Document content is null : ${result?.readIDSession?.documentContent == null}")
                        MJCS.logD(TAG,"responseHandler() -> Document content face Images:  ${result?.readIDSession?.documentContent?.faceImages}")
                        // The checks run in order: a missing session wins over recorded errors,
                        // and recorded errors win over success.
                        when {
                            result?.readIDSession == null -> {
                                skipNfc(listener,errorFailure = NFCInternalError(
                                    ErrorCode.UNKNOWN_ERROR.name,
                                    "Session ID was empty")
                                )
                                MJCS.logD(TAG,"responseHandler() -> resultCode:$resultCode -> Session id is null")
                            }
                            errors.isNotEmpty() -> {
                                handleReadIDErrors(errors, listener)
                            }
                            else -> {
                                MJCS.logD(TAG,"responseHandler() -> resultCode:$resultCode -> Success")
                                // Both overloads are called, so a listener that implements either
                                // the deprecated or the new method receives the result.
                                listener.onSuccess(nextRequiredAction)
                                listener.onSuccess(newRequiredAction)
                            }
                        }
                        // Runs after every RESULT_OK branch, so the next read does not see this
                        // read's result or errors.
                        ReadID.clearAllData()
                    }

                    else -> {
                        // A non-OK result, such as the user leaving the reader, still goes through
                        // error handling. If ReadID recorded no errors, this ends as an
                        // UNKNOWN_ERROR failure.
                        val errors = ReadID.getErrors()
                        handleReadIDErrors(errors, listener)
                    }
                }
            }
        }
    }

    /**
     * The listener gets onFailure whether the skip request succeeds or fails, so callers cannot
     * tell the two outcomes apart. Only the log shows which one happened.
     */
    private fun skipNfc(listener: NfcListener, errorFailure: NFCError? = null) {
        MJCS.logD(TAG,"skipNfcCalled -> Called -> errorCode:${errorFailure?.errorCode} message:${errorFailure?.message}")

        // With no error given, an empty message is sent to the skip endpoint.
        val message = errorFailure?.message ?: ""
        enterpriseService.skipNfc(message, journeyId, object : EnterpriseServiceListener<Void> {
            override fun onSuccess(result: Void?) {
                MJCS.logD(TAG,"skipNfcCalled -> Success")
                // A null errorFailure is replaced by an UNKNOWN_ERROR internal error before it is
                // reported.
                listener.onFailure(errorFailure ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name,""), nextRequiredAction)
                listener.onFailure(errorFailure ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name,""), newRequiredAction)
            }

            override fun onError(errorCode: Int, message: String) {
                MJCS.logD(TAG,"skipNfcCalled -> Error -> Code: $errorCode -> Message: $message")
                listener.onFailure(errorFailure ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name,""), nextRequiredAction)
                listener.onFailure(errorFailure ?: NFCInternalError(ErrorCode.UNKNOWN_ERROR.name,""), newRequiredAction)
            }
        })
    }

    /**
     * True means call the skip endpoint and report failure. False means the read still counts as
     * success. The when expression covers every ErrorCode without an else branch, so a new enum
     * constant fails to compile until it is handled here.
     */
    private fun shouldSkip(error: String): Boolean {
        // valueOf throws IllegalArgumentException for a name that is not in ErrorCode. The only
        // caller passes errorCode values that mapError built from enum names.
        val skip = when (ErrorCode.valueOf(error)) {
            ErrorCode.SERVER_ERROR -> true
            ErrorCode.AUTHORIZATION_ERROR -> true
            ErrorCode.SESSION_EXPIRED -> true
            ErrorCode.BACKGROUND_TIMEOUT -> true
            ErrorCode.CANCELED -> true
            ErrorCode.UNKNOWN_ERROR -> true
            ErrorCode.NFC_ACCESS_CONTROL_ERROR -> true
            ErrorCode.NOT_SUPPORTED_DOCUMENT -> true
            ErrorCode.NO_CHIP -> true
            ErrorCode.NFC_ERROR -> true
            ErrorCode.UNKNOWN_DOCUMENT -> true
            ErrorCode.CONNECTION_ERROR -> true
            ErrorCode.CAMERA_PERMISSION_DENIED -> true
            ErrorCode.PASSIVE_AUTHENTICATION_ERROR -> false
            ErrorCode.CLONE_DETECTION_ERROR -> false
            ErrorCode.DOCUMENT_EXPIRED -> false
        }
        MJCS.logD(TAG,"shouldSkipNFC() -> error:$error -> calling skip endpoint:$skip")
        return skip
    }

    /**
     * Server, authorization, session, timeout and connection codes become NFCNetworkError.
     * CANCELED becomes NFCCancelledException, DOCUMENT_EXPIRED becomes NFCDocumentExpired, and all
     * others become NFCInternalError. Each errorCode string is the enum name, which shouldSkip
     * parses back.
     */
    private fun mapError(error: ErrorCode, message: String): NFCError {
        return when (error) {
            ErrorCode.SERVER_ERROR -> NFCNetworkError(ErrorCode.SERVER_ERROR.name, message)
            ErrorCode.AUTHORIZATION_ERROR -> NFCNetworkError(ErrorCode.AUTHORIZATION_ERROR.name, message)
            ErrorCode.SESSION_EXPIRED -> NFCNetworkError(ErrorCode.SESSION_EXPIRED.name, message)
            ErrorCode.BACKGROUND_TIMEOUT -> NFCNetworkError(ErrorCode.BACKGROUND_TIMEOUT.name, message)
            ErrorCode.CANCELED -> NFCCancelledException(error.name, message)
            ErrorCode.UNKNOWN_ERROR -> NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, message)
            ErrorCode.NFC_ACCESS_CONTROL_ERROR -> NFCInternalError(ErrorCode.NFC_ACCESS_CONTROL_ERROR.name, message)
            ErrorCode.NOT_SUPPORTED_DOCUMENT -> NFCInternalError(ErrorCode.NOT_SUPPORTED_DOCUMENT.name, message)
            ErrorCode.NO_CHIP -> NFCInternalError(ErrorCode.NO_CHIP.name, message)
            ErrorCode.NFC_ERROR -> NFCInternalError(ErrorCode.NFC_ERROR.name, message)
            ErrorCode.UNKNOWN_DOCUMENT -> NFCInternalError(ErrorCode.UNKNOWN_DOCUMENT.name, message)
            ErrorCode.CONNECTION_ERROR -> NFCNetworkError(ErrorCode.CONNECTION_ERROR.name, message)
            ErrorCode.CAMERA_PERMISSION_DENIED -> NFCInternalError(ErrorCode.CAMERA_PERMISSION_DENIED.name, message)
            ErrorCode.PASSIVE_AUTHENTICATION_ERROR -> NFCInternalError(ErrorCode.PASSIVE_AUTHENTICATION_ERROR.name, message)
            ErrorCode.CLONE_DETECTION_ERROR -> NFCInternalError(ErrorCode.CLONE_DETECTION_ERROR.name, message)
            ErrorCode.DOCUMENT_EXPIRED -> NFCDocumentExpired(errorCode = error.name, message = message)
        }
    }

    private fun handleReadIDErrors(errors: Map<ErrorCode, String>, listener: NfcListener) {
        // Only the first entry is used; which entry comes first depends on the iteration order of
        // the map ReadID returns.
        val mappedError = errors.entries.firstOrNull()?.let {
            mapError(it.key, it.value)
        }

        val errorCode = mappedError?.errorCode
        // For example, {DOCUMENT_EXPIRED: msg} maps to NFCDocumentExpired, shouldSkip returns
        // false and the listener gets onSuccess. {NO_CHIP: msg} returns true and goes to skipNfc.
        if (mappedError != null && errorCode != null) {
            MJCS.logD(TAG,"responseHandler() -> resultCode:${mappedError.errorCode} -> Unknown Reason")
            if (shouldSkip(errorCode)) {
                skipNfc(listener, errorFailure = mappedError)
            } else {
                listener.onSuccess(nextRequiredAction)
                listener.onSuccess(newRequiredAction)
            }
        } else {
            // An empty map leaves mappedError null, so skipNfc reports an UNKNOWN_ERROR failure.
            skipNfc(listener, errorFailure = mappedError)
        }
    }

    private fun handleResponse(responseUpload: ResponseUpload): Any {
        val documentNumber = responseUpload.entryData?.get("ExtractedFields.DocumentNumber")
        val bodyData = responseUpload.entryData?.get("ExtractedFields.BirthDate")
        // Cuts the first two characters and removes dashes, so 1990-05-17 becomes 900517. This
        // matches the YYMMDD format set in getConfiguration.
        val dateOfBirth = bodyData?.drop(2)?.replace("-","")

        val bodyExpiryDate = responseUpload.entryData?.get("ExtractedFields.ExpiryDate")
        val dateOfExpiry = bodyExpiryDate?.drop(2)?.replace("-","")

        MJCS.logD(TAG,"handleResponse -> documentNumber: $documentNumber -> DOB: $dateOfBirth -> expiryDate: $dateOfExpiry")
        // If any part of the access key is missing, this returns an error object, and
        // startActivityForResult skips NFC instead of launching the reader.
        if (documentNumber.isNullOrEmpty() || dateOfBirth.isNullOrEmpty() || dateOfExpiry.isNullOrEmpty()) {
            return NFCInternalError(ErrorCode.UNKNOWN_ERROR.name, "Access data is null or empty")
        }

        // A missing or unrecognised type string defaults to ID_CARD.
        val documentType = when (responseUpload.entryData?.get("ExtractedFields.DocumentType")){
            "National Identification Card" -> DocumentType.ID_CARD
            "Driving License" -> DocumentType.DRIVERS_LICENSE
            "Visa" -> DocumentType.VISA
            "Passport" -> DocumentType.PASSPORT
            else -> DocumentType.ID_CARD
        }
        // The chip access key is built from the document number, birth date, expiry date and
        // document type.
        val icaoKey = ICAONFCAccessKey(
            documentNumber,
            dateOfBirth,
            dateOfExpiry,
            documentType
        )

        // Turns off ReadID's verification, face image and security result displays.
        return  NFCConfiguration().apply {
            setNFCAccessKey(icaoKey)
            setShowVerificationResultEnabled(false)
            setShowFaceImageEnabled(false)
            setShowSecurityResultEnabled(false)
            setNFCResultMode(NFCResultMode.NONE)
        }
    }

    private fun getConfiguration(): Configuration {
        return Configuration().apply {
            // The endpoint path is appended directly to baseUrl, so the base URL needs a trailing
            // slash. startActivityForResult has already rejected a null base URL before this runs.
            setBaseUrl("${enterpriseService.baseUrl}idscanenterprisesvc/odata/v1/ODataServlet/")
            // The access key is the journey id and the credential token joined by a colon.
            setAccessKey("$journeyId:${enterpriseService.credentials?.token}")
            setDateFormat(DateFormat.YYMMDD)
            setPinningEnabled(false)
        }
    }
    /**
     * The deprecated overloads have empty default bodies, so an implementer only has to provide
     * the Action-based methods. NFCScanning calls both forms for every event.
     */
    interface NfcListener{
        fun onFailure(error: NFCError, action: Action)
        fun onSuccess(action: Action)

        @Deprecated("Use onSuccess(action: Action) instead")
        fun onSuccess(action: RequiredAction.Action) {}

        @Deprecated("Use onFailure(error: NFCError, action: Action) instead")
        fun onFailure(error: NFCError, action: RequiredAction.Action) {}
    }
}
