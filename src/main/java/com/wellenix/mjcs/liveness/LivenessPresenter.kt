/*
 * Runs a face-liveness test and sends its outcome either to an offline listener or, online,
 * through a submission handler that uploads it and drives the upload dialogs. onViewReady wires
 * the view, the engine callback and the camera callback and starts fresh metadata; the engine must
 * then report initialization before onProceedClicked applies the configuration and the head angles
 * and starts the test. Camera frames go to the engine unless completeActionSent is set, and engine
 * callbacks drive the pose calibration, the action prompts and the final result. A single-thread
 * executor runs the timed pauses between actions and before the result, and it is replaced on each
 * new action and on teardown.
 */
package com.wellenix.mjcs.liveness

import android.graphics.Bitmap
import com.renvovo.idscan.bento.enterprice.Credentials
import com.renvovo.idscan.bento.enterprice.EnterpriseService
import com.renvovo.idscan.bento.enterprice.ResponseUpload
import com.renvovo.idscan.bento.enterprice.metadata.MetadataManager
import com.wellenix.idfb.liveness.Callback
import com.wellenix.idfb.liveness.Liveness
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.idfb.liveness.models.Result
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.MJCS.logD
import com.wellenix.mjcs.MJCS.logE
import com.wellenix.mjcs.MJCS.logI
import com.wellenix.mjcs.liveness.internal.ActionEvent
import com.wellenix.mjcs.liveness.internal.CalibrationEvent
import com.wellenix.mjcs.metadata.LivenessMetadata
import com.wellenix.mjcs.scanner.ScannerError
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Contains the business logic for the Liveness Fragment.
 *
 * @param enterpriseService enterprise service object to access API
 * @param credentials credentials to access API
 * @param journeyId journeyId of journey
 * @param listener callback for the upload result.
 * @param uploadResponse uploadResponse of journey
 */
class LivenessPresenter {

    /**
     * Some calls are made without runOnUiThread, such as disableCameraFrameFeed from onAction and
     * enableCameraFrameFeed from the executor's worker thread, so implementations get them on
     * whatever thread the caller is on.
     */
    interface View {

        fun showCameraView()

        fun disableCameraFrameFeed()

        fun enableCameraFrameFeed()

        fun hideLivenessIntroView()

        fun initLivenessView()

        /**
         * Returns the engine this presenter drives and gives it the presenter's callback, so every
         * engine event comes back through livenessEngineListener.
         */
        fun initLiveness(livenessEngineListener: Callback): Liveness

        fun initCamera(cameraListener: com.wellenix.cameracontroller.Callback)

        fun setLivenessPoseCount(count: Int, limit: Int)

        fun hideLivenessPoseError()

        fun showLivenessPoseError()

        fun setLivenessAction(actionEvent: ActionEvent)

        fun showLivenessFaceFound()

        fun hideDialog()

        fun showDialogTimeOut()

        fun showDialogUpload()

        fun showDialogUnreachable()

        fun isLivenessViewAnimating(): Boolean

        fun runOnUiThread(block: () -> Unit)

        fun reset()

        fun setStartButtonEnabled(enabled: Boolean)

        fun showLivenessView()
    }

    /**
     * Set only in onViewReady; the upload lambdas from the online constructor also use it, so they
     * depend on onViewReady having run first.
     */
    internal lateinit var view: View
    /**
     * Set by each onAction. onProgressChanged reads it, so reaching progress 100 before any action
     * has arrived would fail on this lateinit.
     */
    internal lateinit var currentAction: ActionEvent
    /**
     * The first action is shown at once. Every later action is held back behind a pause with the
     * camera feed off.
     */
    private var firstActionExecuted = false
    private lateinit var livenessMetadata: LivenessMetadata

    /**
     * A single worker runs the delayed tasks one at a time. It is replaced instead of reused,
     * because a shut-down executor accepts no new tasks.
     */
    private var executor: ExecutorService

    private lateinit var liveness: Liveness

