package com.pelmelin.core.events;

/**
 * Event class for the manual MRZ data input.
 */
public class MRZManualInputFinished extends ReadIDEvent
{
    public static final String NAME = "mrz_manual_input_finished";

    /**
     * The result is normally a VALUE_RESULT_ constant, such as canceled.
     */
    public MRZManualInputFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
