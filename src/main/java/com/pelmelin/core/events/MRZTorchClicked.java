package com.pelmelin.core.events;

/**
 * Event class for the torch button.
 */
public class MRZTorchClicked extends ReadIDEvent
{
    public static final String NAME = "mrz_torch_clicked";

    /**
     * Carries only the name and timestamp set by ReadIDEvent.
     */
    public MRZTorchClicked()
    {
        super(NAME);
    }
}
