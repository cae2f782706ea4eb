/*
 * Lists three image kinds: FRONT, BACK and CUSTOM.
 */
package nl.galtatia.logging;

public enum ImageType {
    FRONT,
    BACK,
    CUSTOM;
}
