package com.wellenix.bento.renderScript

import android.renderscript.Allocation
import android.renderscript.RenderScript

/**
 * Takes the place of the class that the RenderScript compiler makes from rotate.rs, which the
 * sources lack: the same globals and kernel, the kernel run on the CPU through the allocations'
 * RGBA bytes. rotate_90_clockwise fills [aout] (height x width) from _inAllocation (width x height).
 */
@Suppress("ClassName", "PropertyName", "UNUSED_PARAMETER")
class ScriptC_rotate(private val renderScript: RenderScript) {
    var _width: Int = 0
    var _height: Int = 0
    var _inAllocation: Allocation? = null

    fun forEach_rotate_90_clockwise(ain: Allocation, aout: Allocation) {
        // Four bytes per RGBA pixel; _width, _height and _inAllocation must be set before this
        // call.
        val source = ByteArray(_width * _height * 4)
        requireNotNull(_inAllocation).copyTo(source)
        val rotated = ByteArray(source.size)
        // With width 4 and height 3, pixel (0,0) lands at index 2, the last pixel of the first
        // 3-wide output row.
        for (y in 0 until _height) {
            for (x in 0 until _width) {
                // The pixel at (x, y) goes to column height - 1 - y of row x.
                System.arraycopy(source, (y * _width + x) * 4, rotated, (x * _height + _height - 1 - y) * 4, 4)
            }
        }
        // aout must be an RGBA allocation of height x width so it takes all the bytes.
        aout.copyFrom(rotated)
    }
}
