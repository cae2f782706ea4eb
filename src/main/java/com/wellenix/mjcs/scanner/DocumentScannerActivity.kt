package com.wellenix.mjcs.scanner

import android.Manifest
import android.app.ProgressDialog
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import androidx.core.app.ActivityCompat
import com.renvovo.idscan.bento.enterprice.metadata.GeneralMetadata
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.bento.annotation.Beta
import com.wellenix.bento.annotation.Internal
import com.wellenix.cameracontroller.Callback
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.cameracontroller.view.FrameViewState
import com.wellenix.ides.Document
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCS.logD
import com.wellenix.mjcs.MJCS.logI
import com.wellenix.mjcs.MJCSActivity
import com.wellenix.mjcs.MjcsEventService
import com.wellenix.mjcs.R
import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.metadata.MjcsMetadata
import com.wellenix.mjcs.ui.SmartCaptureErrorView
import com.wellenix.mjcs.ui.SmartCaptureSuccessView
import com.wellenix.mjcs.ui.editor.ManualExtractionArguments
import com.wellenix.mjcs.ui.editor.ManualExtractionFragment
import com.wellenix.mjcs.util.ProfileUtil
import com.wellenix.mjcs.util.QualityCheckErrorHandler
import com.wellenix.mjcs.util.ScannerType
import com.wellenix.mjcs.util.ScannerType.Factory.getCameraFullHd
import com.wellenix.mjcs.util.ScannerType.Factory.getCameraHighResScanner
import com.wellenix.mjcs.util.ScannerType.Factory.getFrontScanner
import com.wellenix.mjcs.util.ScannerType.Factory.getProofOfAddressScanner
import com.wellenix.mjcs.util.ScannerType.Factory.getSelfieScanner
import com.wellenix.mjcs.util.getStringValue
import com.wellenix.mjcs.util.isProgressDialogVisible
import com.wellenix.mjcs.util.isSafeToShow
import com.wellenix.mjcs.util.setHelpListener

/**
 * @exclude - hiding from public the docs
 *
 * Initial Activity that take care about the "Document Scanner"
 * - Camera
 * - Manual crop
 *
 *
 *
 * Mjcs - IBV
 * IDentity Verification
 **/
class DocumentScannerActivity : MJCSActivity(), Callback, ScannerViewContract.View, ManualExtractionFragment.BoundsEditorFragmentListener {

    private lateinit var service: MjcsEventService
    private lateinit var dialogMessage: String

    /**
     * Camera Fragment is used to display camera and capture picture
     */
    private var cameraFragment: CameraFragment? = null

    /**
     * Manual extraction (crop) fragment
     */
    private var manualExtractionFragment: ManualExtractionFragment? = null

    /**
     * Show progress bar
     */
    private var mProgressDialog: ProgressDialog? = null
    /**
     * This decides what back does: leave the journey while the camera is showing, or return to the
     * camera from manual extraction.
     */
    private var isCameraOpen = true
    private var mStory: ScannerViewContract.Scanner? = null
    private var isManualCaptureEnabled = false
    private var isManualCaptureToggleEnabled = true
    /**
     * This is set by alertNoRectangle, read by the next onCameraReady and cleared when manual
     * extraction opens.
     */
    private var isNoRectangleAlert = false

