/*
 * Implements CameraFrameInteraction by looking up its children by id on each call and changing
 * their visibility, colour, listeners or content; it keeps no state of its own beyond those views.
 * Whether the help screen is showing is simply the help view's visibility: onHelpStateChange sets
 * it, and hideHelpScreen and isHelpScreenShowing reuse or read it. Both manual capture switches
 * report to one shared action.
 */
package com.wellenix.cameracontroller.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.wellenix.cameracontroller.CameraFrameInteraction
import com.wellenix.cameracontroller.R

/**
 * The layer over the camera preview: the frame state, a banner, the smart capture progress, the
 * manual capture switch and the help screen. Its children come from fragment_camera.
 */
class FrameCameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CameraFrameInteraction {

    companion object {
        /**
         * How long, in milliseconds, the id animation stays faded in before showIdAnimation fades
         * it out.
         */
        private const val ID_ANIMATION_TIME = 2000L
    }

    /**
     * Looked up on every access rather than cached, so the helpView child must already be inflated
     * when this is read.
     */
    val helpView: FrameCameraHelpView
        get() = findViewById(R.id.helpView)

    override fun onHelpStateChange(active: Boolean) {
        // The view is made visible before its animation starts, and the animation is stopped
        // before the view is hidden.
        if (active) {
            helpView.visibility = View.VISIBLE
            helpView.animationState = HelpAnimationState.CONTINUOUS
        } else {
            helpView.animationState = HelpAnimationState.STOP
            helpView.visibility = View.GONE
        }
    }

    override fun onSmartCaptureStateChange(active: Boolean) {
        findViewById<View>(R.id.smartCaptureProgress).visibility = if (active) View.VISIBLE else View.GONE
    }

    override fun onStateChange(bannerView: View?, frameViewState: FrameViewState) {
        findViewById<FrameLayout>(R.id.bannerContainer).run {
            // Any previous banner is removed first, so at most one banner shows; a null bannerView
            // just leaves the container empty.
            removeAllViews()
            bannerView?.let { addView(it) }
        }
        val color = when (frameViewState) {
            FrameViewState.ERROR -> R.color.cameracontroller_frame_error
            FrameViewState.SUCCESS -> R.color.cameracontroller_frame_success
            FrameViewState.DEFAULT -> R.color.cameracontroller_frame_default
        }
        // ContextCompat turns the colour resource chosen above into a colour int for this context.
        findViewById<View>(R.id.frameStateView).setBackgroundColor(ContextCompat.getColor(context, color))
    }

    override fun showIdAnimation() {
        findViewById<View>(R.id.idAnimation).run {
            fadeIn()
            // The fade out is posted on the view itself and runs about ID_ANIMATION_TIME (2 s)
            // later; calling again before then posts a second fade out.
            postDelayed({ fadeOut() }, ID_ANIMATION_TIME)
        }
    }

    override fun setCameraManualCaptureSwitchVisibility(visible: Boolean, enabled: Boolean?) {
        setSwitchVisibility(findViewById(R.id.cameraManualCaptureSwitch), visible, enabled)
    }

    override fun setManualCaptureStateChangeAction(action: (Boolean) -> Unit) {
        // One listener serves both switches, so toggling either reports its checked state to the
        // same action; neither switch changes the other's checked state.
        val listener = CompoundButton.OnCheckedChangeListener { _, isChecked -> action(isChecked) }
        findViewById<CompoundButton>(R.id.cameraManualCaptureSwitch).setOnCheckedChangeListener(listener)
        findViewById<CompoundButton>(R.id.helpManualCaptureSwitch).setOnCheckedChangeListener(listener)
    }

    override fun setHelpManualCaptureSwitchVisibility(visible: Boolean, enabled: Boolean?) {
        setSwitchVisibility(findViewById(R.id.helpManualCaptureSwitch), visible, enabled)
    }

    override fun onHelpScreenStateChange(showFront: Boolean) {
        helpView.setHelpTitle(showFront)
    }

    override fun hideHelpScreen() {
        onHelpStateChange(false)
    }

    /**
     * Showing means VISIBLE; hideHelpScreen sets the view to GONE.
     */
    override fun isHelpScreenShowing() = helpView.visibility == View.VISIBLE

    private fun setSwitchVisibility(switch: View, visible: Boolean, enabled: Boolean?) {
        switch.visibility = if (visible) View.VISIBLE else View.GONE
        // A null enabled leaves the switch's enabled state as it was; for example (true, null)
        // only makes the switch visible.
        enabled?.let { switch.isEnabled = it }
    }
}
