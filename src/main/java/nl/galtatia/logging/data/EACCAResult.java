package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

/**
 * Object to store the results of EAC CA.
 */
@ToString
@EqualsAndHashCode
@Setter
public class EACCAResult implements Serializable {

    private static final long serialVersionUID = 195116L;

    /**
     * Lombok equals and hashCode compare this array by content.
     */
    private byte[] keyHash;
    private String keyId;
    private String OID;

}
