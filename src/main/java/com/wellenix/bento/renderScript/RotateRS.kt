/*
 * Rotates an RGBA image a quarter turn clockwise with a RenderScript kernel and returns a new
 * allocation whose dimensions are swapped.
 */
package com.wellenix.bento.renderScript

import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.Type

class RotateRS(renderScript: RenderScript) : RSProcessor(renderScript) {
    override fun process(inAllocation: Allocation, width: Int, height: Int): Allocation {
        // The output is height wide and width tall, so a 640 by 480 input gives a 480 by 640
        // result.
        val outType = Type.Builder(renderScript, Element.RGBA_8888(renderScript))
                .setX(height)
                .setY(width)
                .create()
        val resultAllocation = Allocation.createTyped(
                renderScript, outType,
                Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_SCRIPT
        )

        val rotateScript = ScriptC_rotate(renderScript)
        rotateScript._width = width
        rotateScript._height = height
        // The source image goes in through a script global, and the result allocation is passed as
        // both forEach arguments, so the globals must be set before the kernel runs.
        rotateScript._inAllocation = inAllocation
        rotateScript.forEach_rotate_90_clockwise(resultAllocation, resultAllocation)

        return resultAllocation
    }
}
