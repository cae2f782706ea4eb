package com.pelmelin.core.events;

/**
 * Event class for the NFC process.
 */
public class NFCProcessFinished extends ReadIDEvent
{
    public static final String NAME = "nfc_process_finished";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCProcessFinished()
    {
        super(NAME);
    }
}
