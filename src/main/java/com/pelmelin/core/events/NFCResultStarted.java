package com.pelmelin.core.events;

/**
 * Event class matching the NFC result.
 */
public class NFCResultStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_result_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCResultStarted()
    {
        super(NAME);
    }
}
