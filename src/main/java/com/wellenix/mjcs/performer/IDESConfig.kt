/*
 * Holds the shared metadata IdesTask passes with every frame to DocumentProcessingService; logging
 * flags are off, while quality assessment and partial results are on.
 */
package com.wellenix.mjcs.performer

import com.wellenix.ides.service.DocumentProcessingService

object IDESConfig {
    @JvmField
    var metadata: DocumentProcessingService.Metadata = DocumentProcessingService.Metadata().apply {
        config["ENABLE_VERBOSE_LOGGING"] = "false"
        config["ENABLE_IMAGE_LOGGING"] = "false"
        config["ENABLE_PERSONAL_DATA_LOGGING"] = "false"
        config["ENABLE_REPLICATING_LOGGING"] = "false"
        config["ENABLE_INPUT_IMAGE_QUALITY_ASSESSMENT"] = "true"
        config["ALLOW_PARTIAL_RESULTS"] = "true"
    }
}
