/*
 * Shows an enlarged square cut from a scaled copy of an image, centred on a given point, inside a
 * dark grey frame. setPreviewImage must be called before moveTo, because moveTo reads the stored
 * copy's size without a null check. moveTo cuts a square of up to 150 pixels around the point,
 * clipped to the image edges, and shows it in the single child ImageView. setAlign places that
 * child by gravity, and destroy frees both bitmaps this view holds. BoundsEditorView scales this
 * view to 2 and copies its own rotation onto it.
 */
package com.wellenix.mjcs.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

@Deprecated("No longer used, feature no longer supported")
class DragPreview : FrameLayout {
    constructor(context: Context) : super(context) { initialize(context) }
    /**
     * This constructor is used when the view is inflated from a layout file.
     */
    constructor(context: Context, att: AttributeSet) : super(context, att) { initialize(context) }

    companion object {
        val TAG: String = DragPreview::class.java.simpleName

        /**
         * The tens digit is the row (0 top, 1 middle, 2 bottom) and the units digit is the column
         * (0 left, 1 centre, 2 right).
         */
        const val TOP_LEFT_CORNER = 0
        const val TOP_CENTER = 1
        const val TOP_RIGHT_CORNER = 2

        const val LEFT_CENTER = 10
        const val CENTER = 11
        const val RIGHT_CENTER = 12

        const val BOTTOM_LEFT_CORNER = 20
        const val BOTTOM_CENTER = 21
        const val BOTTOM_RIGHT_CORNER = 22

        /**
         * This takes the overlap of two rects whose right and bottom hold sizes. For example,
         * inner (-55, -45, 150, 150) and container (0, 0, 300, 400) give left 0, top 0, bottom
         * min(95, 400) = 95 wide and right min(105, 300) = 105 tall.
         */
        private fun adjustTo(innerRect: Rect, container: Rect): Rect {
            // bottom and right hold the width and height of the clipped area
            val rect = Rect()
            rect.left= Math.max(innerRect.left, container.left)
            rect.top = Math.max(innerRect.top, container.top)
            // Horizontal extent: the far edge is left plus the size held in bottom, and the result
            // is floored at 0 when the rects do not overlap.
            rect.bottom = Math.max(0, Math.min(innerRect.left + innerRect.bottom, container.left + container.bottom) - rect.left)
            rect.right = Math.max(0, Math.min(innerRect.top + innerRect.right, container.top + container.right) - rect.top)
            return rect
        }
    }

    /**
     * This is the scaled copy that moveTo cuts from; croppedImage is the latest cut shown in
     * mainImage.
     */
    private var previewImage: Bitmap? = null
    private var croppedImage: Bitmap? = null
    private var mainImage: ImageView? = null
    /**
     * This is the side of the square window, in pixels of previewImage.
     */
    private var mPreviewSizePx = 150

    /**
     * Returns true only when both bitmaps are present and not recycled.
     */
    val isDestroyed: Boolean
        get() = previewImage != null && !previewImage!!.isRecycled && croppedImage != null && !croppedImage!!.isRecycled

    private fun initialize(context: Context){
        setBackgroundColor(Color.rgb(36, 36, 36))

        mainImage = ImageView(context)
        mainImage!!.scaleType = ImageView.ScaleType.CENTER
        addView(mainImage, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun moveTo(x: Int, y: Int) {
        // offsets that will limit the current window to stay in its container view
        croppedImage?.let {
            // The previous cut is freed before a new one is made, so at most one cropped bitmap is
            // held.
            it.recycle()
            croppedImage = null
        }

        val left = x - mPreviewSizePx/2
        val top = y - mPreviewSizePx/2

        // adjust preview position to be in the container
        val parentRect = Rect(0, 0, previewImage!!.height, previewImage!!.width)
        val childRect = Rect(left, top, mPreviewSizePx, mPreviewSizePx)

        val finalRect = adjustTo(childRect, parentRect)
        // A zero-size overlap makes createBitmap throw. The exception is logged here, croppedImage
        // stays null and the child image is cleared.
        try {
            croppedImage = previewImage?.let {
                Bitmap.createBitmap(it, finalRect.left, finalRect.top, finalRect.bottom, finalRect.right)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("EMRPreview", "error while cropping image.")
        }
        mainImage!!.setImageBitmap(croppedImage)
    }

    fun setPreviewImage(image: Bitmap, width: Int, height: Int) {
        previewImage = Bitmap.createScaledBitmap(image, width, height, false)
    }

    fun setAlign(al: Int) {
        // Each handle puts the child on the side opposite the named position; for example,
        // TOP_LEFT_CORNER anchors it to the right and bottom.
        val params = when(al) {
            TOP_LEFT_CORNER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT or Gravity.BOTTOM)
            TOP_RIGHT_CORNER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT or Gravity.BOTTOM)
            TOP_CENTER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM)
            BOTTOM_RIGHT_CORNER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT or Gravity.TOP)
            BOTTOM_LEFT_CORNER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT or Gravity.TOP)
            BOTTOM_CENTER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            LEFT_CENTER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT or Gravity.CENTER_VERTICAL)
            RIGHT_CENTER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT or Gravity.CENTER_VERTICAL)
            CENTER -> LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
            else -> {
                // Values outside the nine constants are logged as errors.
                Log.e(TAG, "Error: undefined handler point")
                null
            }
        }
        mainImage!!.layoutParams = params
    }

    /**
     * Each bitmap that is not already recycled is recycled and its field cleared. After this,
     * setPreviewImage is needed again before moveTo.
     */
    fun destroy() {
        previewImage?.let {
            if (!it.isRecycled) {
                it.recycle()
                previewImage = null
            }
        }
        croppedImage?.let {
            if (!it.isRecycled) {
                it.recycle()
                croppedImage = null
            }
        }

    }
}
