/*
 * Holds values written only through Lombok-generated setters, with equals, hashCode and toString
 * built from every instance field.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG1 implements Serializable {
    private static final long serialVersionUID = 260002L;
    private String chipIdentifier;
    private String countryCode;
    private String issuer;
    /**
     * Boxed types let each flag or number stay null when never set, which is distinct from false
     * or zero.
     */
    private Boolean birthPlaceExists;
    private Boolean documentNumberExists;
    private Boolean givenNamesExists;
    private Boolean lastNameExists;
    private Integer yearOfBirth;
    private Long dateOfIssue;
    private Long dateOfExpiry;
}
