package nl.galtatia.mrtd;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

import org.jmrtd.cert.CVCPrincipal;

/**
 * Tries to read a {@link EACTACredentials} object from a keystore.
 */
final class CvcaCredentials {

  private final static Logger logger = Logger.getLogger("nl.galtatia.mrtd");

  /**
   * Returns credentials from the first keystore that has a suitable key entry.
   *
   * @param docVerifierHolderRef the document verifier holder reference
   * @param jkss                 the keystores to inspect
   * @return the EAC-TA credentials, or null if none were found
   * @throws GeneralSecurityException on error retrieving the keys etc. from the keystore.
   */
  public static EACTACredentials getCredentialsFromKeyStores(CVCPrincipal docVerifierHolderRef,
                                                  List<KeyStore> jkss) throws GeneralSecurityException {
    // The keystores are tried in list order and the first one that yields credentials wins; an
    // empty list returns null.
    for (KeyStore jks : jkss) {
      EACTACredentials credentials = getCredentialsFromKeyStore(docVerifierHolderRef, jks);
      // A null result means this keystore had no usable private key entry; a
      // GeneralSecurityException, by contrast, ends the whole search.
      if (credentials != null) return credentials;
    }
    return null;
  }

  /**
   * Returns credentials from the first private key entry of the keystore.
   *
   * @param docVerifierHolderRef the document verifier holder reference (not used for the lookup)
   * @param jks                  the keystore
   * @return the EAC-TA credentials, or null if none were found
   * @throws GeneralSecurityException on error retrieving the keys etc. from the keystore.
   */
  public static EACTACredentials getCredentialsFromKeyStore(CVCPrincipal docVerifierHolderRef,
                                                 KeyStore jks) throws GeneralSecurityException {
    // The holder reference plays no part in the lookup; the first private key entry in alias
    // enumeration order is the one used.
    List<String> aliases = (List<String>) Collections.list(jks.aliases());
    logger.info("CVCA store has " + aliases.size() + " aliases");
    for (String alias : aliases) {
      if (!jks.isKeyEntry(alias)) {
        logger.warning("Skipping non-key entry \"" + alias +"\" in CVCA store");
        continue;
      }
      // The preference is undone in the finally block even when the loop continues or the method
      // returns, so it never stays active after this step.
      int provider = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
      try {
        // Keys are read with an empty password, so only entries stored without a password can be
        // recovered.
        Key key = jks.getKey(alias, "".toCharArray());
        if (!(key instanceof PrivateKey)) {
          logger.warning("Skipping non-private key \"" + alias +"\" in CVCA store");
          continue;
        }
        PrivateKey docVerifierPrivateKey = (PrivateKey) key;
        Certificate[] cvcaCertChain = jks.getCertificateChain(alias);
        return new EACTACredentials(docVerifierPrivateKey, cvcaCertChain);
      } finally {
        JMRTDSecurityProvider.endPreferBouncyCastleProvider(provider);
      }
    }
    logger.warning("No EAC credentials");
    return null;
  }
}
