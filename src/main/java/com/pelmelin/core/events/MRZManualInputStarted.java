package com.pelmelin.core.events;

/**
 * Event class matching manual MRZ data input.
 */
public class MRZManualInputStarted extends ReadIDEvent
{
    public static final String NAME = "mrz_manual_input_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZManualInputStarted()
    {
        super(NAME);
    }
}
