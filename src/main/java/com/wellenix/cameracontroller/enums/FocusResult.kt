/*
 * Two-valued result of a focus attempt: focused or not focused.
 */
package com.wellenix.cameracontroller.enums

enum class FocusResult {
    FOCUSED,
    NOT_FOCUSED
}
