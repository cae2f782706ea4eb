package com.pelmelin.core.configuration;

/** Access control method. */
public enum AccessControlOption {
    /** Default */
    AUTO,
    /**
     * Prefers BAC when both methods are possible, unlike BAC_ONLY, which never falls back.
     */
    BAC_PREFERRED,
    PACE_PREFERRED,
    /** Only use BAC */
    BAC_ONLY,
    /** Only use PACE */
    PACE_ONLY
}
