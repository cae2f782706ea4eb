/*
 * Collects per-step telemetry for document capture: frame-quality counters, capture and processing
 * durations, memory use, camera settings, detected corners and focus area. The capture flow sets
 * the public fields and calls the increment and timing methods as frames arrive. getMetadata then
 * turns whatever is set into SIMPLE entries tagged with the current step. The start-time setters
 * latch on their first call, so reset must run between captures to clear those latches and take a
 * new memory baseline.
 */
package com.wellenix.mjcs.metadata

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.renvovo.idscan.bento.enterprice.Metadata
import com.renvovo.idscan.bento.enterprice.journey.Action
import com.renvovo.idscan.bento.enterprice.metadata.JourneyMetadata
import com.wellenix.ides.data.Region
import com.wellenix.ides.profile.ProfileManager

import io.fotoapparat.hardware.metering.RectF
import io.fotoapparat.parameter.camera.CameraParameters

import kotlin.math.abs

internal class MjcsMetadata(
    private val context: Context
) : JourneyMetadata {

    private companion object {
        private const val KEY_BLURRY_LAPPING_FRAME_COUNT = "MJCS_METADATA_BLURRY_FRAME_COUNT"
        private const val KEY_GLARY_LAPPING_FRAME_COUNT = "MJCS_METADATA_GLARY_FRAME_COUNT"
        private const val KEY_LOW_RES_FRAME_COUNT = "MJCS_METADATA_LOW_RES_FRAME_COUNT"
        private const val KEY_SMART_CAPTURE_FRAME_COUNT =
            "MJCS_METADATA_SMART_CAPTURE_FRAME_COUNT"
        private const val KEY_SMART_CAPTURE_TIME = "MJCS_METADATA_SMART_CAPTURE_TIME"
        private const val KEY_IDES_PROCESS_TIME = "MJCS_METADATA_IDES_PROCESS_TIME"
        private const val KEY_CONFIG_MANUAL_CAPTURE_TOGGLE_ENABLED =
            "MJCS_METADATA_CONFIG_MANUAL_CAPTURE_TOGGLE_ENABLED"
        private const val KEY_MEMORY_USED = "MJCS_METADATA_JOURNEY_MEMORY_USAGE"
        private const val KEY_DOC_TYPE = "MJCS_METADATA_DOC_TYPE"
        private const val KEY_CAPTURE_TYPE = "MJCS_METADATA_CAPTURE_METHOD"
        private const val KEY_CAMERA_ISO = "MJCS_METADATA_CAMERA_ISO"
        private const val KEY_CAMERA_AUTO_EXPOSURE = "MJCS_METADATA_CAMERA_AUTO_EXPOSURE"
        private const val KEY_VIDEO_FRAME_RESOLUTION = "MJCS_METADATA_VIDEO_FRAME_RESOLUTION"
        private const val KEY_CAMERA_FOCUS_AREA = "MJCS_METADATA_CAMERA_FOCUS_AREA"
        private const val KEY_CAMERA_MAX_RESOLUTION = "MJCS_METADATA_CAMERA_MAX_RESOLUTION"
        private const val KEY_DETECTED_DOCUMENT_CORNERS =
            "MJCS_METADATA_DETECTED_DOCUMENT_CORNERS"
    }

    var captureType: CaptureType = CaptureType.SMART_CAPTURE
    /**
     * Uses the version of the last profile that ProfileManager lists, or an empty string when
     * there is none.
     */
    override var profileVersion: String = ProfileManager.listProfiles().lastOrNull()
        ?.version ?: ""
    override var step: Action = Action.FrontSide
    var cameraParameters: CameraParameters? = null
    var documentCorners: Region? = null
    var focusArea: RectF? = null
    var documentType: String? = null
    private var isManualCaptureToggleEnabled = false
    private var blurryFrameCount = 0
    private var glareFrameCount = 0
    private var lowResFrameCount = 0
    private var documentBoundaryFrameCount = 0
    private var smartCaptureFrameCount = 0
    private var smartCaptureEndTime = 0L
    private var smartCaptureStartTime = 0L
    private var idesProcessingStartTime = 0L
    private var idesProcessingEndTime = 0L
    /**
     * These flags make the start-time setters take effect only once per capture, until reset
     * clears them.
     */
    private var smartCaptureSet = false
    private var idesProcessingSet = false
    private var startingMemory = 0L
    private var startingBatteryLevel = 0f

    /**
     * Gives whole seconds since the latched start, truncated, so 4,700 ms becomes 4. Anything
     * under one second becomes 0, which getMetadata treats as unset and leaves out.
     */
    fun setSmartCaptureTime() {
        smartCaptureEndTime = (System.currentTimeMillis() - smartCaptureStartTime) / 1000
    }

    fun setIdesProcessingTime() {
        idesProcessingEndTime = (System.currentTimeMillis() - idesProcessingStartTime) / 1000
    }

    /**
     * Only the first call after construction or reset records the time. Later calls do nothing, so
     * calling this on every frame keeps the original start.
     */
    fun setSmartCaptureStartTime() {
        if (!smartCaptureSet) {
            smartCaptureStartTime = System.currentTimeMillis()
            smartCaptureSet = true
        }
    }

    fun setIdesProcessingStartTime() {
        if (!idesProcessingSet) {
            idesProcessingStartTime = System.currentTimeMillis()
            idesProcessingSet = true
        }
    }

    fun setManualCaptureToggleEnabled(enabled: Boolean) {
        isManualCaptureToggleEnabled = enabled
    }

    fun incrementBlurryFrame() {
        blurryFrameCount++
    }

    fun incrementGlareFrame() {
        glareFrameCount++
    }

    fun incrementLowResFrame() {
        lowResFrameCount++
    }

    fun incrementDocumentBoundary() {
        documentBoundaryFrameCount++
    }

    fun incrementSmartCaptureFrameCount() {
        smartCaptureFrameCount++
    }

    // Document capture metadata is not reported for the liveness step
    override fun getMetadata(): MutableList<Metadata> = mutableListOf<Metadata>().apply {
        if (step != Action.Liveness) {
            documentType?.let {
                add(getStepMetada(KEY_DOC_TYPE, it))
            }
            // Zero durations and counters are skipped, so a value that was never recorded, or that
            // rounded down to 0 seconds, is left out rather than reported as 0.
            if (smartCaptureEndTime != 0L) {
                add(getStepMetada(KEY_SMART_CAPTURE_TIME, smartCaptureEndTime.toString()))
            }
            if (idesProcessingEndTime != 0L) {
                add(getStepMetada(KEY_IDES_PROCESS_TIME, idesProcessingEndTime.toString()))
            }
            if (blurryFrameCount != 0) {
                add(getStepMetada(KEY_BLURRY_LAPPING_FRAME_COUNT, blurryFrameCount.toString()))
            }
            if (glareFrameCount != 0) {
                add(getStepMetada(KEY_GLARY_LAPPING_FRAME_COUNT, glareFrameCount.toString()))
            }
            if (lowResFrameCount != 0) {
                add(getStepMetada(KEY_LOW_RES_FRAME_COUNT, lowResFrameCount.toString()))
            }
            if (smartCaptureFrameCount != 0) {
                add(getStepMetada(KEY_SMART_CAPTURE_FRAME_COUNT, smartCaptureFrameCount.toString()))
            }
            // The toggle flag is always emitted for non-liveness steps, as "1" or "0".
            add(
                getStepMetada(
                    KEY_CONFIG_MANUAL_CAPTURE_TOGGLE_ENABLED,
                    if (isManualCaptureToggleEnabled) "1" else "0"
                )
            )
            // Memory use is measured at the moment getMetadata runs, against the baseline taken in
            // reset.
            add(getStepMetada(KEY_MEMORY_USED, getCurrentMemoryUsage().toString()))
            add(getStepMetada(KEY_CAPTURE_TYPE, captureType.toString()))
            cameraParameters?.let {
                add(getStepMetada(KEY_VIDEO_FRAME_RESOLUTION, it.previewResolution.toString()))
                add(getStepMetada(KEY_CAMERA_ISO, it.sensorSensitivity.toString()))
                // Auto exposure is reported as a fixed "true" rather than read from the
                // parameters.
                add(getStepMetada(KEY_CAMERA_AUTO_EXPOSURE, "true"))
                add(getStepMetada(KEY_CAMERA_MAX_RESOLUTION, it.pictureResolution.toString()))
            }
            // All four corners are packed into one space-separated string value.
            documentCorners?.let {
                add(
                    getStepMetada(
                        KEY_DETECTED_DOCUMENT_CORNERS,
                        "topLeft:${it.topLeft} topRight:${it.topRight}" +
                                " bottomLeft:${it.bottomLeft} bottomRight:${it.bottomRight}"
                    )
                )
            }
            focusArea?.let {
                add(
                    getStepMetada(
                        KEY_CAMERA_FOCUS_AREA,
                        "top:${it.top} left:${it.left} bottom:${it.bottom} right:${it.right}"
                    )
                )
            }
        }
    }

    /**
     * Clears the counters, timings and latches, then records fresh memory and battery baselines.
     * captureType, cameraParameters, documentCorners, focusArea, step and the manual toggle are
     * left unchanged.
     */
    fun reset() {
        startingMemory = 0L
        startingBatteryLevel = 0f
        blurryFrameCount = 0
        glareFrameCount = 0
        lowResFrameCount = 0
        documentBoundaryFrameCount = 0
        smartCaptureFrameCount = 0
        smartCaptureEndTime = 0
        smartCaptureStartTime = 0
        smartCaptureSet = false
        idesProcessingSet = false
        idesProcessingEndTime = 0
        idesProcessingStartTime = 0
        startingMemory = getCurrentMemory()
        startingBatteryLevel = getBatteryLevel()
        documentType = null
    }

    /**
     * Takes the absolute difference in megabytes from the reset baseline, so a baseline of 120 and
     * a current 95 give 25. Before any reset the baseline is 0, so this returns the full current
     * figure.
     */
    private fun getCurrentMemoryUsage(): Long = abs(getCurrentMemory() - startingMemory)

    private fun getBatteryUsage(): Float = abs(startingBatteryLevel - getBatteryLevel())

    /**
     * Every entry is SIMPLE and carries step as it stands when getMetadata runs.
     */
    private fun getStepMetada(name: String, value: String) =
        Metadata(
            name = name,
            value = value,
            step = step,
            type = Metadata.Type.SIMPLE
        )

    /**
     * Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED intent without
     * subscribing. Its level and scale are turned into a percentage, so level 45 and scale 50 give
     * 90.0. Returns 0 when no such intent is available.
     */
    private fun getBatteryLevel(): Float =
        context
            .registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.run {
                val level = getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val scale = getIntExtra(BatteryManager.EXTRA_SCALE, 0)
                level / scale.toFloat() * 100
            } ?: 0f

    private fun getCurrentMemory(): Long =
        Runtime.getRuntime().run {
            bytesToMegaBytes(maxMemory() - freeMemory())
        }

    /**
     * Uses decimal megabytes with integer division, so 1,500,000 bytes becomes 1.
     */
    private fun bytesToMegaBytes(bytes: Long) = bytes / 1000 / 1000

    /**
     * getMetadata reports the chosen value by its enum name, through toString.
     */
    enum class CaptureType {
        SMART_CAPTURE,
        MANUAL_CAPTURE
    }
}
