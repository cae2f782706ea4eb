package com.pelmelin.core.events;

/**
 * Event class for a document type clicked on the document selection screen.
 */
public class DocumentSelectionClicked extends ReadIDEvent
{
    public static final String NAME = "document_selection_clicked";

    /**
     * The document type is stored even when it is null, unlike the optional attributes in other
     * events.
     */
    public DocumentSelectionClicked(String documentType)
    {
        super(NAME);

        addAttribute(KEY_DOCUMENT_TYPE, documentType);
    }

    public String getDocumentType()
    {
        return getAttribute(KEY_DOCUMENT_TYPE);
    }
}
