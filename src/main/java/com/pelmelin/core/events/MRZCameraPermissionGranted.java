package com.pelmelin.core.events;

/**
 * Event class for the Camera granted step of MRZ.
 */
public class MRZCameraPermissionGranted extends ReadIDEvent
{
    public static final String NAME = "mrz_camera_permission_granted";

    /**
     * Carries only the name and timestamp; it has no result attribute.
     */
    public MRZCameraPermissionGranted()
    {
        super(NAME);
    }
}
