package com.pelmelin.core.events;

/**
 * Event class for the end of the document selection screen.
 */
public class DocumentSelectionFinished extends ReadIDEvent
{
    public static final String NAME = "document_selection_finished";

    /**
     * The result is normally one of the VALUE_RESULT_ constants in ReadIDEvent.
     */
    public DocumentSelectionFinished(String result)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
