package com.pelmelin.core.utils;

import com.pelmelin.core.configuration.DocumentType;
import com.pelmelin.core.configuration.InternalDocumentType;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts between DocumentType and InternalDocumentType by constant name; both enums must keep
 * matching names.
 */
public class DocumentTypeUtils {

    /**
     * Convert GUI document type to internal document type.
     *
     * @param documentType DocumentType.
     * @return InternalDocumentType.
     */
    public static InternalDocumentType parse(DocumentType documentType){
        // Throws IllegalArgumentException if no constant has the same name, and
        // NullPointerException for null input.
        return InternalDocumentType.valueOf(documentType.name());
    }

    /**
     * Convert list of GUI document types to list of internal document types.
     *
     * @param documentTypes List of DocumentType.
     * @return List of InternalDocumentType.
     */
    public static List<InternalDocumentType> parse(List<DocumentType> documentTypes) {
        // Order is kept; a null list throws, an empty list gives an empty list.
        List<InternalDocumentType> internalDocumentTypes = new ArrayList<>();

        for (DocumentType documentType : documentTypes) {
            internalDocumentTypes.add(parse(documentType));
        }

        return internalDocumentTypes;
    }

    /**
     * Convert internal document type to GUI document type.
     *
     * @param internalDocumentType InternalDocumentType.
     * @return DocumentType.
     */
    public static DocumentType parse(InternalDocumentType internalDocumentType) {
        return DocumentType.valueOf(internalDocumentType.name());
    }
}
