/*
 * Sets all four margins of a view, with each side defaulting to its current margin, and throws
 * when the layout params hold no margins.
 */
package com.wellenix.cameracontroller.extensions

import android.view.ViewGroup
import android.view.View

fun View.updateMargin(
        top: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0,
        bottom: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0,
        left: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0,
        right: Int = (layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0) {
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        // Assigning layoutParams back, not just mutating them, makes the view request a new
        // layout.
        layoutParams = (layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = top
            bottomMargin = bottom
            leftMargin = left
            rightMargin = right
        }
    } else {
        throw RuntimeException("Parent is not a view group supporting ViewGroup.MarginLayoutParams")
    }
}