    /**
     * Only the online constructor sets this. Offline code paths reach it only through the ?:
     * branches after offlineLivenessListener is found null, or through isInitialized checks.
     */
    internal lateinit var livenessSubmissionHandler: LivenessSubmissionHandler
    /**
     * Both constructors set it. If it is null, onAction falls back to a 2500 ms pause and
     * onProceedClicked leaves the engine's configuration unchanged.
     */
    internal var configuration: Configuration? = null
    /**
     * Exactly one of these two listeners is set, depending on the constructor. The callbacks try
     * the offline one first.
     */
    internal var onlineLivenessListener: OnlineLivenessFragment.OnResultLivenessListener? = null
    internal var offlineLivenessListener: OfflineLivenessFragment.LivenessListener? = null

    /**
     * While this is true, onFrame drops frames and onPoseChanged ignores updates. It is set when
     * the pose counter reaches its limit or a later action begins, and it is cleared after the
     * action pause or when progress reaches 100.
     */
    internal var completeActionSent = false
    /**
     * Nothing shown here resets this to false. Until it is true, pose updates produce
     * head-position hints instead of counted poses.
     */
    internal var isCalibrated = false
    /**
     * Set on the UI thread by onInitializationDone. onProceedClicked does nothing until then.
     */
    internal var isLivenessInitiated = false

    /**
     * Initialize liveness presenter offline
     *
     * @param livenessUserListener callback result
     * @param configuration configuration of Liveness
     * */
    constructor(livenessUserListener: OfflineLivenessFragment.LivenessListener, configuration: Configuration) {
        executor = Executors.newFixedThreadPool(1)
        this.offlineLivenessListener = livenessUserListener
        this.configuration = configuration
    }

    /**
     * Initialize liveness presenter online
     *
     * @param listener callback result
     * @param uploadResponse uploadResponse of journey
     * */
    constructor(
        enterpriseService: EnterpriseService,
        credentials: Credentials,
        journeyId: String,
        listener: OnlineLivenessFragment.OnResultLivenessListener,
        uploadResponse: ResponseUpload? = null
    ) {
        executor = Executors.newFixedThreadPool(1)
        livenessSubmissionHandler = LivenessSubmissionHandler(
            enterpriseService,
            credentials,
            journeyId,
            listener
        )
        onlineLivenessListener = listener

        // Before an upload, the upload dialog is shown, frames stop going to the engine and the
        // listener is told the upload has started.
        livenessSubmissionHandler.setPreLoadingAction({
            view.showDialogUpload()
            view.showDialogUpload()
            view.disableCameraFrameFeed()

            onlineLivenessListener?.onUploadStarted()
        })

        livenessSubmissionHandler.setPostLoadingAction({
            view.hideDialog()
        })

        livenessSubmissionHandler.setFailedLoadingAction({ errCode: Int, errMessage: String ->
            when (errCode) {
                // A timeout and an unreachable server each open their own dialog. Every other code
                // goes to the online listener as a network error.
                EnterpriseService.EXCEPTION_TIMEOUT -> view.showDialogTimeOut()
                EnterpriseService.EXCEPTION_SERVER_UNREACHABLE -> view.showDialogUnreachable()
                else -> {
                    view.hideDialog()
                    onlineLivenessListener?.onNetworkError(errCode, errMessage)
                }
            }
        })
        // Online tuning comes from the journey's upload response when there is one; otherwise the
        // engine defaults are used.
        if (uploadResponse != null) {
            configuration = getConfiguration(uploadResponse)
        } else {
            configuration = Configuration()
        }
    }

    /**
     * Method called when View is ready (onCreate of the fragment).
     *
     * @param view Liveness view
     */
    fun onViewReady(view: View) {
        this.view = view
        this.liveness = view.initLiveness(livenessEngineListener())
        this.view.initCamera(cameraListener())
        this.view.initLivenessView()
        this.view.showCameraView()

        // Each view creation makes a new metadata object, registers it globally and stamps its
        // start time. Only the online handler receives it.
        livenessMetadata = LivenessMetadata()

        MetadataManager.setLivenessMetadata(livenessMetadata)

        livenessMetadata.reset()
        livenessMetadata.setLivenessStartTime()

        if (::livenessSubmissionHandler.isInitialized) {
            livenessSubmissionHandler.setLivenessMetadata(livenessMetadata)
        }
        view.showLivenessView()
    }

