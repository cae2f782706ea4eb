package com.pelmelin.core.configuration;

/**
 * Which MRZ fields are returned. The default is ALL.
 */
public enum MRZResultMode {
    /** Do not return any MRZ result fields */
    NONE,
    /** Return the MRZ data required for access control */
    ACCESS_CONTROL,
    /** Return the MRZ data required for advance passenger information */
    ADVANCE_PASSENGER_INFORMATION,
    /** Return all MRZ data */
    ALL
}
