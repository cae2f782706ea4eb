package com.pelmelin.core.events;

/**
 * Event class for the NFC step of the NFC process.
 */
public class NFCEnabled extends ReadIDEvent
{
    public static final String NAME = "nfc_enabled";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCEnabled()
    {
        super(NAME);
    }
}
