/*
 * Hosts a customer journey: onCreate reads the config from the intent, fills the shared metadata,
 * asks MjcsEventService for the service, then builds a CustomerJourneyStory with itself as the
 * view and starts it. From then on the story drives the screen through the View methods (camera,
 * manual extraction, liveness, NFC, dialogs), and the activity hands camera callbacks (frames,
 * stills, errors, cancel) back to the story. Only one camera fragment is held at a time, because
 * each new configuration closes the one before. A main-looper handler holds the delayed display of
 * the capture button and is cleared whenever the camera closes and on destroy. finish and
 * finishWithError report the end through the service's listener and close the screen.
 */
package com.wellenix.mjcs.customerJourney

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Window
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.metadata.GeneralMetadata
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.renvovo.idscan.bento.enterprice.response.ResponseJourney
import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition
import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.view.FrameViewState
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCSActivity
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.liveness.OnlineLivenessFragment
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.nfc.NFCScanning
import com.wellenix.mjcs.ui.ProgressOverlay
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import com.wellenix.mjcs.ui.SmartCaptureSuccessView
import com.wellenix.mjcs.ui.editor.ManualExtractionArguments
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import com.wellenix.mjcs.util.ProfileUtil
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.getStringValue
import com.wellenix.mjcs.util.isSafeToShow
import com.wellenix.mjcs.util.setHelpListener
import java.util.ArrayList

/**
 * The screen of a whole customer journey, started with its [CustomerJourneyConfig] in
 * [EXTRA_CONFIG]. It shows what the journey asks for (camera, manual extraction, liveness, NFC and
 * the navigator's screens) and hands the journey's requests and its end to the host's
 * CustomerJourneyEventListener through MjcsEventService.
 */
