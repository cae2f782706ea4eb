package com.pelmelin.core.events;

/**
 * Event class for the skip NFC step button.
 */
public class NFCSkipClicked extends ReadIDEvent
{
    public static final String NAME = "nfc_skip_clicked";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCSkipClicked()
    {
        super(NAME);
    }
}
