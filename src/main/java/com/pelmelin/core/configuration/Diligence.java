package com.pelmelin.core.configuration;

/** How diligently should the SDK be checking for errors. */
public enum Diligence {
    /**
     * Diligence levels in increasing order. MRZConfiguration defaults to MEDIUM.
     */
    LOW,
    MEDIUM,
    HIGH
}
