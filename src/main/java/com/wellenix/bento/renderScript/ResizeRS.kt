/*
 * Scales the input with the bicubic resize intrinsic into a new RGBA_8888 allocation, whose size
 * comes from the constructor's fields; the width and height parameters of process have the same
 * names and shadow those fields, so this.width and this.height are needed.
 */
package com.wellenix.bento.renderScript

import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicResize
import android.renderscript.Type

/**
 * Scales the image to [width] x [height].
 */
class ResizeRS(renderScript: RenderScript, private val width: Int, private val height: Int) :
    RSProcessor(renderScript) {

    override fun process(inAllocation: Allocation, width: Int, height: Int): Allocation {
        val outAllocation = Allocation.createTyped(
            renderScript,
            Type.Builder(renderScript, Element.RGBA_8888(renderScript)).setX(this.width).setY(this.height).create(),
            Allocation.USAGE_SCRIPT
        )
        // The intrinsic reads the input set here and writes the whole output in one pass; it is
        // destroyed at once, and the output goes to the caller.
        ScriptIntrinsicResize.create(renderScript).run {
            setInput(inAllocation)
            forEach_bicubic(outAllocation)
            destroy()
        }
        return outAllocation
    }
}
