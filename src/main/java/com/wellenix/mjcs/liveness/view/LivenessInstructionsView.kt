package com.wellenix.mjcs.liveness.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.wellenix.mjcs.R
import pl.droidsonroids.gif.GifImageView

/**
 * Shows either the normal instructions or the error panel, never both. Each setter switches the
 * visibility.
 */
class LivenessInstructionsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    var instructions: Instructions = Instructions()
        set(value) {
            // The GIF is reloaded only when the animation id changes, so the playing GIF is not
            // restarted when only the text changes.
            val shouldAnimate = field.animation != value.animation
            field = value
            setInstructions(shouldAnimate)
        }

    var error: Instructions = Instructions()
        set(value) {
            val shouldAnimate = field.animation != value.animation
            field = value
            setErrorInstructions(shouldAnimate)
        }

    init {
        LayoutInflater.from(context).inflate(
            R.layout.view_liveness_instructions,
            this
        )
    }

    /**
     * When the instructions are hidden the parent turns white, because the error panel shares that
     * background.
     */
    fun setInstructionsVisibility(
        visibility: Int
    ) {
        findViewById<TextView>(R.id.livenessInstructionsActionTitle).visibility = visibility
        findViewById<TextView>(R.id.livenessInstructionsActionDescription).visibility = visibility
        findViewById<LinearLayout>(R.id.livenessInstructionsParent).setBackgroundColor(if(visibility == VISIBLE) Color.TRANSPARENT else Color.WHITE)
    }

    fun setErrorVisibility(
        visibility: Int
    ) {
        findViewById<TextView>(R.id.livenessErrorInstructionsActionRetry).visibility = visibility
        findViewById<TextView>(R.id.livenessErrorInstructionsActionTitle).visibility = visibility
        findViewById<TextView>(R.id.livenessErrorInstructionsActionDescription).visibility =
            visibility
        // This runs after setInstructionsVisibility in both setters, so the background colour
        // follows the error panel's state.
        findViewById<LinearLayout>(R.id.livenessInstructionsParent).setBackgroundColor(if(visibility == VISIBLE) Color.WHITE else Color.TRANSPARENT)
    }

    private fun setInstructions(
        shouldAnimate: Boolean
    ) {
        // -1 marks a field as unset. The view then keeps what it showed before instead of clearing
        // it.
        if (shouldAnimate && instructions.animation != -1) {
            findViewById<GifImageView>(R.id.livenessInstructionsAvatarImage)
                .setImageResource(instructions.animation)
        }

        if (instructions.title != -1) {
            findViewById<TextView>(R.id.livenessInstructionsActionTitle)
                .setText(instructions.title)
        }

        if (instructions.message != -1) {
            findViewById<TextView>(R.id.livenessInstructionsActionDescription)
                .setText(instructions.message)
        }

        setInstructionsVisibility(VISIBLE)
        setErrorVisibility(GONE)
    }

    private fun setErrorInstructions(
        shouldAnimate: Boolean
    ) {
        if (shouldAnimate && error.animation != -1) {
            findViewById<GifImageView>(R.id.livenessInstructionsAvatarImage)
                .setImageResource(error.animation)
        }

        if (error.title != -1) {
            findViewById<TextView>(R.id.livenessErrorInstructionsActionTitle)
                .setText(error.title)
        }

        if (error.message != -1) {
            findViewById<TextView>(R.id.livenessErrorInstructionsActionDescription)
                .setText(error.message)
        }

        // Unlike the other fields, repeatMessage is always applied; the default empty string
        // clears the retry text.
        findViewById<TextView>(R.id.livenessErrorInstructionsActionRetry)
            .setText(error.repeatMessage)

        setInstructionsVisibility(GONE)
        setErrorVisibility(VISIBLE)
    }

    /**
     * The ids default to -1, meaning "leave unchanged". Two values with equal animations do not
     * reload the GIF.
     */
    data class Instructions(
        @DrawableRes val animation: Int = -1,
        @StringRes val title: Int = -1,
        @StringRes val message: Int = -1,
        val repeatMessage: String = "",
    )
}
