package com.pelmelin.core.configuration;

/**
 * Types of documents that can be retrieved.
 */
public enum DocumentType {
    /**
     * The public document types. InternalDocumentType has a few more.
     */
    PASSPORT,
    ID_CARD,
    VISA,
    DRIVERS_LICENSE,
    VEHICLE_REGISTRATION
}
