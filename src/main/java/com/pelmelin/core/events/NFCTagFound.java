package com.pelmelin.core.events;

/**
 * Event class for a tag found during the NFC step.
 */
public class NFCTagFound extends ReadIDEvent
{
    public static final String NAME = "nfc_tag_found";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCTagFound()
    {
        super(NAME);
    }
}
