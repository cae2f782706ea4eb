/*
 * Searches the embedded certificates for a master list signer: checkValidity takes each X509
 * certificate in turn, checks that it verifies under the given certificate's key and is valid now,
 * and then asks isDigestMatching whether its key opens the signature. The first match returns
 * true, and running out of certificates returns false. Failures of one certificate are logged at
 * FINE and skipped, so one bad entry does not end the search.
 */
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

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.jmrtd.Util;

/**
 * Checks a master list's signature: a master list signer certificate among the embedded ones must
 * be issued under the given certificate, and its RSA key must turn the encrypted digest into the
 * digest of the eContent or, where the signer signed attributes, into the digest of those attributes,
 * whose message digest must then be the digest of the eContent.
 */
public class CSCAMasterListVerifier {

	private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

	public boolean checkValidity(byte[] eContent, byte[] signedAttributes, byte[] encryptedDigest,
			Collection<Certificate> embeddedCertificates, Certificate signerCertificate) throws GeneralSecurityException {
		// Missing input gives false rather than an exception; signedAttributes alone may be null,
		// which selects the direct form below.
		if (eContent == null || encryptedDigest == null || embeddedCertificates == null || signerCertificate == null) {
			return false;
		}
		for (Certificate certificate : embeddedCertificates) {
			if (!(certificate instanceof X509Certificate)) {
				continue;
			}
			X509Certificate mlSigner = (X509Certificate) certificate;
			try {
				mlSigner.verify(signerCertificate.getPublicKey(), Util.getBouncyCastleProvider());
				// checkValidity compares the certificate's dates with the current time, so an
				// expired signer is skipped.
				mlSigner.checkValidity();
			} catch (GeneralSecurityException e) {
				LOGGER.log(Level.FINE, "Embedded certificate not issued under the given certificate", e);
				continue;
			}
			if (isDigestMatching(eContent, signedAttributes, encryptedDigest, mlSigner.getPublicKey())) {
				return true;
			}
		}
		return false;
	}

	private static boolean isDigestMatching(byte[] eContent, byte[] signedAttributes, byte[] encryptedDigest, PublicKey publicKey) throws GeneralSecurityException {
		// Only RSA keys are handled; any other key is logged and counts as no match.
		if (!(publicKey instanceof RSAPublicKey)) {
			LOGGER.warning("Unsupported master list signer key: " + publicKey.getAlgorithm());
			return false;
		}
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", Util.getBouncyCastleProvider());
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// PKCS#1 decryption with the public key yields a DigestInfo, whose algorithm id
			// chooses the digest used below.
			DigestInfo digestInfo = DigestInfo.getInstance(cipher.doFinal(encryptedDigest));
			String digestAlgorithm = digestInfo.getAlgorithmId().getAlgorithm().getId();
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm, Util.getBouncyCastleProvider());
			if (signedAttributes == null) {
				// With no signed attributes, the signature must hold the digest of the eContent
				// itself.
				return MessageDigest.isEqual(digest.digest(eContent), digestInfo.getDigest());
			}
			// The messageDigest attribute is looked up in the DER signed attributes; without it
			// there can be no match.
			Attribute messageDigest = new AttributeTable(ASN1Set.getInstance(signedAttributes)).get(CMSAttributes.messageDigest);
			// digest() resets the MessageDigest after each call, so one instance serves both
			// digests: the signature must cover the attributes, and the attribute must hold the
			// digest of the eContent.
			return messageDigest != null && MessageDigest.isEqual(digest.digest(signedAttributes), digestInfo.getDigest())
					&& MessageDigest.isEqual(digest.digest(eContent), ASN1OctetString.getInstance(messageDigest.getAttrValues().getObjectAt(0)).getOctets());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A decryption failure or malformed DER gives false, so checkValidity moves on to the
			// next certificate.
			LOGGER.log(Level.FINE, "Encrypted digest does not match", e);
			return false;
		}
	}
}
