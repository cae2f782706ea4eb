package com.pelmelin.core.configuration;

/**
 * The checking level for MRZ data, mirroring MRZResultMode. The default is ALL.
 */
public enum MRZCorrectnessMode {
    /** MRZ correctness is not checked */
    NONE,
    /** Only MRZ data required for access control is checked */
    ACCESS_CONTROL,
    /** Only MRZ data required for advance passenger information is checked */
    ADVANCE_PASSENGER_INFORMATION,
    /** All MRZ data is checked */
    ALL
}
