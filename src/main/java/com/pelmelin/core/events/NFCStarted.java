package com.pelmelin.core.events;

/**
 * Event class for the NFC step of the NFC process.
 */
public class NFCStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCStarted()
    {
        super(NAME);
    }
}