    /**
     * Method called when the Start button is clicked.
     */
    fun onProceedClicked() {
        // Clicks are ignored until the engine has reported initialization. The start button is
        // enabled at that same moment.
        if(!isLivenessInitiated){
            return
        }
        view.hideLivenessIntroView()
        view.enableCameraFrameFeed()
        configuration?.run {
            liveness.setConfiguration(this)
        }

        // These angles match the thresholds in calculatePoseCorrection: ±10 for y and ±15 for x.
        liveness.setDownAngle(10f)
        liveness.setUpAngle(10f)
        liveness.setSideAngle(15f)

        liveness.startTest()
    }

    /**
     * Method called when the Cancel button is clicked.
     */
    fun onCancelClicked() {
        // The online listener's onCancelled runs only if the engine then reports an Interrupted
        // result to onResult.
        liveness.interruptTest()
    }

    /**
     * Method called when the user exits the Liveness View.
     */
    fun onViewDestroyed() {
        // shutdownNow interrupts a task that is still sleeping. The task rethrows before it
        // re-enables the feed or delivers a result, and submit keeps that exception in a Future
        // that is discarded.
        reinitialiseExecutor()
        view.hideDialog()
        if (::livenessSubmissionHandler.isInitialized) {
            livenessSubmissionHandler.cancel()
        }
    }

    /**
     * Re-enables the feed after the progress finishes, unless an action is waiting on its pause or
     * the pose limit was reached.
     */
    fun onProgressCompleted() {
        if (!completeActionSent) {
            view.enableCameraFrameFeed()
            logD(TAG, "onProgressCompleted -> Camera enabled")
        }
    }

    fun onProgressChanged(progress: Int, isIncreasing: Boolean) {
        // shutdown does not interrupt a task that was already submitted, so a pending action pause
        // still runs later. This path shows the current action and reopens the feed right away,
        // before that timeout.
        if (isIncreasing && progress == 100) {

            executor.shutdown()
            executor = Executors.newFixedThreadPool(1)

            view.runOnUiThread {
                view.setLivenessAction(currentAction)
                completeActionSent = false
                view.enableCameraFrameFeed()
                logD(TAG, "onProgressChanged 100 -> Camera enabled")
            }
        }
    }

    fun progressDialogPositiveClicked() {
        // Only the online constructor creates the handler this call relies on.
        livenessSubmissionHandler.retryLastFailedUpload()
    }

    fun progressDialogNegativeClicked() {
        liveness.interruptTest()
    }

    /**
     * LivenessConfiguration generator
     *
     * @param uploadResponse uploadResponse of journey
     *
     * @return LivenessConfiguration
     * */
    private fun getConfiguration(uploadResponse: ResponseUpload): Configuration {
        // Each key that is present replaces one default, and a null entryData or a missing key
        // keeps the default. For example, {"LivenessMaxFail": "3"} sets only numberOfMaxFailures
        // to 3.
        val configuration = Configuration()
        configuration.actionTimeout = uploadResponse.entryData?.get("LivenessActionTimeout")?.toInt() ?: configuration.actionTimeout
        configuration.numberOfActions = uploadResponse.entryData?.get("LivenessActionsNumber")?.toInt() ?: configuration.numberOfActions
        configuration.numberOfMaxFailures = uploadResponse.entryData?.get("LivenessMaxFail")?.toInt() ?: configuration.numberOfMaxFailures
        configuration.numberOfFaceImages = uploadResponse.entryData?.get("LivenessNumberOfSelfie")?.toInt() ?: configuration.numberOfFaceImages
        configuration.jumpsAllowed = uploadResponse.entryData?.get("LivenessJumpsAllowed")?.toInt() ?: configuration.jumpsAllowed
        configuration.passFrames = uploadResponse.entryData?.get("LivenessPassedFrames")?.toInt() ?: configuration.passFrames
        return configuration
    }

