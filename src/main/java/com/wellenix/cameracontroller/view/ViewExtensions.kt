package com.wellenix.cameracontroller.view

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.airbnb.lottie.LottieAnimationView

/**
 * Default fade length in milliseconds.
 */
private const val FADE_TIME = 500L
fun View.fadeAnimation(
    fromAlpha: Float,
    toAlpha: Float,
    duration: Long
) {
    AlphaAnimation(fromAlpha, toAlpha).apply {
        setDuration(duration)
        setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(p0: Animation?) {
                // The view is visible while either fade runs; the fade itself runs on the
                // animation, not the view's visibility.
                visibility = View.VISIBLE
            }

            override fun onAnimationEnd(p0: Animation?) {
                // Any target alpha other than 0 leaves the view visible when the animation ends.
                visibility = if (toAlpha == 0f) View.GONE else View.VISIBLE
            }

            override fun onAnimationRepeat(p0: Animation?) {}

        })
        startAnimation(this)
    }
}

fun View.fadeOut(duration: Long = FADE_TIME) {
    // Starts from the view's alpha property, which this animation doesn't change, so it's normally
    // 1 and the fade-out runs from fully opaque.
    fadeAnimation(
        fromAlpha = alpha,
        toAlpha = 0f,
        duration = duration
    )
}

fun View.fadeIn(duration: Long = FADE_TIME) {
    fadeAnimation(
        fromAlpha = if (visibility == View.VISIBLE) alpha else 0f,
        toAlpha = 1f,
        duration = duration
    )
}

/**
 * Stops the animation and returns it to its first frame.
 */
fun LottieAnimationView.resetAnimation() {
    cancelAnimation()
    progress = 0f
}
