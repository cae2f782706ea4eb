package nl.galtatia.mrtd.model;

/**
 * Identifies the position of the chip on the document.
 */
@SuppressWarnings("unused")
public enum NFCReadLocation {

  /**
   * Where the chip sits on the document.
   */
  PASSPORT_FRONT_MIDDLE, PASSPORT_FRONT_LOW, PASSPORT_INNER_BACK_MIDDLE, ID_MIDDLE, DL_MIDDLE
}
