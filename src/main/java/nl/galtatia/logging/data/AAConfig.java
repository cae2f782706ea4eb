/*
 * Carries the digest algorithm, public key bytes and signature algorithm for active
 * authentication; the private constructor makes the static factory the only way to create one.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;

import lombok.Data;

@Data
public class AAConfig implements Serializable {
    @Serial
    private static final long serialVersionUID = 253865L;
    private String digestAlgorithm;
    private byte[] publicKey;
    private String signatureAlgorithm;

    private AAConfig(String digestAlgorithm, byte[] publicKey, String signatureAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
        this.publicKey = publicKey;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    /**
     * Keeps the caller's key array as is, without copying it.
     */
    public static AAConfig of(String digestAlgorithm, byte[] publicKey, String signatureAlgorithm) {
        return new AAConfig(digestAlgorithm, publicKey, signatureAlgorithm);
    }
}
