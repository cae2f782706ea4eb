package com.pelmelin.core.events;

/**
 * Event class matching the data reading step of the NFC process.
 */
public class NFCReadProcessStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_read_process_started";

    /**
     * Carries only the name and timestamp of the NFC read step.
     */
    public NFCReadProcessStarted()
    {
        super(NAME);
    }
}
