package com.wellenix.mjcs.liveness.internal

import com.wellenix.bento.annotation.Internal
import com.wellenix.idfb.liveness.models.Action
import com.wellenix.mjcs.R

/**
 * Pairs a liveness action or a calibration step with the drawable and string resources the UI
 * shows for it. A value of 0 means no resource was assigned.
 */
@Internal
class ActionEvent {
    @Internal
    var actionAnimationId = 0
        internal set
    @Internal
    var actionMessageId = 0
        internal set
    @get:Internal
    var actionEvent: Action? = null
        internal set

    @Internal
    var calibrationEvent: CalibrationEvent? = null
        @Internal set

    @Internal
    object Factory {
        @Internal
        fun factory(actionEvents: Action): ActionEvent {
            val event = ActionEvent()
            event.actionEvent = actionEvents

            when (actionEvents) {
                Action.TiltUp -> {
                    event.actionAnimationId = R.drawable.face_up
                    event.actionMessageId = R.string.MJCS_action_liveness_up
                }
                Action.TiltDown -> {
                    event.actionAnimationId = R.drawable.face_down
                    event.actionMessageId = R.string.MJCS_action_liveness_down
                }
                Action.TiltLeft -> {
                    event.actionAnimationId = R.drawable.face_left
                    event.actionMessageId = R.string.MJCS_action_liveness_left
                }
                Action.TiltRight -> {
                    event.actionAnimationId = R.drawable.face_right
                    event.actionMessageId = R.string.MJCS_action_liveness_right
                }
                // TiltStraight sets only the message, so actionAnimationId stays 0 and callers
                // must not load it as a drawable.
                Action.TiltStraight -> event.actionMessageId = R.string.MJCS_action_liveness_front
                Action.Frown -> {
                    event.actionAnimationId = R.drawable.face_frown
                    event.actionMessageId = R.string.MJCS_action_liveness_frown
                }
                Action.Smile -> {
                    event.actionAnimationId = R.drawable.face_smile
                    event.actionMessageId = R.string.MJCS_action_liveness_smile
                }
                // NoAction and any action not listed here share the still face and the "none"
                // message.
                Action.NoAction -> {
                    event.actionAnimationId = R.drawable.face_still
                    event.actionMessageId = R.string.MJCS_action_liveness_none
                }
                else -> {
                    event.actionAnimationId = R.drawable.face_still
                    event.actionMessageId = R.string.MJCS_action_liveness_none
                }
            }
            return event
        }

        @Internal
        fun factoryCalibration(event: CalibrationEvent): ActionEvent {
            val actionEvent = ActionEvent()
            actionEvent.calibrationEvent = event

            when (event) {
                CalibrationEvent.UP -> actionEvent.actionMessageId = R.string.MJCS_action_liveness_calibrate_up
                CalibrationEvent.DOWN -> actionEvent.actionMessageId = R.string.MJCS_action_liveness_calibrate_down
                CalibrationEvent.LEFT -> actionEvent.actionMessageId = R.string.MJCS_action_liveness_calibrate_left
                CalibrationEvent.RIGHT -> actionEvent.actionMessageId = R.string.MJCS_action_liveness_calibrate_right
                // NO_ACTION leaves actionMessageId at 0, so callers must treat 0 as "no text".
                CalibrationEvent.NO_ACTION -> {
                }
            }

            return actionEvent
        }
    }
}
