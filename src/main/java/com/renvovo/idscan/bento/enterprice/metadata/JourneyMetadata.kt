package com.renvovo.idscan.bento.enterprice.metadata

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action

/**
 * Metadata that one part of the journey collects for the step it runs in.
 */
interface JourneyMetadata {
    /**
     * Mutable, so the step can be set after the object is made.
     */
    var step: Action
    var profileVersion: String

    fun getMetadata(): List<Metadata>
}
