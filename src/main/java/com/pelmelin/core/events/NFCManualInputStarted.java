package com.pelmelin.core.events;

/**
 * Event class matching the manual NFC MRZ input.
 */
public class NFCManualInputStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_manual_input_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCManualInputStarted()
    {
        super(NAME);
    }
}
