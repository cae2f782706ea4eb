/*
 * Holds a flat set of nullable values describing a DG1 record: check digits, presence flags,
 * identifier counts, Unicode block and script strings, and MRZ bit strings. Lombok generates
 * setters, toString, equals and hashCode over every field. No getters are generated, so values are
 * set here and read back only through toString, equality or serialization.
 */
package nl.galtatia.logging.data.lds.datagroups.icao;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter @ToString
@EqualsAndHashCode
public class ICAODG1 implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored instances readable after recompiles; changing it
	 * breaks deserialization of earlier serialized objects.
	 */
	private static final long serialVersionUID = 36487L;

	/**
	 * Boxed types let any field stay null when unset, and equals and hashCode treat null as
	 * distinct from zero or false.
	 */
	private Integer checkDigitOptionalData;
	private Integer checkDigitsDOB;
	private Integer checkDigitsDocumentNumber;
	private Integer checkDigitsDOE;
	private Integer compositeCheckDigit;
	private Boolean dateOfBirthPresent;
	private String dateOfExpiry;
	private String documentCode;
	private Boolean genderPresent;
	private Boolean genderUnknown;
	private Boolean genderUnspecified;
	private String issuingStateOrOrganization;
	private Boolean issuingStateOrOrganizationEqualsNationality;
	private String mrzBitString;
	private String mrzBitStringFront;
	private String mrzBitStringBack;
	private String mrzBitStringCustom;
	private Integer mrzLength;
	private Boolean nationalityPresent;
	private Boolean optionalData1Present;
	private Boolean optionalData2Present;
	private Integer primaryIdentifierCount;
	private Boolean primaryIdentifierPresent;
	private String primaryIdentifierUnicodeBlocks;
	private String primaryIdentifierUnicodeScripts;
	private Integer secondaryIdentifierCount;
	private Boolean secondaryIdentifierPresent;
	private String secondaryIdentifierUnicodeBlocks;
	private String secondaryIdentifierUnicodeScripts;

}
