package com.pelmelin.core.results;

import com.pelmelin.core.configuration.DocumentType;

import java.io.Serializable;

/**
 * Common base of all NFC access keys; Serializable so the key can be passed in a Bundle or Intent.
 */
public abstract class NFCAccessKey implements Serializable {

    private final DocumentType documentType;

    /**
     * Constructor that sets document type.
     *
     * @param documentType DocumentType.
     */
    protected NFCAccessKey(DocumentType documentType){
        this.documentType = documentType;
    }

    /**
     * Getter for {@link DocumentType}.
     *
     * @return DocumentType.
     */
    public DocumentType getDocumentType() {
        return documentType;
    }
}