    /**
     * Creates the Document Scanner Activity with full screen system UI controls
     * manual extraction is handled by ManualExtractionFragment
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        systemUIFlags()
        setContentView(R.layout.activity_fragment)

        val extras = intent.extras
        var mCroppingType = SCANNER_CROP_TYPE_NONE

        if (extras != null) {

            // Default: DOCUMENT SCANNER USER STORY
            USER_STORY = extras.getInt(EXTRA_SCANNER_TYPE, SCANNER_TYPE_STANDARD)

            // This is overwritten on every launch with extras, so it becomes null when the key is
            // absent. It also feeds the quality-check flags below even when the story is not
            // SCANNER_TYPE_CUSTOM.
            sCustomScanner = extras.getParcelable<ScannerType>(EXTRA_SCANNER_CUSTOM)

            mCroppingType = extras.getInt(EXTRA_SCANNER_CROP_TYPE, SCANNER_CROP_TYPE_NONE)

            // getBoolean defaults to false, so with extras present but no toggle key the toggle is
            // off. It stays true only when the intent has no extras at all.
            isManualCaptureToggleEnabled = extras.getBoolean(EXTRA_MANUAL_CAPTURE_TOGGLE)
        }

        // USER_STORY lives in the companion, so without extras it keeps the value a previous
        // instance left, or SCANNER_TYPE_STANDARD on first use.
        sScannerType = when (USER_STORY) {
        // Default: DOCUMENT SCANNER USER STORY
        // STANDARD: Camera Card with Metadata
            SCANNER_TYPE_STANDARD -> getFrontScanner(R.string.MJCS_scanning_message)

        // PROOF of ADDRESS: Camera Paper with Metadata (Full Document Selection)
            SCANNER_TYPE_ADDRESS_OF_PROOF -> {
                getProofOfAddressScanner(R.string.MJCS_journey_action_poa)
            }

        // CAMERA SELFIE: Black Camera Screenshot
            SCANNER_TYPE_SELFIE -> {
                getSelfieScanner(R.string.MJCS_journey_action_selfie)
            }

        // CAMERA FULL HD
            SCANNER_TYPE_CAMERA_FULL_HD -> {
                getCameraFullHd(R.string.MJCS_scanning_message)
            }

            SCANNER_TYPE_CAMERA_HIGH_RESOLUTION -> {
                getCameraHighResScanner(R.string.MJCS_journey_action_poa)
            }

        // CUSTOM: User custom configuration, front scanner if none was given
            SCANNER_TYPE_CUSTOM -> {
                sCustomScanner
                        ?: getFrontScanner(R.string.MJCS_scanning_message)
            }

        // Default: DOCUMENT SCANNER USER STORY
            else -> getFrontScanner(R.string.MJCS_scanning_message)
        }

        // Camera crop type
        // IDES cropping is required only for SCANNER_CROP_TYPE_FULL
        sScannerType.isIdesCroppingRequired = mCroppingType == SCANNER_CROP_TYPE_FULL

        // Extract if user wants to show hint or not
        dialogMessage = extras?.run {
            // When the caller omits EXTRA_ALERT_DIALOG, the popup counts as shown whenever the
            // scanner type already has a non-zero popupDuration. When the popup is off,
            // popupDuration is forced to 0, and onCameraReady reads that as "popup not allowed".
            DIALOG_SHOW = getBoolean(EXTRA_ALERT_DIALOG, sScannerType.popupDuration.toInt() != 0)

            sScannerType.popupDuration = if (DIALOG_SHOW) {
                // The scanner's Long duration passes through Int both as the default and as the
                // stored value. Only a duration that fits in an Int survives unchanged.
                getInt(EXTRA_ALERT_DIALOG_SHOW_TIME, sScannerType.popupDuration.toInt()).toLong()
            } else {
                0L
            }

            // A missing or empty message gives "", which lets the popupMessageString chain below
            // fall through to its other sources.
            getString(EXTRA_ALERT_DIALOG_MESSAGE, "")
        } ?: ""

        extras?.run {
            // An Int extra of -1 equals CAMERA_TRIGGER_OFF after toLong(), which keeps the capture
            // button hidden. 0 shows the button with no delay.
            sScannerType.captureButtonShowDelay = getInt(EXTRA_CAMERA_TRIGGER, sScannerType.captureButtonShowDelay.toInt()).toLong()
            sScannerType.isInfoButtonVisible = getBoolean(EXTRA_CAMERA_HELP_IS_VISIBLE, sScannerType.isInfoButtonVisible);
            sScannerType.isSwitchButtonVisible = getBoolean(EXTRA_CAMERA_SWITCH_IS_VISIBLE, sScannerType.isSwitchButtonVisible);
        }

        // Can be:
        // 1. incoming text (through intent)
        // 2. text coming from build scanner (build scanner string)
        // 3. text coming from MJCS class - default
        sScannerType.popupMessageString = when {
            // Precedence: intent text first, then the scanner's string resource id (0 means none),
            // then a string already set on the scanner, then the default scanning message.
            dialogMessage.isNotBlank() -> dialogMessage

            sScannerType.popupMessage != 0
            -> getStringValue(sScannerType.popupMessage)

            sScannerType.popupMessageString.isNotBlank() -> sScannerType.popupMessageString

            else -> getStringValue(R.string.MJCS_scanning_message)
        }

        // This is false only for CAMERA_TRIGGER_OFF (-1). Any other delay, 0 included, counts as
        // enabled.
        isManualCaptureEnabled = sScannerType.captureButtonShowDelay != CAMERA_TRIGGER_OFF

        logD(TAG, "onCreate() -> ScannerType: $sScannerType")

        // Manual extraction
        manualExtractionFragment = ManualExtractionFragment.createInstance(Bundle().apply {
            putInt(ManualExtractionArguments.EXTRA_ROTATION, sScannerType.rotation)
            putBoolean(ManualExtractionArguments.EXTRA_IS_CROPPED, true)
            putInt(ManualExtractionArguments.EXTRA_MAX_IMAGE_LONGEST_EDGE_LENGHT, sScannerType.maxEdgeLength)
        })

        // Do correct Metadata configuration
        MetadataManager.mjcsMetadata = MjcsMetadata(this)
        MetadataManager.generalMetadata = GeneralMetadata(this)


        MetadataManager.generalMetadata = GeneralMetadata(applicationContext).apply {

            // Version of MJCS
            mjcsVersion = "11.1.0"

            // Version of JMS Profile
            profileVersion = ProfileManager.listProfiles().firstOrNull()?.version ?: ""

            profileDescriptorJson = ProfileUtil.getDescriptor()

            // Low resolution Active or not
            // Blur Active or not
            // Glare Active or not
            // Boundary Active or not
            (sCustomScanner ?: sScannerType).qualityCheckConfig.apply {
                // Metadata stores these flags as the strings "1" and "0". lowResEnabled follows
                // enableDistance.
                blurEnabled = if (enableBlur) "1" else "0"
                glareEnabled = if (enableGlare) "1" else "0"
                lowResEnabled = if (enableDistance) "1" else "0"
                boundaryEnabled = if (enableBoundary) "1" else "0"
            }

            // Implementation Type is
            // DOCUMENT SCANNER: for all user stories
            setImplementationType("DOCUMENT_SCANNER")
        }

        // The story receives sScannerType, so every intent override above must be applied before
        // this line.
        mStory = IdentityScannerStory(this, sScannerType)

        // This must come after mStory is created. Opening the camera calls mStory.onCameraOpen and
        // schedules onCameraReady, which both use the story.
        setUpCamera()
    }

    override fun onStart() {
        super.onStart()

        MjcsEventService.registerService(this) {
            // Every finish overload reads service, so it must not run before this callback has
            // delivered the instance.
            service = it
        }
    }

    override fun onStop() {
        // The story is destroyed here, not in onDestroy. mStory keeps referring to the destroyed
        // story.
        mStory?.run { destroy() }

        dismissProgress()

        // This clears the dialog so the next alertProgress builds a fresh one for this activity.
        mProgressDialog = null

        super.onStop()
    }

    override fun onDestroy() {
        // Destroy Quality Check Handler which counts how many times glare/blur appeared
        QualityCheckErrorHandler.destroy()
        super.onDestroy()
    }

    /**
     * Set up the camera from Document Scanner documentation
     * Keep only the CameraView for extractions
     */
    private fun setUpCamera() {
        // Remove previous Camera Fragment
        cameraFragment?.run {
            supportFragmentManager.beginTransaction().apply {
                // commitNow removes the old fragment synchronously before a new one is built, so
                // two camera fragments never share R.id.root.
                remove(this@run).commitNow()
            }
        }
        cameraFragment = null

        // Set up Camera Fragment for Document Scanner
        cameraFragment = CameraFragment.Builder()
                .allowTapToFocus(true)
                .setInfoButtonVisibility(sScannerType.isInfoButtonVisible)
                .setCaptureButtonVisibility(false)
                .setDefaultFacing(sScannerType.cameraFacing)
                .setDefaultTemplates(sScannerType.template)
                .setPhotoSize(sScannerType.photoSize)
                .build().apply {
                    registerCallback(this@DocumentScannerActivity)
                }

        cameraFragment?.run {
            // This initial value is overridden in onCameraReady, which turns the feed off and
            // re-enables it after a delay for frame-processing scanners.
            isFrameFeedEnabled = sScannerType.isFrameProcessing
        }

        openCamera()
    }

