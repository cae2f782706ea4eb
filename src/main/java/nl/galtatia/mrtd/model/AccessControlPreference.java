package nl.galtatia.mrtd.model;

/**
 * The preferred way to perform Access Control on the eMRTD
 */
public enum AccessControlPreference {

  /**
   * Uses PACE if available or BAC if not
   */
  AUTO,

  /**
   * Uses BAC if available or PACE if not
   */
  BAC_PREFERRED,

  /**
   * Uses PACE if available or BAC if not
   */
  PACE_PREFERRED,

  /**
   * Always uses BAC. Fails if not available
   */
  BAC_ONLY,

  /**
   * Always uses PACE. Fails if not available
   */
  PACE_ONLY

}
