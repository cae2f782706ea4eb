package com.pelmelin.core.events;

/**
 * Event class matching the NFC process.
 */
public class NFCProcessStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_process_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCProcessStarted()
    {
        super(NAME);
    }
}
