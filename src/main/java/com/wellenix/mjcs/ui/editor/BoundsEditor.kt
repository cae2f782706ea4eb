/*
 * Declares what an image editor view provides: setting the bitmap, rotation in degrees,
 * quarter-turn rotation and global-layout listener registration.
 */
package com.wellenix.mjcs.ui.editor

import android.graphics.Bitmap
import android.view.ViewTreeObserver

interface BoundsEditor {
    fun setImage(image: Bitmap?)
    fun setImageRotation(rotation: Int)
    fun getImageRotation(): Int
    fun rotateLeft()
    fun rotateRight()
    fun addLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener)
    fun removeLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener)
}
