package com.pelmelin.core.events;

/**
 * Event class for the MRZ process.
 */
public class MRZProcessFinished extends ReadIDEvent
{
    public static final String NAME = "mrz_process_finished";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZProcessFinished()
    {
        super(NAME);
    }
}
