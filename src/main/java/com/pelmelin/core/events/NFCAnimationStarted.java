package com.pelmelin.core.events;

/**
 * Event class matching the NFC animation.
 */
public class NFCAnimationStarted extends ReadIDEvent
{
    public static final String NAME = "nfc_animation_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public NFCAnimationStarted()
    {
        super(NAME);
    }
}
