package com.wellenix.idfb.liveness

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.idfb.liveness.models.ActionResult
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.idfb.liveness.models.Configuration
import com.wellenix.idfb.liveness.models.Error
import com.wellenix.idfb.liveness.models.FailureReason
import com.wellenix.idfb.liveness.models.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LivenessTest {

    private class Recorder : Callback {
        @Volatile var initialized = false
        val actions = mutableListOf<Action>()
        val audits = mutableListOf<ActionResultState>()
        val faces = mutableListOf<Bitmap>()
        var result: AggregatedResult? = null
        override fun onAction(action: Action) { actions.add(action) }
        override fun onError(error: Error) = throw AssertionError(error.message)
        override fun onAudit(actionResultState: ActionResultState) { audits.add(actionResultState) }
        override fun onResult(result: AggregatedResult) { this.result = result }
        override fun onInitializationDone() { initialized = true }
        override fun onNewImage(image: Bitmap) { faces.add(image) }
        override fun onPoseChanged(faceSeen: Boolean, poseError: Boolean, xAngle: Float, yAngle: Float,
                                   poseCounter: Int, poseCounterLimit: Int, actionTested: Int, passed: Int) {}
    }

    private val recorder = Recorder()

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
        idleUntil({ recorder.initialized })
        // Times in seconds: one action may take 1 s, at 10 frames a second.
        Liveness.setConfiguration(
            Configuration(actionTimeout = 1, numberOfActions = 2, numberOfMaxFailures = 0,
                frameRate = 10, passFrames = 2, actionMinTime = 0)
        )
        Liveness.startTest()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A dark 300x534 frame, as the pipeline makes them, with a bright face placed for the action. */
    private fun face(action: Action): Bitmap {
        val width = 300
        val height = 534
        val (cx, cy) = when (action) {
            Action.TiltLeft -> 40 to height / 2
            Action.TiltRight -> width - 40 to height / 2
            Action.TiltUp -> width / 2 to 60
            Action.TiltDown -> width / 2 to height - 60
            else -> width / 2 to height / 2
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            for (y in cy - 30 until cy + 30) for (x in cx - 30 until cx + 30) setPixel(x, y, Color.WHITE)
        }
    }

    @Test
    fun facePerformingTheActionsPassesTheTest() {
        // The user sees the actions mirrored: flipping back gives the action in the frame.
        idleUntil({ recorder.result != null }) {
            Liveness.sendImage(face(Action.getFlipped(recorder.actions.last().value)), isGreyscaled = true)
        }
        val result = recorder.result!!
        assertEquals(Result.Passed, result.finalResult)
        assertEquals(FailureReason.NONE, result.failureReason)
        assertEquals(listOf(Action.TiltStraight, Action.TiltRight), recorder.actions)
        assertEquals(listOf(ActionResult.Passed, ActionResult.Passed), result.actionResultState.map { it.resultEvent })
        assertEquals(Action.TiltLeft, result.actionResultState[1].action)
        assertNotNull(result.actionResultState[1].actionImage)
        assertEquals(1, recorder.faces.size)
    }

    @Test
    fun framesWithoutAFaceTimeOutAndFailTheTest() {
        // Under Robolectric the RenderScript pipeline hands the engine blank frames.
        val nv21 = ByteArray(640 * 480 * 3 / 2) { 0x7f }
        idleUntil({ recorder.result != null }) { Liveness.sendImage(nv21, 640, 480) }
        val result = recorder.result!!
        assertEquals(Result.Failed, result.finalResult)
        assertEquals(FailureReason.TIMEOUT_ACTIONS, result.failureReason)
        val audit = result.actionResultState.single()
        assertEquals(ActionResult.ActionTimedOut, audit.resultEvent)
        // The timeout of 1 s reaches the engine as 1000 ms: ten frames at 10 a second.
        assertEquals(1000, audit.timeSinceStart)
    }
}
