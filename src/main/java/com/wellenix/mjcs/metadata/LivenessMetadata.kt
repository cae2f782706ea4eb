/*
 * Records liveness telemetry (a frame counter and an elapsed time) and turns them into SIMPLE
 * metadata entries tagged with the Liveness step. Callers mark the start with
 * setLivenessStartTime, count frames as they arrive, and call setLivenessTime before getMetadata.
 * reset zeroes everything for the next run.
 */
package com.wellenix.mjcs.metadata

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.metadata.JourneyMetadata

private const val KEY_LIVENESS_TIME = "MJCS_METADATA_LIVENESS_TIME"
private const val KEY_LIVENESS_FRAME_COUNT = "MJCS_METADATA_LIVENESS_FRAME_COUNT"

class LivenessMetadata : JourneyMetadata {

    override var profileVersion: String = ""
    override var step: Action = Action.Liveness
    var livenessFrameCount = 0
    private var livenessStartTime = 0L
    var livenessEndTime = 0L

    /**
     * Both entries are always emitted, even when their values are still 0.
     */
    override fun getMetadata(): MutableList<Metadata> = mutableListOf<Metadata>().apply {
        add(getStepMetada(KEY_LIVENESS_TIME, livenessEndTime.toString()))
        add(getStepMetada(KEY_LIVENESS_FRAME_COUNT, livenessFrameCount.toString()))
    }

    // Stores the elapsed liveness time in seconds
    fun setLivenessTime() {
        // Integer division truncates, so 2,900 ms reports 2. The start must already be set;
        // otherwise the start is 0 and the result is seconds since the epoch.
        livenessEndTime = (System.currentTimeMillis() - livenessStartTime) / 1000
    }

    fun setLivenessStartTime() {
        livenessStartTime = System.currentTimeMillis()
    }

    fun incrementLivenessFrameCount() {
        livenessFrameCount++
    }

    fun reset() {
        livenessFrameCount = 0
        livenessFrameCount = 0
        livenessEndTime = 0
        livenessStartTime = 0
    }

    private fun getStepMetada(name: String, value: String) =
        Metadata(
            name = name,
            value = value,
            step = step,
            type = Metadata.Type.SIMPLE
        )
}
