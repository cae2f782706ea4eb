/*
 * Marks the start of the MRZ help with only the name and timestamp.
 */
package com.pelmelin.core.events;

public class MRZHelpStarted extends ReadIDEvent
{
    public static final String NAME = "mrz_help_started";

    public MRZHelpStarted()
    {
        super(NAME);
    }
}
