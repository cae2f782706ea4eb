package nl.galtatia.mrtd.model;

/**
 * Represents a known limitation of an eMRTD for allowing PACE and/or BAC and/or both.
 */
public enum AccessControlLimitation {

  /**
   * the chip allows both PACE and BAC.
   */
  NONE,

  /**
   * The chip does not allow PACE
   */
  NO_PACE,

  /**
   * The chip does not allow BAC
   */
  NO_BAC,

  /**
   * The chip limitations are unknown.
   */
  UNKNOWN
}
