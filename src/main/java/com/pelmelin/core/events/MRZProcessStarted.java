package com.pelmelin.core.events;

/**
 * Event class matching the MRZ process.
 */
public class MRZProcessStarted extends ReadIDEvent
{
    public static final String NAME = "mrz_process_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZProcessStarted()
    {
        super(NAME);
    }
}
