package com.pelmelin.core.configuration;

/** Types of documents that can be retrieved. */
public enum InternalDocumentType {
    PASSPORT,
    ID_CARD,
    VISA,
    DRIVERS_LICENSE,
    DRIVERS_LICENSE_FRA,
    CNIS,
    VEHICLE_REGISTRATION;

    public boolean hasNFCChip() {
        // VISA, VEHICLE_REGISTRATION, DRIVERS_LICENSE_FRA and CNIS return false.
        return this == PASSPORT || this == ID_CARD || this == DRIVERS_LICENSE;
    }
}
