/*
 * Bridges an app to a native liveness library, loaded when this object is first used. initAsync
 * sets up two RenderScript pipelines, extracts the bundled models once per stored model version,
 * and then calls nativeInit. Frames arrive through sendImage as a Bitmap or as YUV bytes. They are
 * resized and rotated, and also grayscaled unless the last action was TiltStraight, before being
 * handed to native code; frames that arrive while one is in flight are dropped. Native code calls
 * the public on* methods, which update lastAction and aggregatedResult and forward events to the
 * registered Callback. The expected order is initAsync, then setConfiguration and startTest, then
 * frames.
 */
package com.wellenix.idfb.liveness

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.RSRuntimeException
import android.renderscript.RenderScript
import android.util.Base64
import com.wellenix.bento.renderScript.GrayscaleRS
import com.wellenix.bento.renderScript.PipelineRS
import com.wellenix.bento.renderScript.RSProcessor
import com.wellenix.bento.renderScript.ResizeRS
import com.wellenix.bento.renderScript.RotateRS
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.idfb.liveness.models.Error
import com.wellenix.idfb.liveness.models.FailureReason
import com.wellenix.idfb.liveness.models.Result
import com.wellenix.idfb.liveness.tools.CoroutineManager
import com.wellenix.idfb.liveness.tools.FileManager
import com.wellenix.idfb.liveness.tools.PreferenceManager
import java.io.ByteArrayOutputStream
import kotlin.UninitializedPropertyAccessException

object Liveness : CoroutineManager() {

    /**
     * Multiplier applied before the native timing setters, so an actionTimeout of 5 reaches
     * nativeSetTimeout as 5000.
     */
    private const val MILLISECOND = 1000
    private const val NANOSECONDS_TO_MS_DIVIDER = 1000000

    private val tag = Liveness::class.java.simpleName
    /**
     * Set only by init, after nativeInit returns, and never reset. checkInitialization gates both
     * public sendImage overloads on it.
     */
    private var isLivenessInitialized = false
    /**
     * Created by startTest. If onResultEvent or onAudit runs before any startTest, reading this
     * lateinit throws UninitializedPropertyAccessException.
     */
    private lateinit var aggregatedResult: AggregatedResult
    /**
     * Set by initAsync. Every forward uses a safe call, so events that arrive before initAsync are
     * silently dropped.
     */
    private var callback: Callback? = null

    /**
     * Assigned by initRenderScript, which initAsync runs before init, so these exist by the time
     * checkInitialization lets a frame through.
     */
    private lateinit var colored: PipelineRS
    private lateinit var greyscaled: PipelineRS
    /**
     * Updated by onActionEvent and read per frame to choose between the color and grayscale
     * pipelines. It starts as NoAction, so frames are grayscaled until native code reports
     * TiltStraight.
     */
    private var lastAction: Action = Action.NoAction
    /**
     * Shared by both public sendImage overloads. While it is true, new frames from either entry
     * point are discarded rather than queued.
     */
    private var isProcessing = false


    init {
        System.loadLibrary("liveness-jni")
    }

    // ------------------------------- Init --------------------------------

    internal fun tryInitRenderScript(context: Context): Boolean {
        // Makes at most two attempts. A second RSRuntimeException reports error 11003 and returns
        // false, and initAsync then stops before models or init, so onInitializationDone never
        // fires.
        try {
            // Render Script
            Logger.logD(tag, "Initialize RenderScript library")
            initRenderScript(context)
        } catch (e: RSRuntimeException) {
            try {
                Logger.logD(tag, "Retry initializing RenderScript library")
                initRenderScript(context)
            } catch (e: RSRuntimeException) {
                Logger.logE(tag, "Retry initializing RenderScript library failed, onError()")
                callback?.onError(
                    Error(
                        11003,
                        "RenderScript initialization failed with message: ${e.localizedMessage}"
                    )
                )
                return false
            }
        }
        return true
    }


