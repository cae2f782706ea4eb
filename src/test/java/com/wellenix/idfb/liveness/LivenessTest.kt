/*
 * Drives the liveness engine end to end under Robolectric. Each test starts the engine
 * asynchronously, waits for initialization, configures two short actions and starts the test, then
 * shows a camera fragment whose frames are forwarded to the engine. A callback recorder collects
 * the requested actions, audits, face images and the final aggregated result, and turns any engine
 * error into a test failure. Every wait goes through a polling loop that drains the main looper
 * until a condition holds or ten seconds pass. A separate test checks that the RenderScript
 * pipeline frees the intermediate allocation it creates.
 */
package com.wellenix.idfb.liveness

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.renderscript.Allocation
import android.renderscript.RSInvalidStateException
import android.renderscript.RenderScript
import androidx.fragment.app.FragmentActivity
import com.wellenix.bento.renderScript.GrayscaleRS
import com.wellenix.bento.renderScript.PipelineRS
import com.wellenix.bento.renderScript.RSProcessor
import com.wellenix.bento.renderScript.ResizeRS
import com.wellenix.cameracontroller.CameraFragment
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.idfb.liveness.models.Error
import com.wellenix.idfb.liveness.models.FailureReason
import com.wellenix.idfb.liveness.models.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class LivenessTest {

    /**
     * Stores each callback in a list or field that the tests read after the run; only the latest
     * aggregated result is kept, and pose changes are ignored.
     */
    private class Recorder : Callback {
        /**
         * Volatile so that a write made on whichever thread runs initAsync's work is visible to
         * the polling loop on the test thread.
         */
        @Volatile var initialized = false
        val actions = mutableListOf<Action>()
        val audits = mutableListOf<ActionResultState>()
        val faces = mutableListOf<Bitmap>()
        var result: AggregatedResult? = null
        override fun onAction(action: Action) { actions.add(action) }
        /**
         * Any reported engine error is raised as an assertion failure carrying the error's
         * message.
         */
        override fun onError(error: Error) = throw AssertionError(error.message)
        override fun onAudit(actionResultState: ActionResultState) { audits.add(actionResultState) }
        override fun onResult(result: AggregatedResult) { this.result = result }
        override fun onInitializationDone() { initialized = true }
        override fun onNewImage(image: Bitmap) { faces.add(image) }
        override fun onPoseChanged(faceSeen: Boolean, poseError: Boolean, xAngle: Float, yAngle: Float,
                                   poseCounter: Int, poseCounterLimit: Int, actionTested: Int, passed: Int) {}
    }

    private val recorder = Recorder()
    private lateinit var host: ActivityController<FragmentActivity>

    /**
     * Runs step, then every queued main-looper task, then sleeps 5 ms, until the condition holds
     * or 10000 ms have passed; the final assertion fails the test on timeout. The condition is
     * checked before the first step, so a condition that already holds runs no step.
     */
    private fun idleUntil(condition: () -> Boolean, step: () -> Unit = {}) {
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(condition())
    }

    @Before
    fun initialize() {
        Liveness.initAsync(RuntimeEnvironment.getApplication(), callback = recorder)
        // Configuration and start come only after the engine has reported that it is initialized.
        idleUntil({ recorder.initialized })
        // Times in seconds: one action may take 1 s, at 10 frames a second.
        Liveness.setConfiguration(
            Configuration(actionTimeout = 1, numberOfActions = 2, numberOfMaxFailures = 0,
                frameRate = 10, passFrames = 2, actionMinTime = 0)
        )
        Liveness.startTest()
        // Runs whatever startTest posted to the main looper before any test body begins.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Shows the camera screen, whose frames go to the engine as the liveness screen sends them. */
    private fun showCamera() {
        // setup() moves the activity through create, start and resume before the fragment is
        // added.
        host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = host.get()
        // Puts a MaterialComponents theme on the activity before the camera fragment is added to
        // it.
        activity.setTheme(com.google.android.material.R.style.Theme_MaterialComponents_Light_NoActionBar)
        val camera = CameraFragment.Builder().build()
        camera.registerCallback(object : com.wellenix.cameracontroller.Callback {
            override fun onError(exception: Exception?) = throw AssertionError(exception)
            override fun onCameraReady() {}
            // Forwards every frame to the engine; the !! operators throw if the camera reports a
            // frame without a width or height.
            override fun onFrame(frame: ByteArray, width: Int?, height: Int?) = Liveness.sendImage(frame, width!!, height!!)
        })
        // commitNow adds the fragment synchronously, so it is attached before showCamera returns.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, camera).commitNow()
    }

    @After
    fun stopCamera() {
        // Tests that never call showCamera leave host uninitialized, and reading it then would
        // throw.
        if (::host.isInitialized) host.pause().stop().destroy()
    }

    @Test
    fun facePerformingTheActionsPassesTheTest() {
        // Places the face before the camera screen is shown, so it is set before any frame is
        // sent.
        cameraSeesFace(0, 0)
        showCamera()
        // On every poll the face moves to match the most recently requested action, so the actions
        // can be performed one after another.
        idleUntil({ recorder.result != null }) {
            val (x, y) = stepsOf(recorder.actions.last())
            cameraSeesFace(x, y)
        }
        val result = recorder.result!!
        assertEquals(Result.Passed, result.finalResult)
        assertEquals(FailureReason.NONE, result.failureReason)
        assertEquals(listOf(Action.TiltStraight, Action.TiltRight), recorder.actions)
        assertEquals(listOf(ActionResult.Passed, ActionResult.Passed), result.actionResultState.map { it.resultEvent })
        assertEquals(Action.TiltLeft, result.actionResultState[1].action)
        // The engine saw the camera's face through the pipeline: upright at 300x534, two steps left.
        val seen = result.actionResultState[1].actionImage!!
        assertEquals(300 to 534, seen.width to seen.height)
        // The checked pixel is the centre of the 300x534 image, (150, 267), shifted 60 pixels
        // left; a red channel above 128 shows the face there.
        assertTrue(Color.red(seen.getPixel(150 - 60, 267)) > 128)
        // onNewImage fired exactly once during the whole run.
        assertEquals(1, recorder.faces.size)
    }

    @Test
    fun aFaceHoldingStillTimesOutAndFailsTheTest() {
        cameraSeesFace(0, 0)
        showCamera()
        // No step is passed, so nothing moves the face after the first call.
        idleUntil({ recorder.result != null })
        val result = recorder.result!!
        // The straight face passes the first action but not the second, and with
        // numberOfMaxFailures = 0 that one timeout ends the test as Failed.
        assertEquals(Result.Failed, result.finalResult)
        assertEquals(FailureReason.TIMEOUT_ACTIONS, result.failureReason)
        assertEquals(listOf(ActionResult.Passed, ActionResult.ActionTimedOut), result.actionResultState.map { it.resultEvent })
        // The timeout of 1 s reaches the engine as 1000 ms: ten frames at 10 a second, after the
        // two frames that passed the straight face.
        assertEquals(1200, result.actionResultState[1].timeSinceStart)
    }

    @Test
    fun thePipelineFreesWhatItMadeOnTheWayToItsOutput() {
        val rs = RenderScript.create(RuntimeEnvironment.getApplication())
        val inputs = mutableListOf<Allocation>()
        // Wraps a 4x2 resize so the test can capture the allocation the pipeline hands to it.
        val resize = object : RSProcessor(rs) {
            override fun process(inAllocation: Allocation, width: Int, height: Int) =
                ResizeRS(rs, 4, 2).process(inAllocation, width, height).also { inputs.add(inAllocation) }
        }
        // 8 * 6 * 3 / 2 = 72 bytes is a YUV 4:2:0 frame of 8x6, with 48 luma bytes plus 24 chroma
        // bytes. The resize runs before grayscale, so the output keeps the 4x2 size.
        val output = PipelineRS(rs, listOf(resize, GrayscaleRS(rs))).processYuv(ByteArray(8 * 6 * 3 / 2), 8, 6)
        assertEquals(4 to 2, output.type.x to output.type.y)
        // An allocation that is freed already cannot be freed again.
        assertThrows(RSInvalidStateException::class.java) { inputs.single().destroy() }
        // The returned output belongs to the caller, which destroys it here.
        output.destroy()
    }
}
