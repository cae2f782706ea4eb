package com.wellenix.mjcs

import com.renvovo.idscan.bento.enterprice.response.data.JourneyDefinition

/**
 * Chooses the journey definition to run when the server offers several.
 */
interface MultiJourneyDefinitionListener {

    /**
     * @param definitions journey definitions offered by the server
     * @return id of the chosen journey definition
     */
    fun onList(definitions: List<JourneyDefinition>): String
}
