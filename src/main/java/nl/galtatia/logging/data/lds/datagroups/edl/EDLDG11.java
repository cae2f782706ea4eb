package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG11 implements Serializable {

  /**
   * Fields are boxed Booleans so that null can mean a check was not performed, distinct from
   * false; equals and hashCode compare every field, nulls included.
   */
  private static final long serialVersionUID = 85222L;
  /**
   * Whether a BSN is contained in the document
   */
  private Boolean bsnPresent;
  /**
   * Check if BSN given in the document satisfies the 11-proof.
   */
  private Boolean bsnIsElevenProof;
  /**
   * Nationality/Nationalities contained in the document
   */
  private Boolean nationalityPresent;
  /**
   * Does a place of birth exist
   */
  private Boolean placeOfBirthPresent;
  /**
   * Is the gender present in the document
   */
  private Boolean genderPresent;
  /**
   * Are the names from the GBA contained in the document
   */
  private Boolean nameGBAPresent;
  /**
   * Is the first name, based on the GBA, present in the document
   */
  private Boolean firstNameGBAExists;
  /**
   * Is the first name, based on ICAO data groups, present in the document
   */
  private Boolean firstNameICAOPresent;
}
