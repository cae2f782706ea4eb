/*
 * Holds the inputs for one blinded Chip Authentication run: the chip key id, the CA protocol OID,
 * the terminal's ephemeral public key and an already wrapped challenge command. It can be built
 * from decoded objects or from their encodings. From encodings, the second constructor decodes the
 * key as an X.509 public key through the BouncyCastle provider and the challenge as a raw command
 * APDU.
 */
package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.CommandAPDU;

import org.jmrtd.Util;

public class BlindedCAParameters {
    private static final Logger logger = Logger.getLogger("nl.galtatia.mrtd");

    private BigInteger keyId;
    private String oid;
    private PublicKey ephemeralPublicKey;
    private CommandAPDU challenge;

    public BlindedCAParameters(BigInteger keyId, String oid, PublicKey ephemeralPublicKey, CommandAPDU challenge) {
        this.keyId = keyId;
        this.oid = oid;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.challenge = challenge;
    }

    /**
     * Decoding failures do not throw: a missing X.509 key factory or an invalid key encoding is
     * logged and leaves ephemeralPublicKey null, while keyId, oid and the challenge are still set.
     */
    public BlindedCAParameters(BigInteger keyId, String oid, byte[] encodedEphemeralPublicKey, byte[] encodedChallenge) {
        KeyFactory x509Serializer;
        try {
            x509Serializer = KeyFactory.getInstance("X.509", Util.getBouncyCastleProvider());
        } catch (NoSuchAlgorithmException e) {
            logger.log(Level.SEVERE, "Unable get X.509 deserializer", e);
            x509Serializer = null; // will generate nulls below
        }

        this.keyId = keyId;
        this.oid = oid;
        try {
            this.ephemeralPublicKey =
                    x509Serializer != null
                            ? x509Serializer.generatePublic(new X509EncodedKeySpec(encodedEphemeralPublicKey))
                            : null;
        } catch (InvalidKeySpecException e) {
            logger.log(Level.WARNING, "Unable deserialize ephemeralPublicKey", e);
            this.ephemeralPublicKey = null;
        }
        // The challenge is decoded separately from the key, so it is set even when the key could
        // not be decoded.
        this.challenge = new CommandAPDU(encodedChallenge);
    }

    public BigInteger getKeyId() {
        return keyId;
    }

    public String getOid() {
        return oid;
    }

    public PublicKey getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    public CommandAPDU getChallenge() {
        return challenge;
    }

    @Override
    public String toString() {
        return "BlindedCAParameters [keyId: " + keyId + ", oid: " + oid + ", ephemeralPublicKey: " + ephemeralPublicKey + ", challenge: " + challenge + "]";
    }
}
