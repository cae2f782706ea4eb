package com.wellenix.cameracontroller.view

internal enum class HelpAnimationState {
    // the help animations play one after another
    CONTINUOUS,

    // the help animations are reset and their buttons hidden
    STOP
}
