package com.pelmelin.core.events;

/**
 * Event class for the manual MRZ data input.
 */
public class MRZManualInputClicked extends ReadIDEvent
{
    public static final String NAME = "mrz_manual_input_clicked";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZManualInputClicked()
    {
        super(NAME);
    }
}
