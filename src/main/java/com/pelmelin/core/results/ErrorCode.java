/*
 * Defines the failure reasons a result can carry, each paired with a readable label. The
 * overridden toString means string concatenation and logging show that label rather than the
 * constant name, while name() and valueOf still use the constant name.
 */
package com.pelmelin.core.results;

public enum ErrorCode {

    CANCELED,

    UNKNOWN_ERROR,

    CONNECTION_ERROR,

    SERVER_ERROR,

    AUTHORIZATION_ERROR,

    SESSION_EXPIRED,

    NFC_ACCESS_CONTROL_ERROR,

    DOCUMENT_EXPIRED,

    PASSIVE_AUTHENTICATION_ERROR,

    CLONE_DETECTION_ERROR,

    BACKGROUND_TIMEOUT,

    NFC_ERROR,

    NOT_SUPPORTED_DOCUMENT,

    NO_CHIP,

    UNKNOWN_DOCUMENT,

    CAMERA_PERMISSION_DENIED;

    /**
     * Getter for ErrorCode string value.
     *
     * @return ErrorCode string.
     */
    @Override
    public String toString() {
        // Each of the sixteen constants has its own case, so a constant maps to its label, for
        // example SESSION_EXPIRED gives "Session expired".
        switch (this) {
            case CANCELED:
                return "Canceled";
            case UNKNOWN_ERROR:
                return "Unknown error";
            case CONNECTION_ERROR:
                return "Connection error";
            case SERVER_ERROR:
                return "Server error";
            case AUTHORIZATION_ERROR:
                return "Authorization error";
            case SESSION_EXPIRED:
                return "Session expired";
            case NFC_ACCESS_CONTROL_ERROR:
                return "NFC access control error";
            case DOCUMENT_EXPIRED:
                return "Document expired";
            case PASSIVE_AUTHENTICATION_ERROR:
                return "Passive authentication error";
            case CLONE_DETECTION_ERROR:
                return "Clone detection error";
            case BACKGROUND_TIMEOUT:
                return "Background timeout";
            case NFC_ERROR:
                return "NFC error";
            case NOT_SUPPORTED_DOCUMENT:
                return "Not supported document";
            case NO_CHIP:
                return "No chip";
            case UNKNOWN_DOCUMENT:
                return "Unknown document";
            case CAMERA_PERMISSION_DENIED:
                return "Camera permission denied";
            // Reached only by a constant that has no case above, which then prints as "Undefined"
            // instead of failing.
            default:
                return "Undefined";
        }
    }
}
