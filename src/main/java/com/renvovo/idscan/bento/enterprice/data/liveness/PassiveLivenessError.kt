/*
 * Passive liveness error codes, where each value string equals its constant name, so valueOf on a
 * code such as FACE_CROPPED returns the matching constant.
 */
package com.renvovo.idscan.bento.enterprice.data.liveness

enum class PassiveLivenessError(val value: String) {

    FACE_TOO_CLOSE("FACE_TOO_CLOSE"),
    FACE_CLOSE_TO_BORDER("FACE_CLOSE_TO_BORDER"),
    FACE_NOT_FOUND("FACE_NOT_FOUND"),
    FACE_TOO_SMALL("FACE_TOO_SMALL"),
    FACE_ANGLE_TOO_LARGE("FACE_ANGLE_TOO_LARGE"),
    TOO_MANY_FACES("TOO_MANY_FACES"),
    FACE_CROPPED("FACE_CROPPED"),
    FACE_IS_OCCLUDED("FACE_IS_OCCLUDED"),
    UNKNOWN("UNKNOWN"),
    INTERNAL("INTERNAL")
}