    /**
     * Both pipelines share one RenderScript context and the same ResizeRS instance. The grayscale
     * pipeline adds GrayscaleRS after resize and rotate.
     */
    private fun initRenderScript(context: Context) {
        val rs = RenderScript.create(context)

        val resize = ResizeRS(rs, 534, 300)

        colored = PipelineRS(rs, listOf(resize, RotateRS(rs)))
        greyscaled =
            PipelineRS(rs, listOf(resize, RotateRS(rs), GrayscaleRS(rs)))
    }

    internal fun isAlreadyInstalled(): Boolean {
        val livenessInstalledModelVersion = PreferenceManager.getLivenessInstalledModelVersion()
        // Any mismatch, including a missing stored value, makes initAsync extract the models
        // again.
        return livenessInstalledModelVersion == "0.6.1"
    }

    /**
     * Repeated calls only signal onInitializationDone again. The path gets a trailing slash before
     * reaching native code, so "/data/models" becomes "/data/models/", while "/data/models/" is
     * unchanged.
     */
    internal fun init(resourcesPath: String) {
        if (isLivenessInitialized) {
            callback?.onInitializationDone()
            return
        }
        var correctedPath = resourcesPath
        if (!resourcesPath.endsWith("/", true)) {
            correctedPath = "${resourcesPath}/"
        }
        nativeInit(correctedPath)
        isLivenessInitialized = true
        callback?.onInitializationDone()
    }

    /**
     * Initialize [Liveness] SDK component.
     *
     * @param [context] current application context
     * @param [resourcesPath] path to liveness models or null to use common bundled files
     */
    @JvmOverloads
    fun initAsync(
        context: Context,
        resourcesPath: String? = null,
        callback: Callback
    ) {
        Liveness.callback = callback
        // The steps run in this order on launchDefault: clear logs, RenderScript, shared
        // preferences (which isAlreadyInstalled reads), models, then init.
        launchDefault {
            // Clear temporary Logs
            Logger.clearLog()
            if (!tryInitRenderScript(context)) return@launchDefault
            PreferenceManager.initSharedPref(context)

            // A caller-supplied path is used as given, skipping extraction and the version check.
            // A null path falls back to the app's model directory.
            val modelsPath = resourcesPath
                ?: run {
                    val resourcesDir = FileManager.getModelDir(context)

                    if (!isAlreadyInstalled()) {
                        val timeStart = System.nanoTime()
                        ModelsExtractor.extract(
                            context.assets,
                            destination = resourcesDir
                        )
                        // The version is stored only after extract returns, so an exception during
                        // extraction leaves the stored value unchanged and extraction runs again
                        // next time.
                        PreferenceManager.putLivenessInstalledModelVersion(
                            "0.6.1"
                        )
                        val timeEnd = ((System.nanoTime() - timeStart) / NANOSECONDS_TO_MS_DIVIDER).toDouble()
                        Logger.logD(
                            tag,
                            "Liveness Model installed: 0.6.1 in $timeEnd"
                        )
                    } else {
                        Logger.logD(
                            tag,
                            "Liveness Model Skipped: 0.6.1 already installed: " +
                                    PreferenceManager.getLivenessInstalledModelVersion()
                        )
                    }
                    // This is the run block's result, so the extracted directory becomes
                    // modelsPath.
                    resourcesDir.path
                }
            init(modelsPath)
        }
    }

    // ------------------------------- Send Image --------------------------------

    @Synchronized
    fun sendImage(bitmap: Bitmap) {
        // Throws on the caller's thread if init has not completed. @Synchronized covers only this
        // check and the scheduling, because launchMain returns before the frame is processed.
        checkInitialization()
        launchMain {
            // The busy check happens inside the launched coroutine, not at call time.
            if (!isProcessing) {
                isProcessing = true
                async {
                    // TiltStraight frames keep color; every other action, including NoAction, uses
                    // the grayscale pipeline.
                    if (lastAction == Action.TiltStraight) {
                        sendImage(
                            RSProcessor.allocationToBitmap(colored.processBitmap(bitmap)),
                            isGreyscaled = false
                        )
                    } else {
                        sendImage(
                            RSProcessor.allocationToBitmap(
                                greyscaled.processBitmap(
                                    bitmap
                                )
                            ), isGreyscaled = true
                        )
                    }
                    isProcessing = false
                }
            }
        }
    }

