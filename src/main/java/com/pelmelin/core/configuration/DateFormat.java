package com.pelmelin.core.configuration;

/** The format of dates in the MRZ. */
public enum DateFormat {
    /**
     * The order of the day, month and year fields in an MRZ date string.
     */
    DDMMYY,
    MMDDYY,
    YYMMDD
}
