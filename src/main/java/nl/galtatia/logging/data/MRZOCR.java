package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;

/**
 * What the log keeps of an MRZ that was read: its shape, the document's type and issuer, and which
 * fields are present, not their values.
 */
@Data
public class MRZOCR implements Serializable {
    /**
     * Changing this makes instances serialized with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 610853L;

    private String documentType;
    private String documentCode;
    private String documentVersion;
    private String issuingStateOrOrganization;
    private Boolean issuingStateOrOrganizationEqualsNationality;
    private String dateOfExpiry;
    private Integer mrzLineCount;
    private Integer mrzLineLength;
    private Boolean dateOfBirthPresent;
    private Boolean genderPresent;
    private Boolean nationalityPresent;
    private Boolean optionalData1Present;
    private Boolean optionalData2Present;
    private Boolean primaryIdentifierPresent;
    private Integer primaryIdentifierCount;
    private Boolean secondaryIdentifierPresent;
    private Integer secondaryIdentifierCount;
    private Boolean qrUsed;
    private Boolean manualkeyUsed;
    private Boolean ocrUsed;
}
