/*
 * Builds the liveness overlay in code and stacks three layers in this FrameLayout: a full-size
 * face outline, an instructions strip at the top and an intro panel at the bottom. The host drives
 * it with setLivenessAction for each action, setPoseCount as poses are counted, and setError,
 * focusOnFace and hideError for the face state. The outline's progress and completion events are
 * forwarded to the public listeners. isErrorShown limits the error instructions and error haptic
 * to one per error spell. poseCount limits the pose haptic to real changes of the count.
 */
package com.wellenix.mjcs.liveness.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.mjcs.R
import com.wellenix.mjcs.liveness.internal.ActionEvent

/**
 * The liveness screen over the camera picture: the face outline with the pose progress, the
 * instructions of the current action and, until the test starts, an intro with Start and Cancel.
 */
class LivenessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Forwarded from the face outline's own completion listener, which is wired in init.
     */
    var progressCompletionListener: () -> Unit = {}
    var cancelClickedListener: () -> Unit = {}
    var proceedClickedListener: () -> Unit = {}
    /**
     * Receives the outline's progress value and whether it is rising, passed on unchanged.
     */
    var progressListener: (Int, Boolean) -> Unit = { _, _ -> }

    val isFaceOutlineAnimating: Boolean
        get() = faceOutline.isAnimating

    private val faceOutline = LivenessFaceOutlineView(context)
    private val instructionsView = LivenessInstructionsView(context)
    private val intro = LinearLayout(context)
    private val startButton = Button(context)
    /**
     * True while the error instructions are shown. setError shows them and buzzes only when this
     * is false, and hideError or a new action clears it.
     */
    private var isErrorShown = false
    /**
     * The last count given to setPoseCount, so the pose haptic fires only when the count changes;
     * each action and reset set it back to 0.
     */
    private var poseCount = 0

    init {
        addView(faceOutline, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(instructionsView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))

        intro.orientation = LinearLayout.VERTICAL
        intro.gravity = Gravity.CENTER_HORIZONTAL
        intro.setBackgroundColor(Color.WHITE)
        intro.addView(TextView(context).apply {
            setText(R.string.MJCS_action_liveness_title)
            setTextColor(Color.BLACK)
        })
        intro.addView(TextView(context).apply {
            setText(R.string.MJCS_action_liveness_message)
            setTextColor(Color.DKGRAY)
        })
        startButton.setText(R.string.MJCS_action_liveness_calibrate_proceed)
        // Enabled once the liveness engine is ready.
        startButton.isEnabled = false
        startButton.setOnClickListener { proceedClickedListener() }
        intro.addView(startButton)
        intro.addView(Button(context).apply {
            setText(R.string.MJCS_progress_action_cancel)
            setOnClickListener { cancelClickedListener() }
        })
        addView(intro, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        // These lambdas read the public listener properties when they are called, so listeners
        // assigned after construction are still reached.
        faceOutline.progressListener = { progress, isIncreasing -> progressListener(progress, isIncreasing) }
        faceOutline.progressCompletionListener = { progressCompletionListener() }
    }

    fun reset() {
        faceOutline.reset()
        // Goes through hideError so the error view is hidden and the next setError shows its
        // instructions and haptic again.
        hideError()
        poseCount = 0
    }

    fun hideLivenessIntroView() {
        intro.visibility = GONE
    }

    fun setStartButtonEnabled(enabled: Boolean) {
        startButton.isEnabled = enabled
    }

    fun setLivenessAction(action: Action) {
        val event = ActionEvent.Factory.factory(action)
        // A new action starts its pose progress from the beginning.
        faceOutline.reset()
        poseCount = 0
        // Cleared so the first setError of the new action shows its instructions and haptic again.
        isErrorShown = false
        // An animation id of 0 means the action has no animation, and it is passed on as -1.
        instructionsView.instructions = LivenessInstructionsView.Instructions(
            animation = if (event.actionAnimationId != 0) event.actionAnimationId else -1,
            title = event.actionMessageId
        )
        LivenessHapticFeedback.triggerHapticResponse(context, LivenessHapticFeedback.Type.ACTION_CHANGE)
    }

    /**
     * The face is out of view: the outline turns red and the instructions ask to look at the camera.
     */
    fun setError() {
        // The red outline state is set on every call; only the instructions and the haptic are
        // guarded by the flag.
        faceOutline.state = LivenessFaceOutlineView.State.ERROR
        if (!isErrorShown) {
            isErrorShown = true
            instructionsView.error = LivenessInstructionsView.Instructions(
                animation = R.drawable.face_still,
                title = R.string.MJCS_action_liveness_front
            )
            LivenessHapticFeedback.triggerHapticResponse(context, LivenessHapticFeedback.Type.ERROR)
        }
    }

    fun focusOnFace() {
        faceOutline.state = LivenessFaceOutlineView.State.FACE_FOUND
    }

    fun hideError() {
        if (isErrorShown) {
            isErrorShown = false
            instructionsView.setErrorVisibility(GONE)
            instructionsView.setInstructionsVisibility(VISIBLE)
        }
    }

    /**
     * Always animates, even to the same progress, so that progressCompletionListener follows
     * every call.
     */
    fun setPoseCount(count: Int, limit: Int) {
        // Progress is the count as a whole percentage of the limit, e.g. 2 of 3 poses gives 200 /
        // 3 = 66. A limit of 0 or less gives 0 and avoids dividing by zero.
        faceOutline.animateProgressTo(if (limit > 0) count * 100 / limit else 0)
        if (count != poseCount) {
            poseCount = count
            LivenessHapticFeedback.triggerHapticResponse(context, LivenessHapticFeedback.Type.POSE_CHANGE)
        }
    }
}