    /**
     * Checks y before x, and the first match wins. For example, x=20, y=12 gives DOWN; x=-16, y=5
     * gives RIGHT; x=15, y=10 gives NO_ACTION because every bound is strict.
     */
    internal fun calculatePoseCorrection(x: Float, y: Float): ActionEvent {
        var calibrationEvent: CalibrationEvent

        MJCS.logD(TAG, "X: $x" + "  Y: $y")

        if (y > 10f) {
            MJCS.logD(TAG, "Pose -> ${CalibrationEvent.DOWN.name}")
            calibrationEvent = CalibrationEvent.DOWN
            return ActionEvent.Factory.factoryCalibration(calibrationEvent)
        }
        if (y < -10f) {
            MJCS.logD(TAG, "Pose -> ${CalibrationEvent.UP.name}")
            calibrationEvent = CalibrationEvent.UP
            return ActionEvent.Factory.factoryCalibration(calibrationEvent)
        }
        if (x > 15f) {
            MJCS.logD(TAG, "Pose -> ${CalibrationEvent.LEFT.name}")
            calibrationEvent = CalibrationEvent.LEFT
            return ActionEvent.Factory.factoryCalibration(calibrationEvent)
        }
        if (x < -15.0f) {
            MJCS.logD(TAG, "Pose -> ${CalibrationEvent.RIGHT.name}")
            calibrationEvent = CalibrationEvent.RIGHT
            return ActionEvent.Factory.factoryCalibration(calibrationEvent)
        }
        MJCS.logD(TAG, "Pose -> ${CalibrationEvent.NO_ACTION.name}")
        return ActionEvent.Factory.factoryCalibration(CalibrationEvent.NO_ACTION)
    }

    /**
     * Interrupts any running pause task and supplies a fresh worker for later submissions.
     */
    private fun reinitialiseExecutor() {
        executor.shutdownNow()
        executor = Executors.newFixedThreadPool(1)
    }

    private fun livenessEngineListener() = object : Callback {

        override fun onAction(actionValue: Action) {
            currentAction = ActionEvent.Factory.factory(actionValue)
            logI(TAG, "onActionEvent()")
            logD(TAG, "onActionEvent() -> Next Action: $actionValue")
            // Each new action cancels the pause or result delivery still pending from earlier.
            reinitialiseExecutor()

            if (!firstActionExecuted) {
                view.setLivenessAction(currentAction)
                firstActionExecuted = true
            } else {
                // Set so that a pose animation ending in the pause does not turn the feed back on.
                completeActionSent = true
                view.disableCameraFrameFeed()
                logD(TAG, "onActionEvent() -> ON ACTION CAMERA FEED DISABLED")
                // The pause lasts actionTimeout seconds; an actionTimeout of 3 gives 3000 ms, and
                // a null configuration gives 2500 ms. Afterwards the gate is cleared, the feed is
                // reopened and the action is shown on the UI thread.
                executor.submit(Runnable {
                    try {
                        Thread.sleep((configuration?.run { actionTimeout * 1000 } ?: 2500).toLong())
                        completeActionSent = false
                        view.enableCameraFrameFeed()
                        logD(TAG, "onActionEvent() -> ON ACTION CAMERA FEED ENABLED")
                        view.runOnUiThread {
                            view.setLivenessAction(currentAction)
                        }
                    } catch (th: InterruptedException) {
                        throw th
                    }
                })
            }
        }

        override fun onError(error: com.wellenix.idfb.liveness.models.Error) {
            logI(TAG, "onError() -> Code: ${error.code} Message: ${error.message}")

            // Engine errors go to the offline listener as a ScannerError, or otherwise to the
            // online listener as a network error. The metadata records the time either way.
            offlineLivenessListener?.let { userListener ->
                userListener.onError(ScannerError(error.code, error.message))
            } ?: run {
                onlineLivenessListener?.onNetworkError(error.code, error.message)
            }

            livenessMetadata.setLivenessTime()
        }

        override fun onAudit(action: ActionResultState) {
            logI(TAG, "onActionEventAudit()")
            offlineLivenessListener?.let {
                it.onActionEventAudit(action)
            }
        }

        override fun onResult(aggregatedResult: AggregatedResult) {
            logI(TAG, "onResultEvent()")
            logD(TAG, "onResultEvent() -> Result Action:  + ${aggregatedResult.finalResult.name}")

            // An interrupted test reaches only the online listener. Offline, nothing is reported
            // and the view is not reset.
            if (aggregatedResult.finalResult == Result.Interrupted) {
                onlineLivenessListener?.onCancelled()
                return
            }

            view.disableCameraFrameFeed()

            // The result is delivered after a 2500 ms pause with the feed off. If the executor is
            // replaced by shutdownNow during that pause, through a new action or onViewDestroyed,
            // the result is never delivered.
            executor.submit(Runnable {
                try {
                    Thread.sleep(2500)
                    completeActionSent = false

                    view.runOnUiThread {
                        view.reset()

                        // Offline, the aggregated result goes to the listener. Online, the
                        // submission handler takes it for upload.
                        offlineLivenessListener?.let { it.onAggregatedResult(aggregatedResult) } ?: run {
                            livenessSubmissionHandler.onLivenessResponse(aggregatedResult)
                        }
                    }
                } catch (th: InterruptedException) {
                    throw th
                }
            })
        }

        override fun onInitializationDone() {
            // The flag is set on the UI thread, the same thread where button clicks reach
            // onProceedClicked.
            view.runOnUiThread {
                isLivenessInitiated = true
                logI(TAG, "onInitializationDone()")
                view.setStartButtonEnabled(true)
            }
        }

        override fun onNewImage(image: Bitmap) {
            logI(TAG, "onNewImage()")
            // Each captured face image goes to the offline listener or, online, to the submission
            // handler.
            offlineLivenessListener?.let { it.onNewImage(image) } ?: livenessSubmissionHandler.onNewImage(image)
        }

        override fun onPoseChanged(
            faceSeen: Boolean,
            poseError: Boolean,
            x_angle: Float,
            y_angle: Float,
            pose_counter: Int,
            pose_counter_limit: Int,
            action_tested: Int,
            passed: Int,
        ) {
            if (completeActionSent)
                return

            logI(TAG, "onPoseChanged()")
            logD(TAG, "onPoseChanged() -> Detected: $faceSeen")
            logD(TAG, "onPoseChanged() -> Pose Counter: $pose_counter")
            logD(TAG, "onPoseChanged() -> Pose Counter Limit: $pose_counter_limit")

            view.runOnUiThread {
                // During calibration, every update with a face in view and the head outside the
                // angle range shows a correction hint. The first update inside the range ends
                // calibration, and updates with no face seen do nothing.
                if(!isCalibrated){
                    if(faceSeen) {
                        val event: ActionEvent = calculatePoseCorrection(x_angle, y_angle)
                        if(event.calibrationEvent != CalibrationEvent.NO_ACTION){
                            view.setLivenessAction(event)
                        }else{
                            isCalibrated = true
                        }
                    }
                } else {
                    if (!faceSeen) {
                        view.showLivenessPoseError()
                    } else {
                        // After calibration, the feed is turned off on each update with a face in
                        // view. In this code it comes back through onProgressCompleted,
                        // onProgressChanged or the onAction pause task.
                        view.showLivenessFaceFound()
                        view.hideLivenessPoseError()
                        logD(TAG, "onPoseChanged() -> CAMERA FEED DISABLED")
                        view.disableCameraFrameFeed()
                        view.setLivenessPoseCount(pose_counter, pose_counter_limit)

                        // Once the counter reaches its limit, frames and pose updates stop until a
                        // new action's pause or progress 100 clears the gate.
                        if (pose_counter == pose_counter_limit) {
                            completeActionSent = true
                        }
                    }
                }
            }
        }
    }

