package com.wellenix.mjcs.liveness.view

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays short vibration patterns on a background coroutine, so the caller never blocks.
 */
internal object LivenessHapticFeedback {
    enum class Type {
        ERROR,
        ACTION_CHANGE,
        POSE_CHANGE
    }

    fun triggerHapticResponse(
        context: Context,
        type: LivenessHapticFeedback.Type
    ) {
        val vibrationConfig = when (type) {
            // Three pulses of 250 ms, each followed by a 250 ms pause.
            Type.ERROR -> VibrationConfig(250, 3, 250)
            Type.ACTION_CHANGE -> VibrationConfig(500)
            Type.POSE_CHANGE -> VibrationConfig(250)
        }

        vibrate(context, vibrationConfig)
    }

    private fun vibrate(
        context: Context,
        vibrationConfig: VibrationConfig
    ) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A new scope is made on every call and is never cancelled. Patterns requested in quick
        // succession can overlap.
        CoroutineScope(Dispatchers.Default).launch {
            for(i in 0 until vibrationConfig.repetition){
                // VibrationEffect exists only from API 26 (O). Older devices fall back to the
                // deprecated duration overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(vibrationConfig.duration, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    vibrator.vibrate(vibrationConfig.duration)
                }
                // The delay also runs after the last pulse, so a pattern takes repetition × sleep
                // in total.
                delay(vibrationConfig.sleep)
            }
        }
    }
}
