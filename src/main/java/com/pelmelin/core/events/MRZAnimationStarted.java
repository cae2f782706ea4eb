package com.pelmelin.core.events;

/**
 * Event class matching the MRZ animation.
 */
public class MRZAnimationStarted extends ReadIDEvent
{
    public static final String NAME = "mrz_animation_started";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZAnimationStarted()
    {
        super(NAME);
    }
}
