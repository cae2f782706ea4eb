/*
 * Records access control outcomes: a verdict and reason for each protocol, the algorithm
 * identifier and domain parameter ID used, and the credential types; every field starts null.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class AccessControlStatus implements Serializable {
    @Serial
    private static final long serialVersionUID = 613157L;
    private String BACVerdict;
    private String BACReason;
    private String PACEVerdict;
    private String PACEReason;
    private String usedPACEAlgorithmOID;
    private Integer usedPACEDomainParametersID;
    private String[] credentialTypesUsed;
}
