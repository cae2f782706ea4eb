/*
 * Exposes the bytes, ephemeral public key, key id and OID of a chip authentication challenge.
 */
package nl.galtatia.iddoc.connector.api;

import java.math.BigInteger;

public interface ChipAuthenticationChallenge
{
    byte[] getChallenge();
    byte[] getEphemeralPublicKey();
    BigInteger getKeyId();
    String getOid();
}
