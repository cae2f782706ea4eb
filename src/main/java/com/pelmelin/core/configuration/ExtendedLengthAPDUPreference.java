package com.pelmelin.core.configuration;

public enum ExtendedLengthAPDUPreference {
    /**
     * Not the default. NFCConfiguration starts with DISABLED.
     */
    AUTO,
    /** Never use extended length APDUs. */
    DISABLED
}