    @Synchronized
    internal fun sendImage(bitmap: Bitmap, isGreyscaled: Boolean) {
        val tStart = System.currentTimeMillis()
        nativeSendImage(bitmap, isGreyscaled)
        val tFinish = System.currentTimeMillis() - tStart
        Logger.logD(tag, "Kotlin nativeSendImage: isGreyscaled: $isGreyscaled -> time: $tFinish")

        val tStartRecycle = System.currentTimeMillis()
        // Recycling happens only after nativeSendImage has returned.
        bitmap.recycle()
        System.gc()
        val tFinishRecycle = System.currentTimeMillis() - tStartRecycle

        Logger.logD(tag, "Kotlin nativeSendImage: recycle bitmap -> time: $tFinishRecycle")
    }

    @Synchronized
    fun sendImage(imageData: ByteArray, width: Int, height: Int) {
        checkInitialization()
        launchMain {
            if (!isProcessing) {
                isProcessing = true
                async {
                    Logger.logD(tag, "------- Kotlin STARTED processing frame ---------")
                    val tStartFull = System.currentTimeMillis()

                    if (lastAction == Action.TiltStraight) {
                        // colored
                        val t0 = System.currentTimeMillis()
                        // width and height describe the raw frame in imageData, not the pipeline's
                        // output size.
                        val allocation = colored.processYuv(imageData, width, height)

                        val t1 = System.currentTimeMillis() - t0
                        Logger.logD(tag, "Kotlin sendImage: coloured -> bytes to allocation -> time: $t1")

                        // to bitmap
                        val t1_0 = System.currentTimeMillis()
                        val bitmap = RSProcessor.allocationToBitmap(allocation)
                        // The allocation is destroyed once the bitmap has been produced, since
                        // only the bitmap is used afterwards.
                        allocation.destroy()
                        val t1_1 = System.currentTimeMillis() - t1_0
                        Logger.logD(
                            tag,
                            "Kotlin sendImage: coloured -> allocationToBitmap -> time: $t1_1"
                        )
                        sendImage(bitmap, isGreyscaled = false)
                    } else {
                        // grayscaled
                        val t2 = System.currentTimeMillis()
                        // Same steps as the color branch, but with the grayscale pipeline and
                        // isGreyscaled = true.
                        val allocation = greyscaled.processYuv(imageData, width, height)

                        val t3 = System.currentTimeMillis() - t2
                        Logger.logD(
                            tag,
                            "Kotlin sendImage: grayscaled -> bytes to allocation -> time: $t3"
                        )

                        // to bitmap
                        val t4 = System.currentTimeMillis()
                        val bitmap = RSProcessor.allocationToBitmap(allocation)
                        allocation.destroy()

                        val t5 = System.currentTimeMillis() - t4
                        Logger.logD(
                            tag,
                            "Kotlin sendImage: grayscaled -> allocationToBitmap -> time: $t5"
                        )
                        sendImage(bitmap, isGreyscaled = true)
                    }
                    val tFinishFull = System.currentTimeMillis() - tStartFull
                    Logger.logD(tag, "Kotlin full pipeline processing time: $tFinishFull ms")
                    Logger.logD(tag, "------- Kotlin FINISHED processing frame ---------")
                    isProcessing = false
                }
            }
        }
    }

