package com.wellenix.mjcs.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import kotlin.math.abs
import kotlin.math.min

class BoundsEditorView : ImageView, BoundsEditor {

    constructor(context: Context) : super(context) { init() }
    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) { init() }
    constructor(context: Context, attributes: AttributeSet, theme: Int): super(context, attributes, theme) { init() }

    private var mContainer : ViewGroup? = null
    private var mPreview: DragPreview? = null

    private var mBitmapWidth = 0
    private var mBitmapHeight = 0

    private var mRotation = 0

    /**
     * The stored value keeps accumulating, so -90 after one left turn stays negative here; callers
     * get a value in -270..270.
     */
    override fun getImageRotation() = mRotation % 360

    override fun setImageRotation(rotation: Int) {
        mRotation = rotation
        rotateAndScale(false)
    }

    private fun init() {
        adjustViewBounds = true
        setWillNotDraw(false)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        parent.let {
            if (it is ViewGroup) {
                mContainer = it
            }
        }
    }

    fun setContainer(container: ViewGroup) {
        mContainer = container
    }

    fun setPreviewView(preview: DragPreview) {
        mPreview = preview.also {
            preview.scaleX = 2f
            preview.scaleY = 2f
        }
    }

    override fun rotateLeft() {
        mRotation -= 90
        rotateAndScale(true)
    }

    override fun rotateRight() {
        mRotation += 90
        rotateAndScale(true)
    }

    override fun setImage(image: Bitmap?) {
        image?.let {
            mBitmapWidth = image.width
            mBitmapHeight = image.height
            // scale image to fit in the image view, rotation does not change dimensions.
            val w = mContainer!!.width.toFloat()
            val h = mContainer!!.height.toFloat()
            // A landscape bitmap is fitted as if already turned 90 degrees, so it still fits after
            // any rotation. Example: 2000x1000 into 1080x1920 gives min(1.08, 0.96) = 0.96, scaled
            // to 1920x960.
            val scale = if (mBitmapWidth > mBitmapHeight) min(w / mBitmapHeight, h / mBitmapWidth) else min(w / mBitmapWidth, h / mBitmapHeight)
            val bitmap = Bitmap.createScaledBitmap(image, (mBitmapWidth * scale).toInt(), (mBitmapHeight * scale).toInt(), true)
            setImageBitmap(bitmap)
        }
    }

    private fun rotateAndScale(animate: Boolean) {
        var scale = 1f
        // the image is rotated off the bounds of its original container, scale it down
        // in order to make all the scanned text visible.
        if (abs(mRotation) % 180 == 90) {
            if (mBitmapWidth >= mBitmapHeight) {
                // ratios of the container to the rotated view
                val heightRatio = mContainer!!.height.toFloat() / width
                val widthRatio = mContainer!!.width.toFloat() / height

                // the scale only changes when both ratios are above 1
                if (heightRatio > 1 && widthRatio > 1) {
                    scale = min(heightRatio, widthRatio)
                }
            } else {
                // the image is "vertical"
                if  (mContainer!!.width < height) {
                    // the rotated view is longer than the container is wide
                    val containerWidth = mContainer!!.width.toFloat()
                    val viewHeight = height.toFloat()
                    // scale has to be < 1 in order to fit into the original container
                    scale = containerWidth / viewHeight
                }
            }
        }
        // The preview follows the rotation without animation, even when the main view animates.
        mPreview?.rotation = mRotation.toFloat()

        if (animate) {
            // The animation starts without an explicit start call; scale and rotation are absolute
            // targets, not increments.
            animate()
                .rotation(mRotation.toFloat())
                .scaleX(scale)
                .scaleY(scale)
        } else {
            // Used when restoring a saved rotation, where the final state must apply at once.
            rotation = mRotation.toFloat()
            scaleX = scale
            scaleY = scale
        }
    }

    override fun addLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    override fun removeLayoutListener(listener: ViewTreeObserver.OnGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
