/*
 * Marks the start of the MRZ result step with only the name and timestamp.
 */
package com.pelmelin.core.events;

public class MRZResultStarted extends ReadIDEvent
{
    public static final String NAME = "mrz_result_started";

    public MRZResultStarted()
    {
        super(NAME);
    }
}
