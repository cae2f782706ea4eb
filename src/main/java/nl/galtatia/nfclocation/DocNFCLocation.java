/*
 * Lists the five document chip positions that location lookups return.
 */
package nl.galtatia.nfclocation;

public enum DocNFCLocation {

    PASSPORT_FRONT_MIDDLE,
    PASSPORT_FRONT_LOW,
    PASSPORT_INNER_BACK_MIDDLE,
    ID_CARD,
    EDL

}
