/*
 * Runs an identity journey against the enterprise service: start builds the service and fetches
 * the definitions, then onAction and runAction choose a scanner, liveness or NFC flow for each
 * required action. The captured image, from smart capture through the performer or from a still
 * that may pass through manual extraction, goes to upload and submit, and onResponse takes the
 * server's next required action until Action.None leads to getJourney. The journeyId, action,
 * scannerType, lastRequest and loadingFragment fields carry state from one step to the next.
 * Posted callbacks and finishWithError check isRunning, so work that arrives after the journey has
 * ended is dropped.
 */
package com.wellenix.mjcs.customerJourney

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.OnDocumentSubmittedListener
import com.renvovo.idscan.bento.enterprice.RequestDocumentSend
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.listeners.EnterpriseServiceListener
import com.renvovo.idscan.bento.enterprice.listeners.OnGetJourneyListener
import com.renvovo.idscan.bento.enterprice.listeners.OnJourneyDefinitionCallback
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.wellenix.bento.annotation.Internal
import com.wellenix.ides.Document
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.R
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.nfc.NFCError
import com.wellenix.mjcs.nfc.NFCScanning
import com.wellenix.mjcs.liveness.OnlineLivenessFragment
import com.wellenix.mjcs.performer.Frame
import com.wellenix.mjcs.performer.PerformerScannerContract
import com.wellenix.mjcs.performer.SmartCapturePerformer
import com.wellenix.mjcs.scanner.ScannerError
import com.wellenix.mjcs.util.IdesUtil
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType

/**
 * The journey logic: asks the server for the journey definitions, then runs each action that the
 * server requires (document sides, selfie, liveness, NFC) on the view and uploads its result, until
 * the server requires none; the journey is then fetched and handed to the view.
 * Server answers arrive on the network threads and are handled on the main thread.
 */
