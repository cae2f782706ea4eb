/*
 * Gathers the string identifiers of four image quality checks: glare, full document in view, blur
 * and low resolution.
 */
package com.wellenix.ides.util.internal

import com.wellenix.ides.anotation.Experimental
import com.wellenix.ides.anotation.Internal

@Experimental
@Internal
internal object ImageQualityKeys {
    const val GLARE = "GlareCheck"
    const val DOCUMENT_DETECTED = "FullDocumentInViewCheck"
    const val BLUR = "BlurCheck"
    const val LOW_RESOLUTION = "LowResolutionCheck"
}
