/*
 * Event marking the end of the MRZ result step; the result string is stored unconditionally, even
 * if null.
 */
package com.pelmelin.core.events;

public class MRZResultFinished extends ReadIDEvent
{
    public static final String NAME = "mrz_result_finished";

    public MRZResultFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
