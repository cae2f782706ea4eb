package com.pelmelin.core.events;

/**
 * Event class for the Camera declined step of MRZ.
 */
public class MRZCameraPermissionDeclined extends ReadIDEvent
{
    public static final String NAME = "mrz_camera_permission_declined";

    /**
     * Carries only the name and timestamp; it has no result attribute.
     */
    public MRZCameraPermissionDeclined()
    {
        super(NAME);
    }
}
