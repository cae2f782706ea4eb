/*
 * Event marking the end of the NFC result step, storing the given result string that getResult()
 * returns.
 */
package com.pelmelin.core.events;

/**
 * Event class for the NFC result.
 */
public class NFCResultFinished extends ReadIDEvent
{
    public static final String NAME = "nfc_result_finished";

    public NFCResultFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
