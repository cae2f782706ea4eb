package nl.galtatia.cert;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x509.DigestInfo;
import org.jmrtd.Util;

/**
 * Checks a master list's signature: a master list signer certificate among the embedded ones must
 * be issued under the given certificate, and its RSA key must turn the encrypted digest into the
 * digest of the eContent.
 */
public class CSCAMasterListVerifier {

	private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

	/**
	 * Returns true as soon as one embedded certificate passes both checks. A null argument, an
	 * empty collection or no match gives false, and certificates that are not X.509 are skipped.
	 */
	public boolean checkValidity(byte[] eContent, byte[] encryptedDigest,
			Collection<Certificate> embeddedCertificates, Certificate signerCertificate) throws GeneralSecurityException {
		if (eContent == null || encryptedDigest == null || embeddedCertificates == null || signerCertificate == null) {
			return false;
		}
		for (Certificate certificate : embeddedCertificates) {
			if (!(certificate instanceof X509Certificate)) {
				continue;
			}
			X509Certificate mlSigner = (X509Certificate) certificate;
			try {
				// A certificate whose issuer signature fails, or that is outside its validity
				// period at the current time, is skipped rather than fatal, so the certificates
				// after it are still tried.
				mlSigner.verify(signerCertificate.getPublicKey(), Util.getBouncyCastleProvider());
				mlSigner.checkValidity();
			} catch (GeneralSecurityException e) {
				LOGGER.log(Level.FINE, "Embedded certificate not issued under the given certificate", e);
				continue;
			}
			if (isDigestMatching(eContent, encryptedDigest, mlSigner.getPublicKey())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only RSA signer keys are handled; any other key gives false.
	 */
	private static boolean isDigestMatching(byte[] eContent, byte[] encryptedDigest, PublicKey publicKey) throws GeneralSecurityException {
		if (!(publicKey instanceof RSAPublicKey)) {
			LOGGER.warning("Unsupported master list signer key: " + publicKey.getAlgorithm());
			return false;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", Util.getBouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// The decrypted block is a DER DigestInfo that names the hash. A block that does not
			// parse throws IllegalArgumentException, which is caught below and treated as a
			// mismatch.
			DigestInfo digestInfo = DigestInfo.getInstance(cipher.doFinal(encryptedDigest));
			String digestAlgorithm = digestInfo.getAlgorithmId().getAlgorithm().getId();
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm, Util.getBouncyCastleProvider());
			// Compares in constant time.
			return MessageDigest.isEqual(digest.digest(eContent), digestInfo.getDigest());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			LOGGER.log(Level.FINE, "Encrypted digest does not match", e);
			return false;
		}
	}
}