    private fun cameraListener() = object : com.wellenix.cameracontroller.Callback {

        override fun onCameraReady() {
            logI(TAG, "onCameraReady()")
        }

        override fun onFrame(frame: ByteArray, width: Int?, height: Int?) {
            if (completeActionSent)
                return

            logI(TAG, "onFrame(...)")
            logD(TAG, "onFrame(...): Frame Size: ${frame.size} Wide: $width Height: $height")
            // If width or height is null, 0 is passed instead. Only forwarded frames are counted
            // in the metadata.
            liveness.sendImage(frame, width ?: 0, height ?: 0)
            livenessMetadata.incrementLivenessFrameCount()
        }

        override fun onError(exception: Exception?) {
            logI(TAG, " onError() -> ${exception?.localizedMessage}")
            logE(TAG, " onError() -> Code: 5 -> Message: ${exception?.localizedMessage}")
            // Camera failures use code 5 and an empty message when the exception has none. They
            // are delivered on the UI thread to the offline listener's onError or the online
            // listener's onScannerError.
            ScannerError(5, exception?.localizedMessage ?: "")?.let {
                view.runOnUiThread {
                    offlineLivenessListener?.let { userlister ->
                        userlister.onError(it)
                    } ?: run {
                        onlineLivenessListener?.onScannerError(it)
                    }
                }
            }
        }
    }

}
