/*
 * Three display states for a frame view: error, success or default.
 */
package com.wellenix.cameracontroller.view

enum class FrameViewState {
    ERROR,
    SUCCESS,
    DEFAULT
}
