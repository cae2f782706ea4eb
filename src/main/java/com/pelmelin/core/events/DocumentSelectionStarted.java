package com.pelmelin.core.events;

/**
 * Event class for the start of the document selection screen.
 */
public class DocumentSelectionStarted extends ReadIDEvent
{
    public static final String NAME = "document_selection_started";

    /**
     * Carries only the name and timestamp that ReadIDEvent sets.
     */
    public DocumentSelectionStarted()
    {
        super(NAME);
    }
}
