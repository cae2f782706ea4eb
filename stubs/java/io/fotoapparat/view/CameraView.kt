/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves: the view the preview
 * shows in. The stand-in camera puts each preview frame into it as a bitmap.
 */
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Fotoapparat's CameraView is a FrameLayout; this one is an ImageView.
 */
class CameraView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ImageView(context, attrs) {
    init {
        scaleType = ScaleType.CENTER_CROP
    }
}
