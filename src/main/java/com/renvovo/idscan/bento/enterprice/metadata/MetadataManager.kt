package com.renvovo.idscan.bento.enterprice.metadata

/**
 * How the capture was started, sent with the general metadata.
 */
var MJCS_METADATA_IMPLEMENTATION_TYPE: String = ""

/**
 * Holds the metadata of the running journey until the service sends it.
 */
object MetadataManager {
    var generalMetadata: JourneyMetadata? = null
    var mjcsMetadata: JourneyMetadata? = null
    var livenessMetadata: JourneyMetadata? = null
        /**
         * Only setLivenessMetadata writes this, and it takes no null, so once set it stays
         * non-null.
         */
        private set

    fun setLivenessMetadata(metadata: JourneyMetadata) {
        livenessMetadata = metadata
    }
}
