/*
 * Enumerates the two document kinds a DocumentContent can carry.
 */
package nl.galtatia.mrtd.model;

public enum DocumentType {
    ICAO_MRTD, EU_EDL
}
