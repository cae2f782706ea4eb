package com.wellenix.mjcs.liveness.internal

import com.wellenix.bento.annotation.Internal

/**
 * The calibration directions, plus NO_ACTION. In ActionEvent, NO_ACTION gets no message.
 */
@Internal
enum class CalibrationEvent {
    UP, DOWN, LEFT, RIGHT, NO_ACTION
}
