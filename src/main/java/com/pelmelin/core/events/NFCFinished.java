package com.pelmelin.core.events;

/**
 * Event class for the NFC step of the NFC process.
 */
public class NFCFinished extends ReadIDEvent
{
    public static final String NAME = "nfc_finished";

    /**
     * The result is normally one of the VALUE_RESULT_ constants.
     */
    public NFCFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
