/*
 * Collects a chip read's results: read flag, detected types, extended-length support and two
 * nested status objects.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Chip implements Serializable {
    @Serial
    private static final long serialVersionUID = 469633L;
    private Boolean chipRead;
    private ChipType[] chipTypes;
    /**
     * Both status objects start empty rather than null, until a setter replaces them.
     */
    private VerificationStatus verificationStatus = new VerificationStatus();
    private AccessControlStatus accessControlStatus = new AccessControlStatus();
    private Boolean extendedLengthAPDUSupported;
}
