package com.wellenix.bento.renderScript

import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.RenderScript

/**
 * One step of a PipelineRS: takes an RGBA allocation of width x height and returns a new one.
 */
abstract class RSProcessor(protected val renderScript: RenderScript) {

    abstract fun process(inAllocation: Allocation, width: Int, height: Int): Allocation

    companion object {
        @JvmStatic
        fun allocationToBitmap(allocation: Allocation): Bitmap {
            // The bitmap takes the allocation's size, so it matches whatever the last processor
            // returned.
            val bitmap = Bitmap.createBitmap(allocation.type.x, allocation.type.y, Bitmap.Config.ARGB_8888)
            allocation.copyTo(bitmap)
            return bitmap
        }
    }
}
