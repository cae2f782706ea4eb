/*
 * Four possible outcomes for whether a document's NFC chip is supported.
 */
package nl.galtatia.mrtd.model;

public enum NFCChipSupport {
  SUPPORTED, UNSUPPORTED, NO_NFC_CHIP, UNKNOWN
}
