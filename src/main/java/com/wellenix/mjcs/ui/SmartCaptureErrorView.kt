/*
 * A custom ConstraintLayout that shows one smart-capture quality error. Its child views come from
 * inflating view_smart_capture_error. Assigning the error string sets the title, description, icon
 * and Lottie animation together. The child views are looked up again on every access, not cached.
 */
package com.wellenix.mjcs.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.wellenix.mjcs.R
import android.widget.ImageView
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView

class SmartCaptureErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The "BlurCheck" initializer sets the backing field directly and skips the setter. It also
     * runs before init inflates the layout. So the views show the layout's defaults until error is
     * first assigned.
     */
    var error: String = "BlurCheck"
        set(value) {
            field = value
            setErrorViews(error)
        }

    init {
        val inflater = LayoutInflater.from(context)
        // Inflating with this as the root attaches the layout's children directly to this view.
        inflater.inflate(R.layout.view_smart_capture_error, this)
    }

    /**
     * These getters call findViewById on each use, so they only return views after init has
     * inflated the layout.
     */
    private val smartCaptureErrorTitleTextView: TextView
        get() = findViewById(R.id.smartCaptureErrorTitleTextView)
    private val smartCaptureErrorDescriptionTextView: TextView
        get() = findViewById(R.id.smartCaptureErrorDescriptionTextView)
    private val smartCaptureErrorImage: ImageView
        get() = findViewById(R.id.smartCaptureErrorImage)
    private val lottieSmartCaptureErrorAnimation: LottieAnimationView
        get() = findViewById(R.id.lottieSmartCaptureErrorAnimation)

    private fun setErrorViews(error: String) {
        // A string matching none of the four cases leaves all views unchanged. All four cases use
        // the same alert_outline icon and differ in text and animation.
        when(error) {
            "FullDocumentInViewCheck" -> {
                smartCaptureErrorTitleTextView.setText(R.string.MJCS_document_boundary_detected)
                smartCaptureErrorDescriptionTextView.setText(R.string.MJCS_document_boundary_detected_description)
                smartCaptureErrorImage.setImageResource(R.drawable.alert_outline)
                lottieSmartCaptureErrorAnimation.setAnimation(R.raw.lottie_boundary_error)
            }
            "GlareCheck" -> {
                smartCaptureErrorTitleTextView.setText(R.string.MJCS_glare_detected)
                smartCaptureErrorDescriptionTextView.setText(R.string.MJCS_glare_detected_description)
                smartCaptureErrorImage.setImageResource(R.drawable.alert_outline)
                lottieSmartCaptureErrorAnimation.setAnimation(R.raw.lottie_glare_error)
            }
            "BlurCheck" -> {
                smartCaptureErrorTitleTextView.setText(R.string.MJCS_blur_detected)
                smartCaptureErrorDescriptionTextView.setText(R.string.MJCS_blur_detected_description)
                smartCaptureErrorImage.setImageResource(R.drawable.alert_outline)
                lottieSmartCaptureErrorAnimation.setAnimation(R.raw.lottie_blur_error)
            }
            "LowResolutionCheck" -> {
                smartCaptureErrorTitleTextView.setText(R.string.MJCS_low_resolution_detected)
                smartCaptureErrorDescriptionTextView.setText(R.string.MJCS_low_resolution_detected_description)
                smartCaptureErrorImage.setImageResource(R.drawable.alert_outline)
                lottieSmartCaptureErrorAnimation.setAnimation(R.raw.lottie_low_res_error)
            }
        }
    }
}