@Internal
class CustomerJourneyStory(
    private val view: JourneyViewContract.View,
    private val context: Context,
    private val config: CustomerJourneyConfig,
    private val navigator: CustomerJourneyNavigator = DefaultCustomerJourneyNavigator()
) : JourneyViewContract.Journey, PerformerScannerContract.Scanner {

    /**
     * onMain posts server answers and the smart capture result through this handler; destroy
     * clears its queue.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Set only in start, so any action, upload or journey fetch before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var service: EnterpriseService
    /**
     * Receives this class as its Scanner, which is how results come back through
     * onPerformingFinished and onError.
     */
    private val performer = SmartCapturePerformer(this)
    private var scannerType = ScannerType()
    /**
     * The action being run; upload reads it to pick the selfie or document image slot and the A4
     * source, and openScanner records it in the metadata.
     */
    private var action: Action = Action.FrontSide
    /**
     * Empty until a server response carries an id; upload uses that emptiness to choose between
     * naming the definition and naming the journey.
     */
    private var journeyId = ""
    /**
     * Kept so that the progress dialog's positive button can send the same request again.
     */
    private var lastRequest: RequestDocumentSend? = null
    /**
     * Non-null only while a navigator-supplied loading screen is shown; onUploadError sends errors
     * to it instead of ending the journey.
     */
    private var loadingFragment: CustomerJourneyLoadingFragment? = null

    /**
     * Written from several callbacks and read in onFrameReady and onPerformingFinished; Volatile
     * makes each write visible across threads.
     */
    @Volatile
    private var isSmartCaptureEnabled = false

    /**
     * Cleared by destroy, by finishWithError and once the journey is fetched; after that, onMain
     * and onFrameReady drop their work.
     */
    @Volatile
    private var isRunning = false

    /**
     * Null when MetadataManager holds no metadata or holds another type; the metadata steps are
     * then skipped, and onPerformingFinished returns early.
     */
    private val metadata: MjcsMetadata?
        get() = MetadataManager.mjcsMetadata as? MjcsMetadata

    override fun start() {
        isRunning = true
        service = EnterpriseService.Builder(context)
            .baseUrl(config.baseUrl)
            .credentials(config.credentials)
            .certificates(config.certificates)
            .build()
        // Every journey begins with the front of the document; the server's definitions come first
        service.getPossibleJourneyDefinitions(object : OnJourneyDefinitionCallback {
            // The view gets a copy of the offered definitions before the journey's first action
            // starts.
            override fun onSuccess(definitions: List<JourneyDefinition>) = onMain {
                view.notifyDefinition(ArrayList(definitions))
                onAction(Action.FrontSide.reset(), null)
            }

            override fun onError(errorCode: Int, message: String) = onMain { finishWithError(errorCode, message) }
        })
    }

    override fun destroy() {
        // Clearing isRunning first makes any server answer still in flight a no-op through onMain,
        // and removing the queued messages drops blocks already posted.
        isRunning = false
        performer.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    override fun onBackPressed() {
        // A user exit is reported as ERROR_CANCELLED; finishWithError ignores it if the journey
        // has already ended.
        finishWithError(ERROR_CANCELLED, context.getString(R.string.MJCS_error_exit_journey))
    }

    override fun isRunning(): Boolean = isRunning

    /**
     * Shows the navigator's screen for the action first, if it has one; the action runs once that
     * screen is finished.
     */
    private fun onAction(action: Action, responseUpload: ResponseUpload?) {
        // Stored before the navigator is asked, so upload and openScanner see this action even
        // while a navigator screen is shown.
        this.action = action
        MJCS.logD(TAG, "onAction() -> ${action.rawAction}")
        view.notifyAction(action)
        view.setHelpState(action)
        // If the navigator has no screen for this action, it runs at once; otherwise the screen's
        // hooks are wired first and runAction waits until the screen calls finish.
        val fragment = navigator.actionBefore(action, responseUpload) ?: return runAction(action, responseUpload)
        fragment.onFinish = {
            view.removeFragment(fragment)
            runAction(action, responseUpload)
        }
        // Ending from this screen takes the back-button path, so it reports ERROR_CANCELLED.
        fragment.onEndCustomerJourney = {
            view.removeFragment(fragment)
            onBackPressed()
        }
        view.showInjectedFragment(fragment)
    }

    private fun runAction(action: Action, responseUpload: ResponseUpload?) {
        when (action) {
            Action.FrontSide -> openScanner(ScannerType.Factory.getFrontScanner(R.string.MJCS_journey_action_front))
            Action.BackSide -> openScanner(ScannerType.Factory.getBackScanner(R.string.MJCS_journey_action_back))
            Action.AddressDocument -> openScanner(ScannerType.Factory.getProofOfAddressScanner(R.string.MJCS_journey_action_poa))
            Action.Selfie -> openScanner(ScannerType.Factory.getSelfieScanner(R.string.MJCS_journey_action_selfie))
            Action.PassiveLiveness -> openScanner(ScannerType.Factory.getPassiveLiveness(R.string.MJCS_journey_action_selfie, 0))
            Action.Liveness -> {
                view.closeCamera()
                // Requires the server response that named this action; the !! throws when
                // responseUpload is null.
                view.openLiveness(livenessListener, responseUpload!!, service, service.credentials!!, journeyId)
            }
            Action.NfcScan -> {
                view.closeCamera()
                view.showNFC(journeyId, service, responseUpload!!, nfcListener)
            }
            // None means the server requires nothing more, so the finished journey is fetched.
            Action.None -> getJourney()
            else -> finishWithError(ERROR_UNKNOWN_ACTION, "Unknown required action: ${action.rawAction}")
        }
    }

    private fun openScanner(type: ScannerType) {
        // The SDK config overrides the factory settings: if manual capture is disabled the capture
        // button is hidden; otherwise a visible button with a non-zero show delay gets the
        // configured appear time, and a zero delay stays immediate.
        scannerType = type.apply {
            qualityCheckConfig = config.documentScannerConfig.qualityCheckConfig
            if (config.documentScannerConfig.manualCaptureDisabled) {
                isCaptureButtonVisible = false
            } else if (isCaptureButtonVisible && captureButtonShowDelay != 0L) {
                captureButtonShowDelay = config.documentScannerConfig.manualCaptureAppearTime
            }
        }
        performer.isIdesCroppingRequired = scannerType.isIdesCroppingRequired
        // Each scanner starts a fresh metadata record tagged with the current step as a smart
        // capture; onStill later switches it to manual.
        metadata?.apply {
            reset()
            step = action
            captureType = MjcsMetadata.CaptureType.SMART_CAPTURE
        }
        // Only scanner types that process frames enable smart capture; for the others onFrameReady
        // drops every frame.
        isSmartCaptureEnabled = scannerType.isFrameProcessing
        view.updateCameraConfiguration(scannerType)
        view.openCamera()
    }

    override fun onFrameReady(array: ByteArray, width: Int, height: Int) {
        if (!isSmartCaptureEnabled || !isRunning) {
            return
        }
        metadata?.apply {
            setSmartCaptureStartTime()
            setIdesProcessingStartTime()
            incrementSmartCaptureFrameCount()
        }
        performer.onFrameReady(Frame(scannerType.type, array), width, height)
    }

    override fun onPerformingFinished(document: Document) {
        // Without MjcsMetadata the result is dropped and smart capture stays enabled for the next
        // frames.
        val mjcsMetadata = metadata ?: return
        mjcsMetadata.setIdesProcessingTime()
        // Quality errors are shown for the configured period and draw attention to the help; the
        // trailing block handles the document that the check lets through.
        IdesUtil.idesQualityCheck(document, scannerType, mjcsMetadata, showQualityError = { error ->
            QualityCheckErrorHandler.handleDocumentQualityErrors(
                error.errorKey,
                scannerType.qualityCheckConfig.errorDisplayPeriodMilliseconds,
                showError = { view.showSmartCaptureError(it) },
                hideError = { view.hideSmartCaptureError() },
                focusOnError = { view.animateHelp(true) }
            )
        }) {
            val image = document.documentImage
            // The flag is cleared as soon as a document with an image is seen, so results for
            // later frames find it false and upload nothing; a document without an image leaves
            // capture running.
            if (isSmartCaptureEnabled && image != null) {
                isSmartCaptureEnabled = false
                mjcsMetadata.setSmartCaptureTime()
                // Stopping the feed, showing success and uploading run on the main thread, after
                // the isRunning check in onMain.
                onMain {
                    view.stopFrameFeed()
                    view.showSmartCaptureSuccess()
                    upload(image)
                }
            }
        }
    }

    override fun onError(message: String) {
        MJCS.logE(TAG, "onError() -> $message")
        // Any camera or engine error ends the journey with ERROR_SCANNER.
        onMain { finishWithError(ERROR_SCANNER, message) }
    }

    override fun cancelSmartCapture() {
        performer.cancel()
        QualityCheckErrorHandler.destroy()
    }

    /**
     * Turning the pipeline off also clears the view's error state; turning it on restarts the
     * frame feed.
     */
    override fun setSmartCapturePipeline(on: Boolean) {
        isSmartCaptureEnabled = on
        if (!on) {
            cancelSmartCapture()
            view.resetErrorState()
        } else {
            view.startFrameFeed()
        }
    }

    /**
     * A still of a document goes to manual extraction first; a face is uploaded as it is.
     */
    override fun onStill(bitmap: Bitmap) {
        // Smart capture is stopped first, so a late performer result cannot upload a second image.
        isSmartCaptureEnabled = false
        performer.cancel()
        metadata?.captureType = MjcsMetadata.CaptureType.MANUAL_CAPTURE
        // A selfie still is uploaded directly, passive liveness goes to its own endpoint, and
        // every other type passes through manual extraction before upload.
        when (scannerType.type) {
            ScannerType.Type.SELFIE -> upload(bitmap)
            ScannerType.Type.PASSIVE_LIVENESS -> submitPassiveLiveness(bitmap)
            else -> view.openManualExtraction(bitmap, scannerType.maxEdgeLength, scannerType.rotation)
        }
    }

    override fun onManualExtractionFinish(documentBitmap: Bitmap?) {
        // A null bitmap means extraction gave no document, so the camera is reopened for another
        // try.
        if (documentBitmap == null) {
            view.openCamera()
        } else {
            upload(documentBitmap)
        }
    }

    override fun progressDialogPositiveClicked() {
        view.dismissDialog()
        lastRequest?.let { submit(it) }
    }

    override fun progressDialogNegativeClicked() {
        view.dismissDialog()
        onBackPressed()
    }

    /**
     * The first upload of a journey names its definition; later ones name the journey the server
     * gave. The view may add data to every request.
     */
    private fun upload(image: Bitmap) {
        val request = RequestDocumentSend()
        // The image slot depends on the stored action, not on scannerType.
        if (action == Action.Selfie) {
            request.setSelfieImage(image)
        } else {
            request.setDocumentImage(image)
        }
        if (action == Action.AddressDocument) {
            request.setSource(RequestDocumentSend.Source.A4_SCANNER)
        }
        // If the configured definition id is also empty, the first upload carries neither a
        // definition nor a journey id.
        if (journeyId.isEmpty()) {
            if (config.journeyDefinitionId.isNotEmpty()) {
                request.setJourneyDefinition(config.journeyDefinitionId)
            }
        } else {
            request.setJourneyId(journeyId)
        }
        // The view gets a fresh modifier and may return it with extra data, or return null to add
        // nothing.
        view.notifyRequest(EnterpriseRequestModifier())?.let { request.addAdditionalDataList(it.additionalData) }
        submit(request)
    }

    private fun submit(request: RequestDocumentSend) {
        lastRequest = request
        // showLoading does nothing while a loading screen is up, so a retry keeps the existing
        // screen and its first retry action.
        showLoading(action) { submit(request) }
        service.submitDocument(request, object : OnDocumentSubmittedListener {
            override fun onDocumentUploadedResponse(response: ResponseUpload?) = onMain {
                hideLoading()
                // A null response ends the journey directly rather than through onUploadError, so
                // no retry is offered.
                if (response == null) {
                    finishWithError(EnterpriseService.EXCEPTION_ERROR, "Empty response")
                } else {
                    onResponse(response)
                }
            }

            override fun onError(errorCode: Int, message: String) = onMain { onUploadError(errorCode, message) }
        })
    }

    private fun submitPassiveLiveness(image: Bitmap) {
        showLoading(Action.PassiveLiveness) { submitPassiveLiveness(image) }
        service.submitPassiveLiveness(journeyId, image, object : EnterpriseServiceListener<ResponseUpload> {
            override fun onSuccess(result: ResponseUpload?) = onMain {
                when {
                    result == null -> onUploadError(EnterpriseService.EXCEPTION_ERROR, "Empty response")
                    // When a loading screen is shown, a result flagged as an error goes to that
                    // screen, which stays up for a retry; without one, the result reaches
                    // onResponse, which ends the journey.
                    loadingFragment != null && result.isHasError -> loadingFragment?.onError(result.passiveLivenessError)
                    else -> {
                        hideLoading()
                        onResponse(result)
                    }
                }
            }

            override fun onError(errorCode: Int, message: String) = onMain { onUploadError(errorCode, message) }
        })
    }

    private fun showLoading(action: Action, retry: () -> Unit) {
        if (loadingFragment == null) {
            // The navigator may supply no screen; loadingFragment then stays null and upload
            // errors end the journey.
            loadingFragment = navigator.onUploadStarted(action)?.also {
                it.onRetry = retry
                // Finishing the loading screen only hides it; the upload's response is still
                // handled when it arrives.
                it.onFinish = { hideLoading() }
                it.onEndCustomerJourney = { onBackPressed() }
                view.showInjectedFragment(it)
            }
        }
    }

    private fun hideLoading() {
        loadingFragment?.let { view.removeFragment(it) }
        loadingFragment = null
    }

    /**
     * A loading screen shows the error and offers the retry; without one the journey fails.
     */
    private fun onUploadError(errorCode: Int, message: String) {
        MJCS.logE(TAG, "upload -> Code: $errorCode -> Message: $message")
        // The elvis works because onError returns Unit, so while a loading screen exists the call
        // never falls through to finishWithError.
        loadingFragment?.onError(errorCode, message) ?: finishWithError(errorCode, message)
    }

    private fun onResponse(response: ResponseUpload) {
        // The journey id is kept even from an error response, so finishWithError can report it.
        response.journeyId?.let { journeyId = it }
        if (response.isHasError) {
            finishWithError(EnterpriseService.EXCEPTION_ERROR, response.toString())
        } else {
            // The server's next required action drives the loop; Action.None ends it through
            // getJourney.
            onAction(response.requiredAction2, response)
        }
    }

    /**
     * These callbacks call into the story directly, without onMain and its isRunning check.
     */
    private val livenessListener = object : OnlineLivenessFragment.OnResultLivenessListener {
        override fun onResult(result: ResponseUpload) {
            view.hideLivenessDialog()
            hideLoading()
            onResponse(result)
        }

        override fun onNetworkError(code: Int, message: String) = onUploadError(code, message)

        override fun onCancelled() = onBackPressed()

        override fun onScannerError(scannerError: ScannerError) = finishWithError(scannerError.code, scannerError.message)

        // The retry fetches the view's current liveness retry action and then invokes it.
        override fun onUploadStarted() = showLoading(Action.Liveness) { view.livenessRetryAction()() }
    }

    private val nfcListener = object : NFCScanning.NfcListener {
        // NFC success and failure both continue with the action that the NFC screen passes back,
        // with no server response; a failure is only logged.
        override fun onSuccess(action: Action) = onMain { onAction(action, null) }

        override fun onFailure(error: NFCError, action: Action) = onMain {
            MJCS.logD(TAG, "NFC -> ${error.errorCode}: ${error.message}")
            onAction(action, null)
        }
    }

    private fun getJourney() {
        view.closeCamera()
        service.getJourney(journeyId, onGetJourneyListener = object : OnGetJourneyListener {
            override fun onGetJourney(journey: ResponseJourney?) = onMain {
                // isRunning is cleared before the hand-over, so later errors or callbacks are
                // ignored.
                isRunning = false
                view.finish(journey, journeyId)
            }

            override fun onError(errorCode: Int, message: String) = onMain { finishWithError(errorCode, message) }
        })
    }

    private fun finishWithError(code: Int, message: String) {
        // Only the first end is reported; later calls find isRunning false and do nothing.
        if (isRunning) {
            isRunning = false
            performer.cancel()
            view.finishWithError(code, message, journeyId)
        }
    }

    private fun onMain(block: () -> Unit) {
        // isRunning is checked when the block runs, not when it is posted, so answers arriving
        // after the end are dropped.
        mainHandler.post { if (isRunning) block() }
    }

    companion object {
        private val TAG = CustomerJourneyStory::class.java.simpleName

        /**
         * The codes the journey ends with besides the server's: the user left it (as the document
         * scanner's), a camera or engine failure, and an action that the SDK does not know.
         */
        const val ERROR_CANCELLED = 6
        const val ERROR_SCANNER = 5
        const val ERROR_UNKNOWN_ACTION = 7
    }
}
