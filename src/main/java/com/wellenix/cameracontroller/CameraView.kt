/*
 * Defines a camera view contract. start and stop control it, stillCapture takes a picture, and
 * templates, popups and titles overlay the feed. Public flags set the facing, flash, focus, frame
 * feed and control visibility. A Builder configures these options before build. One Callback is
 * attached through registerCallback, and unregisterCallback takes no argument.
 */
package com.wellenix.cameracontroller

import android.view.View
import io.fotoapparat.hardware.metering.RectF

interface CameraView {

    companion object {
        /**
         * A negative value offered as a constant for the duration parameters of showTemplate and
         * showPopup.
         */
        const val DO_NOT_HIDE: Long = -1
    }

    var currentFacing: Int

    var flashMode: Int

    var focus: Int

    var isFrameFeedEnabled: Boolean

    var isLogoVisible: Boolean

    var isUIElementsVisible: Boolean

    var isCancelButtonVisible: Boolean

    var isCaptureButtonVisible: Boolean

    var isFacingButtonVisible: Boolean

    var isFlashButtonVisible: Boolean

    var isInfoButtonVisible: Boolean

    fun start()

    fun stop()

    fun stillCapture()

    /**
     * Template keys are registered through the Builder's setDefaultTemplates and
     * setCustomTemplates.
     */
    fun showTemplate(templateKey: String, duration: Long)

    fun hideTemplate()

    fun showPopup(text: CharSequence, duration: Long)

    fun showPopup(view: View?, duration: Long)

    fun hidePopup()

    fun showTitle(title: String, subTitle: String)

    fun hideTitle()

    fun focusRect(rectF: RectF)

    fun registerCallback(callback: Callback)

    fun unregisterCallback()

    /**
     * Each setter returns the Builder, so calls chain and end with build.
     */
    interface Builder {

        fun build(): CameraView

        fun setPopupLayoutResourceId(popupLayoutResourceId: Int): Builder

        fun setDefaultTemplates(vararg keys: String): Builder

        fun setCustomTemplates(keyTemplateMap: Map<String, View>): Builder

        fun setCancelButtonVisibility(isCancelButtonVisible: Boolean): Builder

        fun setCaptureButtonVisibility(isCaptureButtonVisible: Boolean): Builder

        fun setFlashButtonVisibility(isFlashButtonVisible: Boolean): Builder

        fun setFacingButtonVisibility(isFacingButtonVisible: Boolean): Builder

        fun setInfoButtonVisibility(isInfoButtonVisible: Boolean): Builder

        fun allowTapToFocus(isAllowed: Boolean): Builder

        fun setDefaultFacing(cameraFacing: Int): Builder

        fun setPhotoSize(photoSize: Int): Builder

    }
}
