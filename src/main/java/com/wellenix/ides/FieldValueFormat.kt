package com.wellenix.ides

//======================
// Field value formats
//======================
/**
 * while all fields extracted have values, some fields may be interpreted
 * in the API as having a specific format or data type, which is an additional
 * useful information
 *
 * The Undefined format corresponds to the actual string value returned
 * by the data source (e.g. OCR), such as a human-readable date of
 * birth "January 1, 2020" or a raw string as scanned from the MachineReadableZone
 */
enum class FieldValueFormat {

    /**
     * the string value as directly extracted from relevant data source
     */
    Undefined,

    /**
     * a date format as ISO8601 (YYYYMMDD) (8 chars)
     */
    DateISO8601,

    /**
     * a date+time format as ISO8601 (YYYYMMDDZHHmmssfff) (18 chars)
     */
    DateTimeISO8601,

    /**
     * 3-alpha country code as defined by ISO 3166-1
     */
    CountryCodeISO3166_1_3alpha,

    /**
     * country name
     */
    CountryName,

    /**
     * nationality name, which may differ from the country name
     */
    NationalityName,

    /**
     * personal name.
     */
    PersonalName,


    /**
     * gender (male or female)
     */
    Gender,

    /**
     * MRZ data
     */
    MrzData
}
