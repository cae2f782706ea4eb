/*
 * Makes a new allocation of the input's own type and fills it with the greyscale colour-matrix
 * intrinsic run over the input, leaving the input allocation itself as it was.
 */
package com.wellenix.bento.renderScript

import android.renderscript.Allocation
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicColorMatrix

/**
 * Turns the image grey, keeping its size.
 */
class GrayscaleRS(renderScript: RenderScript) : RSProcessor(renderScript) {

    override fun process(inAllocation: Allocation, width: Int, height: Int): Allocation {
        val outAllocation = Allocation.createTyped(renderScript, inAllocation.type, Allocation.USAGE_SCRIPT)
        ScriptIntrinsicColorMatrix.create(renderScript).run {
            setGreyscale()
            forEach(inAllocation, outAllocation)
            // The intrinsic is destroyed after its single pass, while the output allocation it
            // filled lives on and belongs to the caller.
            destroy()
        }
        return outAllocation
    }
}
