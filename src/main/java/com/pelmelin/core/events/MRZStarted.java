package com.pelmelin.core.events;

/**
 * Event class for the MRZ process.
 */
public class MRZStarted extends ReadIDEvent
{
    public static final String NAME = "mrz_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZStarted()
    {
        super(NAME);
    }
}
