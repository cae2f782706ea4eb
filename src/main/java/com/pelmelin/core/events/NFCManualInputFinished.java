package com.pelmelin.core.events;

/**
 * Event class for the manual NFC MRZ input.
 */
public class NFCManualInputFinished extends ReadIDEvent
{
    public static final String NAME = "nfc_manual_input_finished";

    /**
     * The result is normally a VALUE_RESULT_ constant, such as canceled.
     */
    public NFCManualInputFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
