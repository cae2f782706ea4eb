/*
 * Event marking the end of the MRZ help, storing the given result string, which getResult()
 * returns.
 */
package com.pelmelin.core.events;

/**
 * Event class for the MRZ help.
 */
public class MRZHelpFinished extends ReadIDEvent
{
    public static final String NAME = "mrz_help_finished";

    public MRZHelpFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
