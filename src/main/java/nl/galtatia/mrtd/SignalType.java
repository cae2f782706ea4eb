package nl.galtatia.mrtd;

/**
 * Types of signals possibly detected during the (potentially incomplete) verification process.
 */
public enum SignalType {
    /**
     * Detection of data not trusted.
     */
    DATA_NOT_TRUSTED,
    /**
     * Detection of missing data.
     */
    DATA_MISSING,
    /**
     * Detection of data inconsistent with data in chip.
     */
    DATA_INCONSISTENT,
    /**
     * Detection of data inconsistent between optical and chip-internal copies.
     */
    OPTICAL_VS_CHIP_INCONSISTENT,
    /**
     * Detection of inconsistent data within the chip.
     */
    CHIP_INTERNAL_INCONSISTENT,
    /**
     * Detection of deviation from ICAO DVL data.
     */
    ICAO_DVL_DEVIATION
};
