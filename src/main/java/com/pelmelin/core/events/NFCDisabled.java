package com.pelmelin.core.events;

/**
 * Event class for the NFC step of the NFC process.
 */
public class NFCDisabled extends ReadIDEvent
{
    public static final String NAME = "nfc_disabled";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCDisabled()
    {
        super(NAME);
    }
}
