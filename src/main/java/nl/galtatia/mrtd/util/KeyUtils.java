package nl.galtatia.mrtd.util;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Provides several utility functions to deal with keys.
 */
public class KeyUtils {
  private KeyUtils() { }

  public static String getDetailedPublicKeyAlgorithm(PublicKey publicKey) {
    /* Get the algorithm name. */
    String algorithmName = publicKey.getAlgorithm();
    // Only RSA keys get a size suffix, e.g. "RSA [2048 bit]"; other key types return the bare
    // algorithm name.
    if (publicKey instanceof RSAPublicKey) {
      RSAPublicKey rsaPublic = (RSAPublicKey)publicKey;
      int modulusBitLength = rsaPublic.getModulus().bitLength();
      algorithmName += " [" + modulusBitLength + " bit]";
    } else if (publicKey instanceof ECPublicKey) {
      /* TODO: extract key size. */
    }
    return algorithmName;
  }
}
