/*
 * Lists three capture modes: automatic, automatic degraded and manual.
 */
package nl.galtatia.mrtd.model;

public enum CaptureMode {
    AUTOMATIC,
    AUTOMATIC_DEGRADED,
    MANUAL
}
