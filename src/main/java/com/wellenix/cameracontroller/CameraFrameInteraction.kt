/*
 * Declares what a camera screen exposes to its controller: help and smart-capture state changes,
 * banner and frame view state updates, an ID animation, visibility and enabling of manual-capture
 * switches, and showing or hiding the help screen.
 */
package com.wellenix.cameracontroller

import android.view.View
import com.wellenix.cameracontroller.view.FrameViewState

interface CameraFrameInteraction {
    fun onHelpStateChange(active: Boolean)
    fun onSmartCaptureStateChange(active: Boolean)

    fun onStateChange(bannerView: View? = null, frameViewState: FrameViewState)

    fun showIdAnimation()

    fun setCameraManualCaptureSwitchVisibility(visible: Boolean, enabled: Boolean? = null)

    fun setManualCaptureStateChangeAction(action: (Boolean) -> Unit)

    fun setHelpManualCaptureSwitchVisibility(visible: Boolean, enabled: Boolean? = null)

    fun onHelpScreenStateChange(showFront: Boolean)

    fun hideHelpScreen()

    fun isHelpScreenShowing(): Boolean
}
