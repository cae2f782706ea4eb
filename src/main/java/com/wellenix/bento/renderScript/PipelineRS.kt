package com.wellenix.bento.renderScript

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type

/**
 * Runs the processors one after the other, each on the output of the one before, which it then
 * frees; the caller owns the last output.
 */
class PipelineRS(private val renderScript: RenderScript, private val processors: List<RSProcessor>) {

    fun processBitmap(bitmap: Bitmap): Allocation =
        process(Allocation.createFromBitmap(renderScript, bitmap))

    /**
     * [imageData] is an NV21 frame of [width] x [height], as the camera sends it.
     */
    fun processYuv(imageData: ByteArray, width: Int, height: Int): Allocation {
        val yuv = Allocation.createTyped(
            renderScript,
            Type.Builder(renderScript, Element.U8(renderScript)).setX(imageData.size).create(),
            Allocation.USAGE_SCRIPT
        )
        yuv.copyFrom(imageData)
        val rgba = Allocation.createTyped(
            renderScript,
            Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(width).setY(height).create(),
            Allocation.USAGE_SCRIPT
        )
        ScriptIntrinsicYuvToRGB.create(renderScript, Element.U8_4(renderScript)).run {
            setInput(yuv)
            forEach(rgba)
            destroy()
        }
        yuv.destroy()
        return process(rgba)
    }

    private fun process(input: Allocation): Allocation =
        processors.fold(input) { allocation, processor ->
            processor.process(allocation, allocation.type.x, allocation.type.y).also { allocation.destroy() }
        }
}
