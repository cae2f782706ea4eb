/*
 * Event marking the end of the MRZ step, carrying a result and an optional document type.
 */
package com.pelmelin.core.events;

/**
 * Event class for the MRZ process.
 */
public class MRZFinished extends ReadIDEvent
{
    public static final String NAME = "mrz_finished";

    public MRZFinished(String result)
    {
        this(result, null);
    }

    public MRZFinished(String result, String documentType)
    {
        super(NAME);

        addAttribute(KEY_RESULT, result);

        // A null document type is left out, so the key is absent from getAttributes() and
        // getDocumentType() returns null.
        if (documentType != null)
            addAttribute(KEY_DOCUMENT_TYPE, documentType);
    }

    public String getDocumentType()
    {
        return getAttribute(KEY_DOCUMENT_TYPE);
    }

    public String getResult()
    {
        return getAttribute(KEY_RESULT);
    }
}