class CustomerJourneyActivity : MJCSActivity(), JourneyViewContract.View, Callback,
    ManualExtractionFragment.BoundsEditorFragmentListener {

    /**
     * Read from the intent in onCreate; notifyDefinition may later overwrite its
     * journeyDefinitionId with the host's choice.
     */
    private lateinit var config: CustomerJourneyConfig
    private lateinit var journey: CustomerJourneyStory
    /**
     * Stays null until the registration callback in onCreate runs; every listener call below goes
     * through ?., so nothing reaches the host before then.
     */
    private var service: MjcsEventService? = null
    /**
     * The last configuration the journey sent, kept so onCameraReady and the reopening after an
     * empty manual extraction use the same settings.
     */
    private var scannerType = ScannerType()
    /**
     * The step last announced by notifyAction; it is handed to the host with each enterprise
     * request.
     */
    private var action: Action = Action.FrontSide
    private var helpState: Action = Action.FrontSide
    private var cameraFragment: CameraFragment? = null
    private var livenessFragment: OnlineLivenessFragment? = null
    private var nfcScanning: NFCScanning? = null
    /**
     * Kept so onActivityResult can pass the NFC screen's result back to the same listener.
     */
    private var nfcListener: NFCScanning.NfcListener? = null
    private var dialog: ProgressOverlay? = null
    /**
     * Posts only the delayed display of the capture button; because that post reads cameraFragment
     * when it runs, it is cleared on close so that it cannot show the button early on a newer
     * camera.
     */
    private val cameraHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        // A recreated journey screen starts its journey again, so the screens of the journey before
        // (a navigator's or liveness screen, which only that journey can finish) are not restored.
        super.onCreate(null)
        // A window feature must be requested before setContentView, so these two lines keep this
        // order.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_fragment)

        // With no config in the intent the screen fails at once, before any metadata is set or any
        // journey is made.
        config = intent.getParcelableExtra(EXTRA_CONFIG)
            ?: throw IllegalArgumentException("$EXTRA_CONFIG is missing")

        // These metadata holders are shared singletons, so a new journey screen replaces whatever
        // a screen before it set; they are filled before the journey starts.
        MetadataManager.mjcsMetadata = MjcsMetadata(this)
        MetadataManager.generalMetadata = GeneralMetadata(applicationContext).apply {
            profileVersion = ProfileManager.listProfiles().firstOrNull()?.version ?: ""
            profileDescriptorJson = ProfileUtil.getDescriptor()
            // Each quality-check switch is written as "1" or "0"; for example, enableBlur true
            // gives blurEnabled "1".
            config.documentScannerConfig.qualityCheckConfig.apply {
                blurEnabled = if (enableBlur) "1" else "0"
                glareEnabled = if (enableGlare) "1" else "0"
                lowResEnabled = if (enableDistance) "1" else "0"
                boundaryEnabled = if (enableBoundary) "1" else "0"
            }
            setImplementationType("CUSTOMER_JOURNEY")
        }

        MjcsEventService.registerService(this) { service = it }

        // The story is created only after the metadata has been filled and the service has been
        // asked for, so its first steps already find both.
        journey = CustomerJourneyStory(this, applicationContext, config)
        journey.start()
    }

    override fun onDestroy() {
        // The pending capture-button post is dropped first, so that nothing touches the camera
        // while the journey and the error handler are torn down.
        cameraHandler.removeCallbacksAndMessages(null)
        journey.destroy()
        QualityCheckErrorHandler.destroy()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // super is not called, so Back never closes the screen by itself; the journey decides
        // whether to go back or cancel.
        journey.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are handed on only while an NFC listener is set; any other result goes no
        // further than super.
        val listener = nfcListener ?: return
        nfcScanning?.responseHandler(requestCode, resultCode, data, listener)
    }

    // ---- the end of the journey

    override fun finish(resultResponse: Parcelable?, journeyID: String) {
        // A ResponseJourney result is reported as completed; anything else, null included, is
        // reported as failed with EXCEPTION_ERROR, and the screen closes in both cases, with or
        // without a listener.
        MJCS.logD(TAG, "finish() -> $journeyID")
        val listener = service?.customerJourneyEventListener
        if (resultResponse is ResponseJourney) {
            listener?.onJourneyCompleted(resultResponse)
        } else {
            listener?.onJourneyFailed(CustomerJourneyError(journeyID, EnterpriseService.EXCEPTION_ERROR, "Empty journey"))
        }
        finish()
    }

    override fun finishWithError(code: Int, message: String, journeyID: String) {
        MJCS.logD(TAG, "finishWithError() -> $code: $message")
        val error = CustomerJourneyError(journeyID, code, message)
        // Only ERROR_CANCELLED is reported as a cancel; every other code is reported as a failure.
        if (code == CustomerJourneyStory.ERROR_CANCELLED) {
            service?.customerJourneyEventListener?.onJourneyCanceled(error)
        } else {
            service?.customerJourneyEventListener?.onJourneyFailed(error)
        }
        finish()
    }

    // ---- what the journey tells

    override fun notifyDefinition(state: ArrayList<JourneyDefinition>) {
        // The host's listener picks one definition from the list, and its answer replaces the
        // config's id; with no listener the config keeps its id.
        service?.multiJourneyDefinitionListener?.let { config.journeyDefinitionId = it.onList(state) }
    }

    override fun notifyAction(state: Action) {
        action = state
        MetadataManager.generalMetadata?.step = state
    }

    override fun notifyRequest(state: EnterpriseRequestModifier): EnterpriseRequestModifier? =
        service?.customerJourneyEventListener?.onEnterpriseRequest(state, action) ?: state

    /**
     * The camera's help screen speaks of the side being scanned; it is set when the camera is ready.
     */
    override fun setHelpState(helpState: Action) {
        this.helpState = helpState
    }

    // ---- fragments

    override fun showInjectedFragment(fragment: Fragment) {
        // add puts the fragment on top of what is shown, whereas show replaces it; commitNow runs
        // the change at once, even after the state has been saved.
        supportFragmentManager.beginTransaction().add(R.id.root, fragment).commitNowAllowingStateLoss()
    }

    override fun removeFragment(fragment: Fragment) {
        // The isAdded check makes a second removal, or the removal of a fragment that was never
        // shown, do nothing.
        if (fragment.isAdded) {
            supportFragmentManager.beginTransaction().remove(fragment).commitNowAllowingStateLoss()
        }
    }

    private fun show(fragment: Fragment) {
        supportFragmentManager.beginTransaction().replace(R.id.root, fragment).commitNowAllowingStateLoss()
    }

    // ---- camera

    override fun updateCameraConfiguration(cameraConfiguration: ScannerType) {
        // The old camera is closed first so that only one fragment holds this callback; the new
        // one is only built here, and openCamera shows it. Its capture button starts hidden, and
        // onCameraReady may show it later.
        scannerType = cameraConfiguration
        closeCamera()
        cameraFragment = CameraFragment.Builder()
            .allowTapToFocus(true)
            .setInfoButtonVisibility(scannerType.isInfoButtonVisible)
            .setCaptureButtonVisibility(false)
            .setDefaultFacing(scannerType.cameraFacing)
            .setDefaultTemplates(scannerType.template)
            .setPhotoSize(scannerType.photoSize)
            .build().apply {
                registerCallback(this@CustomerJourneyActivity)
            }
    }

    override fun openCamera() {
        // Does nothing when no camera has been built, or when the last one was closed.
        cameraFragment?.let { show(it) }
    }

    override fun closeCamera() {
        // The callback is unregistered before the fragment is removed, so the closed camera sends
        // no more frames or events here.
        cameraHandler.removeCallbacksAndMessages(null)
        cameraFragment?.let {
            it.unregisterCallback()
            removeFragment(it)
        }
        cameraFragment = null
    }

    override fun startFrameFeed() {
        cameraFragment?.isFrameFeedEnabled = true
    }

    override fun stopFrameFeed() {
        cameraFragment?.isFrameFeedEnabled = false
    }

    override fun onCameraReady() {
        // A camera closed before it became ready is ignored.
        val camera = cameraFragment ?: return
        camera.isLogoVisible = MJCS.configuration.mjcsLogoShow
        camera.isFlashButtonVisible = true
        camera.isFacingButtonVisible = scannerType.isSwitchButtonVisible
        camera.isInfoButtonVisible = scannerType.isInfoButtonVisible
        camera.showTemplate(scannerType.template, scannerType.templateDuration)
        // The help screen is on for every side except the back.
        camera.cameraFrameInteraction.onHelpScreenStateChange(helpState != Action.BackSide)
        // A popup message of 0 means none was configured, so the default scanning message is shown
        // instead.
        camera.showPopup(getStringValue(scannerType.popupMessage.takeIf { it != 0 } ?: R.string.MJCS_scanning_message),
            scannerType.popupDuration)
        if (scannerType.isCaptureButtonVisible) {
            // The button appears after the configured delay on whichever camera is current by
            // then.
            cameraHandler.postDelayed({ cameraFragment?.isCaptureButtonVisible = true }, scannerType.captureButtonShowDelay)
        }
        camera.setHelpListener(isFrameProcessing = scannerType.isFrameProcessing,
            cancelSmartCapture = { journey.cancelSmartCapture() }, hideErrors = { hideSmartCaptureError() })
        // Turning manual capture on turns the smart-capture pipeline off, and turning it off turns
        // the pipeline back on.
        camera.cameraFrameInteraction.setManualCaptureStateChangeAction { isEnabled ->
            journey.setSmartCapturePipeline(!isEnabled)
        }
        showSmartCaptureActivated(scannerType.isFrameProcessing)
        // Frames are delivered only when this step processes them.
        camera.isFrameFeedEnabled = scannerType.isFrameProcessing
    }

    override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
        // A missing size is passed on as 0.
        journey.onFrameReady(frame, width ?: 0, height ?: 0)
    }

    override fun onCaptureClicked() {
        // The feed stops while a still is taken, so no frames reach the journey during the
        // capture.
        cameraFragment?.isFrameFeedEnabled = false
    }

    override fun onStill(photo: Bitmap) {
        // The journey gets a new mutable copy of the still, on the UI thread.
        runOnUiThread { journey.onStill(photo.copy(photo.config, true)) }
    }

    override fun onError(exception: Exception?) {
        journey.onError(exception?.message ?: "")
    }

    override fun onCancel() {
        // Cancelling the camera is handled exactly like Back.
        journey.onBackPressed()
    }

    override fun animateId() {
        cameraFragment?.cameraFrameInteraction?.showIdAnimation()
    }

    override fun animateHelp(startAnimate: Boolean) {
        // runOnUiThread runs at once on the UI thread and posts from any other thread, so the
        // journey can call these frame-view changes from either.
        runOnUiThread { cameraFragment?.cameraFrameInteraction?.onHelpStateChange(startAnimate) }
    }

    override fun resetErrorState() {
        // Clears everything an earlier capture error left behind: the error view, the help
        // animation and the quality-check handler.
        hideSmartCaptureError()
        animateHelp(false)
        QualityCheckErrorHandler.destroy()
    }

    override fun showSmartCaptureError(type: SmartCaptureError.SmartCaptureErrorState) {
        runOnUiThread {
            val errorView = SmartCaptureErrorView(this)
            errorView.error = type.errorKey
            cameraFragment?.cameraFrameInteraction?.onStateChange(errorView, FrameViewState.ERROR)
        }
    }

    override fun hideSmartCaptureError() {
        runOnUiThread { cameraFragment?.cameraFrameInteraction?.onStateChange(null, FrameViewState.DEFAULT) }
    }

    override fun showSmartCaptureSuccess() {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onStateChange(SmartCaptureSuccessView(this), FrameViewState.SUCCESS)
        }
    }

    override fun showSmartCaptureActivated(enabled: Boolean) {
        runOnUiThread { cameraFragment?.cameraFrameInteraction?.onSmartCaptureStateChange(enabled) }
    }

    // ---- manual extraction

    override fun openManualExtraction(documentImage: Bitmap, longestEdge: Int, rotation: Int) {
        // The camera is closed before the editor replaces it in the root; the bitmap is handed to
        // the fragment directly, while only the rotation, the cropped flag and the longest-edge
        // limit go in the arguments.
        closeCamera()
        show(ManualExtractionFragment.createInstance(Bundle().apply {
            putInt(ManualExtractionArguments.EXTRA_ROTATION, rotation)
            putBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED, true)
            putInt(ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT, longestEdge)
        }).apply {
            setMemoryBitmap(documentImage)
            setBoundsEditorFragmentListener(this@CustomerJourneyActivity)
        })
    }

    override fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int) {
        // A null image means the editor gave nothing back, so the camera is built again with the
        // last configuration; the journey gets the result in either case.
        removeFragment(fragment)
        if (image == null) {
            updateCameraConfiguration(scannerType)
        }
        journey.onManualExtractionFinish(image)
    }

    // ---- liveness and NFC

    override fun openLiveness(
        livenessListener: OnlineLivenessFragment.OnResultLivenessListener,
        uploadRequest: ResponseUpload,
        service: EnterpriseService,
        credentials: Credentials,
        journeyId: String
    ) {
        // The fragment is kept so the retry and cancel actions below can reach it.
        OnlineLivenessFragment(service, credentials, livenessListener, uploadRequest, journeyId).let {
            livenessFragment = it
            show(it)
        }
    }

    /**
     * With no liveness fragment shown, both actions are empty and do nothing.
     */
    override fun livenessRetryAction(): () -> Unit = livenessFragment?.retryAction() ?: {}

    override fun livenessCancelAction(): () -> Unit = livenessFragment?.cancelAction() ?: {}

    override fun hideLivenessDialog() {
        livenessFragment?.let { removeFragment(it) }
        livenessFragment = null
    }

    override fun showNFC(
        journeyId: String,
        service: EnterpriseService,
        uploadRequest: ResponseUpload,
        nfcListener: NFCScanning.NfcListener?
    ) {
        // The listener is stored for onActivityResult, and the NFC screen is started only when
        // there is a listener to answer.
        this.nfcListener = nfcListener
        nfcScanning = NFCScanning(this, service, journeyId).apply {
            nfcListener?.let { startActivityForResult(uploadRequest, it) }
        }
    }

    // ---- dialogs

    override fun showDialog(title: Int, message: Int, icon: Int, isCancellable: Boolean) {
        // Any dialog already showing is dismissed, so at most one overlay exists; when showing is
        // not safe, the overlay is still kept so dismissDialog can clear it.
        dismissDialog()
        dialog = ProgressOverlay(this, { journey.progressDialogPositiveClicked() }, { journey.progressDialogNegativeClicked() }).apply {
            setCancelable(isCancellable)
            if (isSafeToShow()) {
                show()
                updateView(getStringValue(title), getStringValue(message), icon, true, TAG)
            }
        }
    }

    override fun dismissDialog() {
        dialog?.dismiss()
        dialog = null
    }

    override fun showRetryDialog(errorMessage: Int) {
        // Despite its name, this shows only a long toast.
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show()
    }

    companion object {
        private val TAG = CustomerJourneyActivity::class.java.simpleName

        /**
         * The Parcelable CustomerJourneyConfig of the journey to run.
         */
        const val EXTRA_CONFIG = "customerJourneyConfig"
    }
}
