/*
 * Serializable pair of string preferences with Lombok setters, equality and toString, but no
 * generated getters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class MRTDConfigurationPreferences implements Serializable {

  private static final long serialVersionUID = 894471L;

  private String accessControlPreference;

  private String extendedLengthAPDUPreference;
}
