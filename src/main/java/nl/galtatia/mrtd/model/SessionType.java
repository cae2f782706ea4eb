/*
 * Lists the two kinds of session, STANDARD and LIGHT, which ReadIDSession stores in its
 * sessionType field.
 */
package nl.galtatia.mrtd.model;

public enum SessionType {
  STANDARD, LIGHT;
  
  private SessionType() {}
}
