/*
 * A constraint layout that inflates a help screen with three Lottie animations (glare, blur and
 * res), each paired with a replay button. Setting animationState to CONTINUOUS attaches listeners
 * and starts glare. The end of glare can start blur, and the end of blur can start res. The first
 * end of res sets animationAutoPlayComplete, so later replays no longer chain. Each button fades
 * out while its animation plays and fades back in when it ends, while STOP resets all three
 * animations and hides the buttons.
 */
package com.wellenix.cameracontroller.view

import android.animation.Animator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import com.wellenix.cameracontroller.R

class FrameCameraHelpView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The initial CONTINUOUS value is set without running this setter, so nothing plays until a
     * value is assigned.
     */
    internal var animationState: HelpAnimationState = HelpAnimationState.CONTINUOUS
        set(value) {
            field = value

            // STOP leaves the attached listeners and animationAutoPlayComplete as they are.
            if (value == HelpAnimationState.STOP) {
                findViewById<LottieAnimationView>(R.id.glareAnimation).resetAnimation()
                findViewById<LottieAnimationView>(R.id.blurAnimation).resetAnimation()
                findViewById<LottieAnimationView>(R.id.resAnimation).resetAnimation()

                findViewById<Button>(R.id.glareAnimationButton).visibility = View.GONE
                findViewById<Button>(R.id.blurAnimationButton).visibility = View.GONE
                findViewById<Button>(R.id.resAnimationButton).visibility = View.GONE
            } else {
                // Listeners go on before glare starts so that its start and end callbacks drive
                // the chain.
                addAnimationListeners()
                findViewById<LottieAnimationView>(R.id.glareAnimation).playAnimation()
            }
        }
    /**
     * Becomes true at the first end of res; from then on animation ends no longer start the next
     * animation, so a button tap replays a single animation.
     */
    internal var animationAutoPlayComplete = false

    init {
        // Passing this as root attaches the inflated children here, which the lookups by id below
        // rely on.
        LayoutInflater.from(context).inflate(R.layout.view_help, this)

        findViewById<Button>(R.id.glareAnimationButton).setOnClickListener {
            findViewById<LottieAnimationView>(R.id.glareAnimation).playAnimation()
        }
        findViewById<Button>(R.id.blurAnimationButton).setOnClickListener {
            findViewById<LottieAnimationView>(R.id.blurAnimation).playAnimation()
        }
        findViewById<Button>(R.id.resAnimationButton).setOnClickListener {
            findViewById<LottieAnimationView>(R.id.resAnimation).playAnimation()
        }
    }

    /**
     * Shows the front-side title when frontSide is true, otherwise the back-side title.
     */
    internal fun setHelpTitle(frontSide: Boolean) {
        findViewById<FrameCameraHelpView>(R.id.helpView).findViewById<TextView>(R.id.helpTitleText)
            .setText(if (frontSide) R.string.MJCS_help_text_title else R.string.MJCS_help_text_back_title)
    }

    private fun addAnimationListeners() {
        findViewById<LottieAnimationView>(R.id.glareAnimation).addAnimatorListener(glareAnimationListener)
        findViewById<LottieAnimationView>(R.id.blurAnimation).addAnimatorListener(blurAnimationListener)
        findViewById<LottieAnimationView>(R.id.resAnimation).addAnimatorListener(resAnimationListener)
    }

    private val glareAnimationListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {
            // fadeIn begins at alpha 0 whenever the button is not visible.
            findViewById<Button>(R.id.glareAnimationButton).fadeIn()
            // Blur is started only during the auto-play pass, and only if it is not already
            // playing.
            if (!findViewById<LottieAnimationView>(R.id.blurAnimation).isAnimating &&
                !animationAutoPlayComplete) {
                findViewById<LottieAnimationView>(R.id.blurAnimation).playAnimation()
            }
        }

        override fun onAnimationStart(animation: Animator?) {
            // The fade-out ends by making the button GONE, so it stays hidden while glare plays.
            findViewById<Button>(R.id.glareAnimationButton).fadeOut()
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationRepeat(animation: Animator?) {}

    }

    private val blurAnimationListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {
            findViewById<Button>(R.id.blurAnimationButton).fadeIn()
            // Res is skipped while glare is playing, for example when glare was replayed during
            // the pass.
            if (!findViewById<LottieAnimationView>(R.id.resAnimation).isAnimating &&
                !findViewById<LottieAnimationView>(R.id.glareAnimation).isAnimating &&
                    !animationAutoPlayComplete) {
                findViewById<LottieAnimationView>(R.id.resAnimation).playAnimation()
            }
        }

        override fun onAnimationStart(animation: Animator?) {
            findViewById<Button>(R.id.blurAnimationButton).fadeOut()
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationRepeat(animation: Animator?) {}

    }

    private val resAnimationListener = object : Animator.AnimatorListener {
        override fun onAnimationEnd(animation: Animator?) {
            // Only the first end of res makes its button visible and closes the auto-play pass.
            if (!animationAutoPlayComplete) {
                findViewById<Button>(R.id.resAnimationButton).visibility = View.VISIBLE
                findViewById<Button>(R.id.resAnimationButton).fadeIn()
                animationAutoPlayComplete = true
            }
            findViewById<Button>(R.id.resAnimationButton).fadeIn()
        }

        override fun onAnimationStart(animation: Animator?) {
            findViewById<Button>(R.id.resAnimationButton).fadeOut()
        }

        override fun onAnimationCancel(animation: Animator?) {}

        override fun onAnimationRepeat(animation: Animator?) {}

    }
}