    override fun onResume() {
        super.onResume()

        // Hide system UI flags
        systemUIFlags()

        // Check permission camera to be granted
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Exit journey
            finish(21, "Camera permission missing")
        }
    }

    /**
     * Open manual extraction fragment with custom animation
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param documentImage - bitmap to be cropped
     */
    @Internal
    override fun openManualExtraction(documentImage: Bitmap) {
        try {
            transitionToManualExtraction(documentImage)
        } catch (e: IllegalStateException) {
            // IllegalStateException: Can not perform this action after onSaveInstanceState
            // Retry the transition once before finishing with an error
            logD(TAG, getString(R.string.log_tryng_to_recover, e.localizedMessage))

            try {
                transitionToManualExtraction(documentImage)
            } catch (e: IllegalStateException) {
                // Code 2 marks a failed transition to manual extraction. Code 5 marks a failed
                // transition to the camera.
                finish(2, e.localizedMessage ?: e.toString())
            }
        }

    }

    /**
     * Transition to manual extraction via commit (fragment manager)
     * @param bitmap
     */
    private fun transitionToManualExtraction(bitmap: Bitmap) {
        // Initialize crop fragment
        manualExtractionFragment?.setMemoryBitmap(bitmap)
        manualExtractionFragment?.setBoundsEditorFragmentListener(this@DocumentScannerActivity)

        // Transition to manual crop
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
            // This cannot be null here because onCreate always creates manualExtractionFragment
            // before the camera opens.
            replace(R.id.root, manualExtractionFragment!!)
            commit()
        }

        // With the camera closed, a back press rebuilds the camera instead of leaving the journey.
        isCameraOpen = false
        // A pending no-rectangle popup is dropped once the user is in manual extraction.
        isNoRectangleAlert = false
    }

    /**
     * Open Camera with custom animation
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     */
    @Internal
    override fun openCamera() {
        logI(TAG, "openCamera()")

        // Show camera full view with custom transition
        try {
            transitionToCamera()
        } catch (e: IllegalStateException) {
            // IllegalStateException: Can not perform this action after onSaveInstanceState
            // Retry the transition once before finishing with an error
            logD(TAG, getString(R.string.log_tryng_to_recover, e.localizedMessage))

            try {
                transitionToCamera()
            } catch (e: IllegalStateException) {
                finish(5, e.localizedMessage ?: e.toString())
            }
        }

        // This is posted even when both transitions failed and finish was called. onCameraReady
        // then runs 250 ms later against the existing cameraFragment.
        Handler(Looper.getMainLooper()).postDelayed({ onCameraReady() }, 250L)
    }

    /**
     * Transition to camera fragment via commit (fragment manager)
     */
    private fun transitionToCamera() {
        supportFragmentManager.beginTransaction().apply {
            setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
            // cameraFragment is set by setUpCamera, so openCamera requires setUpCamera to have run
            // at least once.
            replace(R.id.root, cameraFragment!!)
            commit()
        }

        isCameraOpen = true

        // commit() is asynchronous, so the story is notified before the fragment is necessarily
        // attached.
        mStory?.run { onCameraOpen() }
    }

    /**
     * Alert NO RECTANGLE found for the document
     * via camera
     */
    @Internal
    override fun alertNoRectangle() {
        // Shown by the camera opened again when it is ready (onCameraReady)
        isNoRectangleAlert = true
    }

    /**
     * Alert that the app is processing anything - transient message
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     */
    @Internal
    override fun alertProgress() {
        // The dialog is built once and reused until onStop clears it.
        if (mProgressDialog == null) {
            ProgressDialog(this).apply {
                setMessage(this@DocumentScannerActivity.getStringValue(R.string.MJCS_action_processing))
                mProgressDialog = this
            }
        }

        if (isSafeToShow()) {
            mProgressDialog?.show()
        }
    }

    /**
     * Dismiss Alert progress dialog information
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     */
    @Internal
    override fun dismissProgress() {
        if (isProgressDialogVisible(mProgressDialog)) {
            mProgressDialog?.run { dismiss() }
        }
    }

    /**
     * Catch any errors
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param error - journey error code
     * @param message - error message
     */
    @Internal
    override fun finish(error: Int, message: String) {
        // Disable frame feed callback immediately from camera (prevent finish() to be called twice)
        cameraFragment?.run { isFrameFeedEnabled = false }

        logD(TAG, "finish($error, $message)")

        val scannerError = ScannerError(error, message)

        service.registerDocumentScannerError(scannerError)

        // Finish journey
        finish()
    }

    /**
     * Catch any data confirmation not success
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param document - Document Scanning information
     */
    @Internal
    override fun finish(document: Document) {
        // Disable frame feed callback immediately from camera (prevent finish() to be called twice)
        cameraFragment?.run { isFrameFeedEnabled = false }

        logD(TAG, "finish($document)")

        service.registerDocumentScannerEvent(document)

        // Finish journey
        finish()
    }

    /**
     * Selfie - Success - return to developer debug image - bitmap
     * @param bitmap - Bitmap - selfie
     */
    override fun finish(bitmap: Bitmap) {
        // Disable frame feed callback immediately from camera (prevent finish() to be called twice)
        cameraFragment?.run { isFrameFeedEnabled = false }

        logD(TAG, "finish()")

        service.registerSelfieEvent(bitmap)

        // Finish journey
        finish()
    }

    /**
     * Crop success
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param fragment ManualExtractionFragment
     * @param image Bitmap
     * @param rotation image rotation
     */
    @Internal
    override fun onFeatureExtracted(fragment: ManualExtractionFragment, image: Bitmap?, rotation: Int) {
        // Crop done - call story method success to inform
        mStory?.run { onManualExtractionFinish(image) }
    }

    /**
     * The no-argument Handler binds to the looper of the constructing thread, here the main
     * thread. This one shared handler lets removeCallbacksAndMessages(null) cancel a pending
     * executeAction.
     */
    private val cameraHandler: Handler = Handler()

    // Enables frame feed and smart capture after a delay
    private fun executeAction() {
        // After 7.5 s the frame feed is enabled only if the help screen is not showing at that
        // moment.
        cameraHandler.postDelayed({
            cameraFragment?.run { isFrameFeedEnabled = !cameraFrameInteraction.isHelpScreenShowing() }

            showSmartCaptureActivated(sScannerType.isFrameProcessing)
        }, 7500)
    }

    /**
     * When camera is ready to take action, get how configuration to be set
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     */
    @Internal
    override fun onCameraReady() {
        // Show logo MJCS
        cameraFragment?.isLogoVisible = MJCS.configuration.mjcsLogoShow

        // Enable flash button
        cameraFragment?.isFlashButtonVisible = true

        // Set camera switch visible / invisible
        cameraFragment?.isFacingButtonVisible = sScannerType.isSwitchButtonVisible

        // Set camera help information button visible / invisible
        cameraFragment?.isInfoButtonVisible = sScannerType.isInfoButtonVisible

        // Set template for front of the document
        cameraFragment?.showTemplate(sScannerType.template, -1)

        // Hide capture button and show it after the configured delay
        // unless the camera trigger is off
        if (sScannerType.captureButtonShowDelay != CAMERA_TRIGGER_OFF) {
            // The capture button and both toggle switches start hidden. The delayed task below
            // reveals either the toggles or the button.
            cameraFragment?.isCaptureButtonVisible = false
            cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(visible = false, enabled = true)
            cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(visible = false, enabled = true)

            // A separate Handler is used here, so this delayed reveal is not cancelled when
            // cameraHandler is cleared. With CAMERA_TRIGGER_ALWAYS_ON (0) it runs on the next
            // loop.
            Handler().apply {
                postDelayed({
                    // The toggle is offered only for FRONT and BACK scanners. Every other case
                    // gets the plain capture button.
                    if (isManualCaptureToggleEnabled && (sScannerType.type == ScannerType.Type.FRONT || sScannerType.type == ScannerType.Type.BACK)) {
                        cameraFragment?.cameraFrameInteraction?.setHelpManualCaptureSwitchVisibility(visible = isManualCaptureToggleEnabled, enabled = null)
                        cameraFragment?.cameraFrameInteraction?.setCameraManualCaptureSwitchVisibility(visible = isManualCaptureToggleEnabled, enabled = null)
                    } else {
                        // After the delay in seconds
                        cameraFragment?.isCaptureButtonVisible = true
                    }
                }, sScannerType.captureButtonShowDelay)
            }
        }

        // Message to show dialog or not
        if (isNoRectangleAlert) {
            // In its place, for given seconds, no rectangle found in the last still
            cameraFragment?.showPopup(getStringValue(R.string.MJCS_no_rectangle), SHOW_MESSAGE_TIME)
        } else if (sScannerType.popupDuration.toInt() != 0) {
            // Show message to user, always on
            cameraFragment?.showPopup(sScannerType.popupMessageString, -1)
        } else {
            // not allowed
            cameraFragment?.showPopup(sScannerType.popupMessageString, 0)
        }

        //if it has frame processing
        if (sScannerType.isFrameProcessing) {
            // Frame-processing scanners start with smart capture shown inactive and the feed off.
            // executeAction turns both on 7.5 s later.
            showSmartCaptureActivated(false)

            //first set camera frame processing to false, this will show success after
            cameraFragment?.isFrameFeedEnabled = false

            executeAction()
        } else {
            cameraFragment?.isFrameFeedEnabled = sScannerType.isFrameProcessing
        }

        cameraFragment?.setHelpListener(isFrameProcessing = sScannerType.isFrameProcessing, cancelSmartCapture = { mStory?.cancelSmartCapture() }, hideErrors = { hideSmartCaptureError() })

        hideSmartCaptureError()

        cameraFragment?.run { cameraFrameInteraction?.showIdAnimation() }

        // true means manual capture: the smart capture pipeline is turned off, the capture button
        // is shown, and a pending automatic enable is cancelled. false schedules smart capture
        // again after 7.5 s.
        cameraFragment?.cameraFrameInteraction?.setManualCaptureStateChangeAction { isEnabled ->
            //if it is manual capture start SmartCapture, else prepare for it
            mStory?.setSmartCapturePipeline(!isEnabled)
            cameraFragment?.isCaptureButtonVisible = isEnabled

            if (isEnabled)  {
                // This clears every pending task on cameraHandler, not only the executeAction
                // callback.
                cameraHandler.removeCallbacksAndMessages(null)
                (MetadataManager.mjcsMetadata as MjcsMetadata).setManualCaptureToggleEnabled(isEnabled)
            } else {
                executeAction()
            }
        }
    }

    /**
     * Button Capture clicked to be managed by us to take action to be added to metadata
     * @see MjcsMetadata
     */
    @Internal
    override fun onCaptureClicked() {
        mStory?.onStillClick()
    }

    /**
     * Still image that has been photographed
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param photo bitmap photo
     */
    @Internal
    override fun onStill(photo: Bitmap) {
        // Invoke on Still event
        mStory?.run {
            // The story gets its own mutable copy in the same config, so it can change the pixels
            // without touching the camera's bitmap.
            onStill(photo.copy(photo.config, true))
        }
    }

    /**
     * If frame feed rate is allowed consider receiving frames from CameraView
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param frame - Image frame as byte array
     * @param width - Image width
     * @param height - Image height
     */
    @Internal
    override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
        // Invoke on frame ready event
        mStory?.run {
            // A null width or height throws NullPointerException here.
            onFrameReady(frame, width!!, height!!)
        }
    }

    // when there is an error cancel everything and close
    /**
     * Catch any error as exception
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     *
     * @param exception - exception that occurred
     */
    @Internal
    override fun onError(exception: Exception?) {
        // On Error given exception - finish journey
        finish(error = 5, message = exception?.message ?: exception?.toString().orEmpty())
    }

    /**
     * Cancel from CameraView bu click back button on navigation bar
     *
     * via the internal annotation we kept only for developer and not anyone else to use
     */
    @Internal
    override fun onCancel() {
        // Send error if config flag is disabled
        if (!MJCS.configuration.isOverrideDocumentScannerCancelEnabled) {
            // With the override flag on, cancelling sends no error and does not finish the
            // activity from here.
            finish(error = 6, message = getStringValue(R.string.MJCS_error_exit_journey))
        }
    }

    // Show smart capture error messages, success messages
    override fun showSmartCaptureError(type: SmartCaptureError.SmartCaptureErrorState) {

        runOnUiThread {
            // A new error view is built for each state change, on the UI thread, because callers
            // may report from frame-processing threads.
            val errorView = SmartCaptureErrorView(this)
            errorView.error = type.errorKey

            cameraFragment?.cameraFrameInteraction?.onStateChange(errorView, FrameViewState.ERROR)
        }
    }

    override fun hideSmartCaptureError() {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onStateChange(null, FrameViewState.DEFAULT)
        }
    }

    override fun showSmartCaptureSuccess() {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onStateChange(SmartCaptureSuccessView(this), FrameViewState.SUCCESS)
        }
    }

    override fun showSmartCaptureActivated(active: Boolean) {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onSmartCaptureStateChange(active)
        }
    }

    override fun animateHelp(active: Boolean) {
        runOnUiThread {
            cameraFragment?.cameraFrameInteraction?.onHelpStateChange(active)
        }
    }

    override fun animateId() {
        cameraFragment?.cameraFrameInteraction?.showIdAnimation()
    }

    override fun resetErrorState() {
        // Only the frame feed is turned off here. It is turned back on by executeAction, the
        // manual-capture toggle or the next onCameraReady.
        cameraFragment?.run { isFrameFeedEnabled = false }

        // Hide smart capture error view
        hideSmartCaptureError()

        // Stop the help animation
        animateHelp(false)

        // Destroy the glare / blur error handler in order to reset its state and start again from beginning
        // of waiting for the blur and glare property
        QualityCheckErrorHandler.destroy()
    }

    /**
     * Set systemUI flags
     */
    private fun systemUIFlags() {
        // Immersive sticky flags are cleared when the user brings back the system bars, so they
        // are reapplied in onCreate, onResume and on every focus change.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN
    }

    /**
     * Detect system Ui visibility
     * @param hasFocus
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        systemUIFlags()
    }

    /**
     * Back button pressed
     */
    override fun onBackPressed() {
        // Camera Open when PHOTO is taken - double back press
        if (isCameraOpen) {
            // Send error if config flag is disabled
            if (!MJCS.configuration.isOverrideDocumentScannerCancelEnabled) {
                // The error is registered before super.onBackPressed also closes the activity.
                // With the override flag on, the activity closes without registering an error.
                finish(error = 6, message = getStringValue(R.string.MJCS_error_exit_journey))
            }

            super.onBackPressed()
        } else {
            // Take another photo when user pressed back
            setUpCamera()
        }
    }

    companion object {
        internal var DIALOG_SHOW = false

        /**************************************** ALERT DIALOG *********************************************************/
        const val ALERT_DIALOG_SHOW = true
        const val ALERT_DIALOG_HIDDEN = false

        /**************************************** CAMERA_TRIGGER DELAY *********************************************************/
        const val CAMERA_TRIGGER_OFF = -1L         // OFF
        const val CAMERA_TRIGGER_ALWAYS_ON = 0          // ALWAYS ON
        /**
         * The value is in milliseconds: 15_000 is 15 s.
         */
        const val CAMERA_TRIGGER_DEFAULT_APPEAR = 15_000   // DELAY after X-milliseconds appear

        /**************************************** USER STORY *********************************************************/
        /**
         * Type of build scanner used in build user story
         * From intent: EXTRA - SCANNER_TYPE
         * @see EXTRA_SCANNER_TYPE
         */
        const val SCANNER_TYPE_STANDARD = 1   // STANDARD: Camera Card with Metadata

        /**
         * Type of build scanner used in build user story
         * From intent: EXTRA - SCANNER_TYPE
         * @see EXTRA_SCANNER_TYPE
         */
        const val SCANNER_TYPE_ADDRESS_OF_PROOF = 4   // PROOF of ADDRESS: Camera Paper with Metadata (Full Document Selection)

        /**
         * Type of build scanner used in build user story
         * From intent: EXTRA - SCANNER_TYPE
         * @see EXTRA_SCANNER_TYPE
         */
        const val SCANNER_TYPE_SELFIE = 5   // CAMERA SELFIE: Black Camera Screenshot

        /**
         * Type of build scanner used in build user story
         * From intent: EXTRA - SCANNER_TYPE
         * @see EXTRA_SCANNER_TYPE
         */
        const val SCANNER_TYPE_CAMERA_FULL_HD = 6

        /**
         * CUSTOM
         * From intent: EXTRA - SCANNER_TYPE
         * @see EXTRA_SCANNER_TYPE
         */
        @Beta
        const val SCANNER_TYPE_CUSTOM = 7   // CUSTOM: User custom configuration

        /**
         * CAMERA
         * From intent: EXTRA - SCANNER_TYPE
         * @see EXTRA_SCANNER_TYPE
         */
        const val SCANNER_TYPE_CAMERA_HIGH_RESOLUTION = 8   // CAMERA HIGH RES

        /**************************************** IMAGE CROPPING  *********************************************************/
        /**
         * Images are not CROPPED
         * From intent: EXTRA - SCANNER_CROP_TYPE
         * @see EXTRA_SCANNER_CROP_TYPE
         */
        const val SCANNER_CROP_TYPE_NONE = 98   // DISABLED

        /**
         * Image DETECT / EXTRACTION document USING IDES
         * From intent: EXTRA - SCANNER_CROP_TYPE
         * @see EXTRA_SCANNER_CROP_TYPE
         */
        const val SCANNER_CROP_TYPE_FULL = 99

        /**
         * Most extra keys are prefixed with this simple name, e.g.
         * "DocumentScannerActivity.scannerType". EXTRA_SCANNER_CUSTOM and
         * EXTRA_MANUAL_CAPTURE_TOGGLE are not prefixed.
         */
        internal val TAG = DocumentScannerActivity::class.java.simpleName

        /**************************************** INTENT EXTRA (IN) *********************************************************/
        /**
         * EXTRA Type of build scanner used in build user story
         * ALLOWED VALUES: SCANNER_TYPE_STANDARD, SCANNER_TYPE_ADDRESS_OF_PROOF, SCANNER_TYPE_CUSTOM
         */
        @JvmField
        val EXTRA_SCANNER_TYPE = TAG + ".scannerType"

        /**
         * EXTRA Document Scanner with custom configurations provided from MJCS
         *
         */
        @Beta
        const val EXTRA_SCANNER_CUSTOM = "scannerCustom"

        /**
         * EXTRA activate or disable alert dialog that is shown only during START
         */
        @JvmField
        val EXTRA_ALERT_DIALOG = TAG + ".alertDialog"

        /**
         * EXTRA timeout dialog show visible
         * In case of EXTRA_ALERT_DIALOG = false, this extra is not interpreted at all
         * @see EXTRA_ALERT_DIALOG
         */
        @JvmField
        val EXTRA_ALERT_DIALOG_SHOW_TIME = TAG + ".alertDialogTime"

        /**
         * EXTRA custom message to be shown in dialog
         * In case not set, default message id added
         */
        @JvmField
        val EXTRA_ALERT_DIALOG_MESSAGE = TAG + ".alertDialogMessage"

        /**************************************** CAMERA CONFIGURATION (IN) *********************************************************/
        @JvmField
        val EXTRA_CAMERA_SWITCH_IS_VISIBLE = TAG + ".cameraSwitchVisibility"
        @JvmField
        val EXTRA_CAMERA_HELP_IS_VISIBLE = TAG + ".cameraHelpVisibility"
        @JvmField
        val EXTRA_CAMERA_TRIGGER = TAG + ".cameraTriggerVisibility"

        /**************************************** INTENT EXTRA (IN) *********************************************************/
        /**
         * EXTRA cropping type of document / not / full
         * ALLOWED VALUES: SCANNER_CROP_TYPE_NONE, SCANNER_CROP_TYPE_FULL
         */
        @JvmField
        val EXTRA_SCANNER_CROP_TYPE = TAG + ".croppingType"

        /**************************************** INTENT EXTRA (IN) *********************************************************/
        /**
         * EXTRA Manual capture toggle - enable , disable of visible
         */
        const val EXTRA_MANUAL_CAPTURE_TOGGLE = "manual_capture_toggle"

        /**************************************** INTERNAL VARIABLES *********************************************************/
        /**
         * Constant message show time
         */
        private const val SHOW_MESSAGE_TIME = 5000L
        /**
         * These values are static, so they are shared by every instance and outlive the activity.
         * Reading sScannerType before any onCreate throws UninitializedPropertyAccessException.
         */
        internal var sCustomScanner: ScannerType? = null
        internal lateinit var sScannerType: ScannerType
        internal var USER_STORY = SCANNER_TYPE_STANDARD
    }
}
