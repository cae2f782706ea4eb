/*
 * A ConstraintLayout that builds its content from view_smart_capture_success as soon as it is
 * constructed.
 */
package com.wellenix.mjcs.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.wellenix.mjcs.R

class SmartCaptureSuccessView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    init {
        val layoutId = R.layout.view_smart_capture_success
        // Passing this as the root attaches the inflated views directly as children.
        LayoutInflater.from(context).inflate(layoutId, this)
    }
}
