package nl.galtatia.logging.data.lds.datagroups;

import java.io.Serializable;
import java.util.List;

import lombok.Data;
import nl.galtatia.logging.data.Certificate;

/**
 * What the log keeps of the security object: its algorithms, the data groups it has hashes for,
 * the document signer's certificate and the roles it was read for.
 */
@Data
public class EFSOD implements Serializable {
    /**
     * Changing this number makes objects serialized with the old one fail to deserialize.
     */
    private static final long serialVersionUID = 772301L;

    private byte[] rawData;
    private String digestAlgorithm;
    private String digestEncryptionAlgorithm;
    private String LDSVersion;
    private String unicodeVersion;
    private List<Integer> dataGroupNumbers;
    private Certificate documentSigningCertificate;
    private List<String> roles;
}
