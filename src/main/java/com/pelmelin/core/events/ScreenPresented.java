/*
 * Event recording which screen was shown, with an optional document type.
 */
package com.pelmelin.core.events;

/**
 * Event class for a screen being presented.
 */
public class ScreenPresented extends ReadIDEvent
{
    public static final String NAME = "screen_presented";

    public ScreenPresented(String screen,
                           String documentType)
    {
        super(NAME);

        addAttribute(KEY_SCREEN, screen);

        // A null document type is left out, so getDocumentType() returns null and the key is
        // absent from getAttributes().
        if (documentType != null)
            addAttribute(KEY_DOCUMENT_TYPE, documentType);
    }

    public String getDocumentType()
    {
        return getAttribute(KEY_DOCUMENT_TYPE);
    }

    public String getScreen()
    {
        return getAttribute(KEY_SCREEN);
    }
}
