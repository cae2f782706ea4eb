/*
 * Event with no attributes beyond the name and timestamp ReadIDEvent sets.
 */
package com.pelmelin.core.events;

public class MRZHelpClicked extends ReadIDEvent
{
    public static final String NAME = "mrz_help_clicked";

    public MRZHelpClicked()
    {
        super(NAME);
    }
}
