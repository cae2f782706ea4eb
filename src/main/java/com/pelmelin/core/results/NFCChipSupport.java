/*
 * Chip-support verdicts for a document, mirroring the library enum's values plus a local UNKNOWN.
 */
package com.pelmelin.core.results;

public enum NFCChipSupport {

    /**
     * {@link nl.galtatia.mrtd.model.NFCChipSupport#SUPPORTED}
     */
    SUPPORTED,

    /**
     * {@link nl.galtatia.mrtd.model.NFCChipSupport#UNSUPPORTED}
     */
    UNSUPPORTED,

    /**
     * {@link nl.galtatia.mrtd.model.NFCChipSupport#NO_NFC_CHIP}
     */
    NO_NFC_CHIP,

    /**
     * Has no library counterpart and stands for a verdict that could not be determined.
     */
    UNKNOWN
}
