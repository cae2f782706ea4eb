/*
 * Enumerates the QR code types, DUTCH_BSN and UNKNOWN.
 */
package nl.galtatia.mrtd.model;

public enum QRCodeType {
  DUTCH_BSN, UNKNOWN
}
