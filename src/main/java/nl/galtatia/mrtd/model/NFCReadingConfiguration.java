/*
 * Carries one reading option, the isRestrictedToReadIDLight flag, which stays false unless the
 * second constructor or the setter sets it.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class NFCReadingConfiguration implements Serializable {

  private boolean isRestrictedToReadIDLight;

  /**
   * Creates an NFCReadingConfiguration object with default parameters.
   */
  public NFCReadingConfiguration() {
    // Leave all fields to default
  }

  public NFCReadingConfiguration(boolean isRestrictedToReadIDLight) {
    this.isRestrictedToReadIDLight = isRestrictedToReadIDLight;
  }

  public boolean isRestrictedToReadIDLight() {
    return isRestrictedToReadIDLight;
  }

  public void setRestrictedToReadIDLight(boolean isRestrictedToReadIDLight) {
    this.isRestrictedToReadIDLight = isRestrictedToReadIDLight;
  }

  private static final long serialVersionUID = 5261342L;

}