    /**
     * Scales the timing fields by MILLISECOND, so actionTimeout 10 and actionMinTime 2 reach
     * native code as 10000 and 2000; the other fields pass through unchanged. The native logging
     * level is synced from Logger last.
     */
    fun setConfiguration(configuration: Configuration) {
        Logger.logI(tag, configuration.toString())
        Logger.logI(tag, "Logging level: ${Logger.level} and file: ${Logger.file}")

        nativeSetTimeout(configuration.actionTimeout * MILLISECOND)
        nativeSetMinTime(configuration.actionMinTime * MILLISECOND)
        nativeSetActions(configuration.numberOfActions)
        nativeSetFrameRate(configuration.frameRate)
        nativeSetMaxFail(configuration.numberOfMaxFailures)
        nativeSetNumFaceMatchImages(configuration.numberOfFaceImages)
        nativeSetPassFrames(configuration.passFrames)
        nativeSetJumpChecker(
            configuration.jumpsAllowed,
            configuration.jumpsMaxXDiff,
            configuration.jumpsMaxYDiff
        )

        nativeSetLoggingLevel(Logger.level.value)
    }

    /**
     * Each of these setters passes its value straight to the native setter of the same kind,
     * without scaling.
     */
    fun setPassFrames(passFrames: Int) {
        nativeSetPassFrames(passFrames)
    }

    fun setUpAngle(degree: Float) {
        nativeSetUpAngle(degree)
    }

    fun setDownAngle(degree: Float) {
        nativeSetDownAngle(degree)
    }

    fun setSideAngle(degree: Float) {
        nativeSetSideAngle(degree)
    }

    /**
     * Scaled the same way as in setConfiguration, so minTime 3 is sent as 3000.
     */
    fun setMinTime(minTime: Int) {
        nativeSetMinTime(minTime * MILLISECOND)
    }

    fun setJumpsChecker(jumpsAllowed: Int, maxXDiff: Float, maxYDiff: Float) {
        nativeSetJumpChecker(jumpsAllowed, maxXDiff, maxYDiff)
    }

    /**
     * A fresh AggregatedResult per test keeps audits from a previous test out of this one. It must
     * run before native result or audit callbacks arrive.
     */
    fun startTest() {
        aggregatedResult = AggregatedResult()
        nativeStartTest()
    }

    /**
     * killAllJobs is called first, then the native interrupt.
     */
    fun interruptTest() {
        killAllJobs()
        nativeInterruptTest()
    }

    private fun checkInitialization() {
        // The lateinit exception type is reused so callers see the same failure class as an early
        // aggregatedResult read.
        if (!isLivenessInitialized) {
            throw UninitializedPropertyAccessException("You need to call initAsync() first")
        }
    }

    // ------------------------- Native liveness Interface -------------------------------------

    /**
     * @param resourcesPath : path where liveness models are extracted
     *
     * Example: 'path/to/my/app/liveness/assets/models'
     */
    private external fun nativeInit(resourcesPath: String)

    /**
     * @param imageRS : object from the class Bitmap
     */
    private external fun nativeSendImage(imageRS: Bitmap, isGreyscaled: Boolean)

    /**
     * @param imageData : represents image data as a bytes array (YUV format for correct processing)
     * @param width : represents an image width
     * @param height : represents an image height
     */
    private external fun nativeSendImageYuv(imageData: ByteArray, width: Int, height: Int)

    /**
     * Method sets how many actions will be displayed
     * @param numAction : number of actions
     */
    private external fun nativeSetActions(numAction: Int)
    private external fun nativeSetFrameRate(frameRate: Int)
    private external fun nativeSetMaxFail(maxFail: Int)
    private external fun nativeSetNumFaceMatchImages(numFaceMatchImages: Int)
    private external fun nativeSetTimeout(timeout: Int)
    private external fun nativeSetMinTime(minTime: Int)
    private external fun nativeStartTest()
    private external fun nativeInterruptTest()
    private external fun nativeSetPassFrames(frames: Int)
    private external fun nativeSetUpAngle(degree: Float)
    private external fun nativeSetDownAngle(degree: Float)
    private external fun nativeSetSideAngle(degree: Float)
    private external fun nativeSetJumpChecker(jumpAllowed: Int, maxXDiff: Float, maxYDiff: Float)

