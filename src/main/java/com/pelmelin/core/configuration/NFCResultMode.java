package com.pelmelin.core.configuration;

/**
 * The amount of NFC result data returned. NFCConfiguration defaults to SIMPLE.
 */
public enum NFCResultMode {
    /** Do not return any NFC result fields */
    NONE,
    /** Return only the essential parts of the NFC result */
    SIMPLE,
    /** Return all available NFC result fields */
    ALL
}
