/*
 * Phases by which Loggable records NFC metrics and status codes.
 */
package nl.galtatia.logging;

public enum NFCReaderPhase {

    ACCESS_CONTROL,
    LDS_BUFFERING,
    VERIFICATION,
    DOCUMENT
}