    private external fun nativeSetLoggingLevel(level: Int)
    private external fun nativeGetFailureReason(failureReason: String): Int


    // ------------------------- Native liveness Interface Callbacks -------------------------------------

    private fun getFailureReason(reason: String) = nativeGetFailureReason(reason)

    /**
     * Called from native code. lastAction is stored synchronously, so the next frame picks its
     * pipeline before the callback reaches the app.
     */
    fun onActionEvent(actionEvent: Int) {
        lastAction = Action.getFlipped(actionEvent)
        launchMain {
            callback?.onAction(Action.getFlipped(actionEvent))
        }
    }

    /**
     * Called from native code when a test ends. finalResult is indexed from resultEvent, and b
     * holds the Base64 of placeholder's decimal text, so 42 becomes "42" and then "NDI=" followed
     * by the newline that Base64.DEFAULT appends. The callback receives aggregatedResult.copy()
     * rather than the live field.
     */
    fun onResultEvent(resultEvent: Int, placeholder: Int) {
        Logger.logD(tag, "onResultEvent:{ resultEvent: $resultEvent placeholder: $placeholder}")
        aggregatedResult.finalResult = Result[resultEvent]
        aggregatedResult.b =
            Base64.encodeToString(
                placeholder.toString().toByteArray(),
                Base64.DEFAULT
            )
        // The new failure reason comes from the native code for the previous reason's name, so it
        // starts from whatever AggregatedResult held.
        aggregatedResult.failureReason =
            FailureReason.get(getFailureReason(aggregatedResult.failureReason.name))
        Logger.logD(
            tag,
            "onResultEvent:{ resultEvent: $resultEvent placeholder: $aggregatedResult.b}"
        )
        launchMain {
            callback?.onResult(aggregatedResult.copy())
        }
    }

    /**
     * Forwards the native bitmap unchanged through launchMain.
     */
    fun onNewImage(image: Bitmap) {
        launchMain {
            callback?.onNewImage(image)
        }
    }

    /**
     * Turns native integer indices into Action and ActionResult values, appends the state to the
     * current test's list, then forwards the same object. This needs startTest to have run.
     */
    fun onAudit(action: Int, actionResult: Int, ms: Int, image: Bitmap) {
        val actionResultState = ActionResultState(
            action = Action[action],
            resultEvent = ActionResult[actionResult],
            timeSinceStart = ms,
            actionImage = image
        )
        aggregatedResult.actionResultState.add(actionResultState)
        launchMain {
            callback?.onAudit(actionResultState)
        }
    }

    /**
     * Compresses the image to JPEG at quality 70 in memory and returns the byte count. A null
     * image writes nothing, so the result is 0.
     */
    fun calculate(image: Bitmap?): Int {
        val outputStream = ByteArrayOutputStream()

        image?.compress(Bitmap.CompressFormat.JPEG, 70, outputStream)

        val byteArray = outputStream.toByteArray()
        return byteArray.size
    }

    /**
     * Forwards native pose values and maps the snake_case parameters onto the callback's camelCase
     * names.
     */
    fun onPoseChanged(
        faceSeen: Boolean,
        poseError: Boolean,
        x_angle: Float,
        y_angle: Float,
        pose_counter: Int,
        pose_counter_limit: Int,
        action_tested: Int,
        passed: Int
    ) {
        launchMain {
            callback?.onPoseChanged(
                faceSeen = faceSeen,
                poseError = poseError,
                xAngle = x_angle,
                yAngle = y_angle,
                poseCounter = pose_counter,
                poseCounterLimit = pose_counter_limit,
                actionTested = action_tested,
                passed = passed
            )
        }
    }

    /**
     * Native log lines are written through Logger with this object's tag, via launchMain rather
     * than on the calling thread.
     */
    fun onLog(message: String) {
        launchMain {
            Logger.logD(tag, message)
        }
    }
}
