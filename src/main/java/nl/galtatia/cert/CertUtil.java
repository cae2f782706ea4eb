/*
 * Static helpers that turn X.509 certificates from CSCA sources into trusted certificate stores
 * and read details out of individual certificates. Zip archives are walked entry by entry, and
 * each entry is routed by its file extension to a masterlist, BKS keystore or single-certificate
 * loader. Each loader wraps the certificates in a DefaultTrustedCertStore backed by a "Collection"
 * CertStore, with trust anchors chosen by alias or by the self-signed selectors. The self-signed
 * selectors run cheap name and algorithm checks before the costlier signature verification. Other
 * helpers compute thumbprints, key identifiers, alternative names, RDN maps and issuer countries,
 * logging most failures and returning null or a fallback value instead of throwing.
 */
package nl.galtatia.cert;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CertSelector;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.security.auth.x500.X500Principal;

import net.sf.scuba.data.Country;
import net.sf.scuba.util.Hex;

import nl.galtatia.mrtd.JMRTDSecurityProvider;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.jmrtd.Util;

public final class CertUtil {

	/**
	 * Accepts every X509Certificate and rejects any other certificate type, so it works as a
	 * pass-all filter for X.509 CertStore queries.
	 */
	public static final CertSelector IDENTITY_SELECTOR =
		new X509CertSelector() {
		@Override
		public boolean match(Certificate certificate) {
			return (certificate instanceof X509Certificate);
		}
	};

	/**
	 * Matches a certificate only when issuer equals subject, the key and signature algorithm
	 * families agree, and the certificate verifies against its own public key. The cheap checks
	 * run first, so signature verification is attempted only for plausible candidates.
	 */
	public static final CertSelector SELF_SIGNED_SELECTOR =
		new X509CertSelector() {
		@Override
		public boolean match(Certificate certificate) {
			if (!(certificate instanceof X509Certificate)) { return false; }
			X509Certificate x509Certificate = (X509Certificate)certificate;
			if (!isIssuerEqualToSubject(x509Certificate)) { return false; }
			if (!isAlgorithmsConsistentWithSelfSigned(x509Certificate)) { return false; }
			// Raises the Bouncy Castle provider's priority for the verification; the finally block
			// below restores the returned old priority on every path, including the early returns
			// from the catch blocks.
			int oldPriority = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
			try {
				x509Certificate.verify(x509Certificate.getPublicKey(), BC_PROVIDER.getName());
			} catch (SignatureException se) {
				LOGGER.log(Level.FINEST, "Signature not valid", se);
				return false;
			} catch (GeneralSecurityException gse) {
				LOGGER.log(Level.WARNING, "Some error validating signature, but not a signature exception", gse);
				return false;
			} finally {
				JMRTDSecurityProvider.endPreferBouncyCastleProvider(oldPriority);
			}
			return true;
		}
	};

	/**
	 * Complement of SELF_SIGNED_SELECTOR for X.509 input: each case that makes that selector
	 * return false returns true here, including a verification error that is not a
	 * SignatureException. Non-X.509 certificates are rejected by both selectors.
	 */
	public static final CertSelector NON_SELF_SIGNED_SELECTOR =
		new X509CertSelector() {
		@Override
		public boolean match(Certificate certificate) {
			if (!(certificate instanceof X509Certificate)) { return false; }
			X509Certificate x509Certificate = (X509Certificate)certificate;
			if (!isIssuerEqualToSubject(x509Certificate)) { return true; }
			if (!isAlgorithmsConsistentWithSelfSigned(x509Certificate)) { return true; }
			int oldPriority = JMRTDSecurityProvider.beginPreferBouncyCastleProvider();
			try {
				x509Certificate.verify(x509Certificate.getPublicKey(), BC_PROVIDER.getName());
			} catch (SignatureException se) {
				LOGGER.log(Level.FINEST, "Signature not valid", se);
				return true;
			} catch (GeneralSecurityException gse) {
				LOGGER.log(Level.WARNING, "Some error validating signature, but not a signature exception", gse);
				return true;
			} finally {
				JMRTDSecurityProvider.endPreferBouncyCastleProvider(oldPriority);
			}
			return false;
		}
	};
	
	/**
	 * The ID_AT_* values are attribute type OIDs in dotted form, the same form toRdnMap uses for
	 * keys, so they can be passed to getRDN; for example, getRDN(principal, ID_AT_COUNTRY_NAME)
	 * returns the country value or values.
	 */
	public static final String ID_AT_SERIAL_NUMBER = "2.5.4.5";
	
	public static final String ID_AT_COUNTRY_NAME = "2.5.4.6";
	
	public static final String ID_AT_LOCALITY_NAME = "2.5.4.7";
	
	public static final String ID_AT_STATE_OR_PROVINCE_NAME = "2.5.4.8";
	
	public static final String ID_AT_ORGANIZATION_NAME = "2.5.4.10";

	public static final String ID_AT_ORGANIZATIONAL_UNIT_NAME = "2.5.4.11";

	public static final String ID_AT_COMMON_NAME = "2.5.4.3";
	
	/** Extension OID for subject key identifier (SKI) 2.5.29.14 */ 
	public static final String SUBJECT_KEY_IDENTIFIER_EXTENSION_OID = "2.5.29.14";
	
	/** Extension OID for key usage (KU) 2.5.29.15 */ 
	public static final String KEY_USAGE_EXTENSION_OID = "2.5.29.15";
	
	/** Extension OID for private key usage 2.5.29.16 */ 
	public static final String PRIVATE_KEY_USAGE_EXTENSION_OID = "2.5.29.16";

	/** Extension OID for subject alternative name (SAN) 2.5.29.17 */ 
	public static final String SUBJECT_ALTERNATIVE_NAME_EXTENSION_OID = "2.5.29.17";

	/** Extension OID for issuer alternative name 2.5.29.18 */ 
	public static final String ISSUER_ALTERNATIVE_NAME_EXTENSION_OID = "2.5.29.18";

	/** Extension OID for BasicConstraint constraint 2.5.29.19 */ 
	public static final String BASIC_CONSTRAINTS_EXTENSION_OID = "2.5.29.19";

	/** Extension OID for policy mappings 2.5.29.33 */ 
	public static final String POLICY_MAPPINGS_EXTENSION_OID = "2.5.29.33";
	
	/** Extension OID for policy constraints 2.5.29.36 */ 
	public static final String POLICY_CONSTRAINTS_EXTENSION_OID = "2.5.29.36";
	
	/** Extension OID for name constraints 2.5.29.30 */ 
	public static final String NAME_CONSTRAINTS_EXTENSION_OID = "2.5.29.30";

	private static final Logger LOGGER = Logger.getLogger("nl.galtatia.cert");

	/**
	 * Only the name of this provider is used, passed to verify in the self-signed selectors.
	 */
	private static final Provider BC_PROVIDER = JMRTDSecurityProvider.getBouncyCastleProvider();
	
	/**
	 * Fallback returned by getCountry when the issuer name has no "C=" part at all; it sorts as
	 * "XX" in ALPHA2_CERTIFICATE_COMPARATOR.
	 */
	private static final Country UNKNOWN_COUNTRY = createUnknownCountry(-1, "XX", "XXX", "Unknown country", "Unknown nationality");

	private CertUtil() { }

	public static List<CRL> getEmptyCRLList() {
		return Collections.emptyList();
	}

	public static List<Certificate> getEmptyCertificateList() {
		return Collections.emptyList();
	}

	/**
	 * Orders certificates by the alpha-2 code of their issuer's country, as found by getCountry;
	 * certificates whose issuer has no country compare as "XX", and unrecognised codes compare by
	 * the code itself.
	 */
	public static final Comparator<X509Certificate> ALPHA2_CERTIFICATE_COMPARATOR = new Comparator() {
		public int compare(Object o1, Object o2) {
			return compareByCountry((X509Certificate)o1, (X509Certificate)o2);
		}
		
		public int compareByCountry(X509Certificate cert1, X509Certificate cert2) {
			Country issuerCountry1 = getCountry(cert1.getIssuerX500Principal());
			Country issuerCountry2 = getCountry(cert2.getIssuerX500Principal());
			return issuerCountry1.toAlpha2Code().compareTo(issuerCountry2.toAlpha2Code());
		}
	};
	
	/**
	 * Returns the hex form of the SHA-1 digest over the DER encoding, or an empty string if no
	 * digest comes back.
	 */
	public static String getSHA1ThumbPrintString(Certificate certificate) {
		byte[] thumbPrint = getThumbPrint(certificate, "SHA-1");
		if (thumbPrint == null) {
			return "";
		}
		return Hex.bytesToHexString(thumbPrint);
	}

	/**
	 * Merges the self-signed anchors of each store; a null list yields an empty set and null
	 * stores in the list are skipped.
	 */
	public static Set<TrustAnchor> getSelfSignedCertificatesAsTrustAnchors(List<CertStore> certStores) {
		Set<TrustAnchor> result = new HashSet<TrustAnchor>();
		if (certStores == null) { return result; }
		for (CertStore certStore: certStores) {
			if (certStore == null) { continue; }
			result.addAll(getSelfSignedCertificatesAsTrustAnchors(certStore));
		}
		return result;
	}
	
	/**
	 * Returns a set of trust-anchors corresponding to self-signed certificates
	 * in a given certificate store.
	 * 
	 * @param certStore a certificate store
	 * 
	 * @return a set of trust anchors.
	 */
	public static Set<TrustAnchor> getSelfSignedCertificatesAsTrustAnchors(CertStore certStore) {
	    // The list is filled only if the store query succeeds; on a CertStoreException the failure
	    // is logged and an empty set of anchors results.
	    List<Certificate> selfSignedCerts = new ArrayList<Certificate>();
	    
	    if (certStore ==  null) {
	    	return Collections.emptySet();
	    }
	    
	    try {
	    	selfSignedCerts.addAll(certStore.getCertificates(SELF_SIGNED_SELECTOR));
	    } catch (CertStoreException cse) {
	    	LOGGER.log(Level.WARNING, "Could not get certificates", cse);
	    }
	    
	    return toTrustAnchors(selfSignedCerts);
	}
	
	/**
	 * Returns the subject signature key identifier if present in the certificate. If not present, returns null.
	 * 
	 * @param cert a certificate
	 * 
	 * @return subject signature key identifier bytes or null if not present
	 */
	public static byte[] getSubjectKeyIdentifier(Certificate cert) {
		if (!(cert instanceof X509Certificate)) { return null; }
		X509Certificate x509Cert = (X509Certificate)cert;		
		// getExtensionValue returns the extension value still wrapped in a DER OCTET STRING, so it
		// must be unwrapped before SubjectKeyIdentifier can parse it.
		byte[] ext = x509Cert.getExtensionValue(CertUtil.SUBJECT_KEY_IDENTIFIER_EXTENSION_OID);
		if (ext == null) { return null; }
		byte[] octets = null;
		try {
           octets = ASN1OctetString.getInstance(ext).getOctets();		               
           return SubjectKeyIdentifier.getInstance(octets).getKeyIdentifier();
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Could not interpret key identifier, returning raw bytes", e);
			// Falls back to the unwrapped octets if unwrapping succeeded and only the key
			// identifier parse failed, otherwise to the raw wrapped extension bytes.
			return (octets != null) ? octets : ext;
		}
	}
	
	/**
	 * Returns the authority signature key identifier if present in the certificate. If not present, returns null.
	 * 
	 * @param cert a certificate
	 * 
	 * @return authority signature key identifier bytes or null if not present
	 */
	public static byte[] getAuthorityKeyIdentifier(Certificate cert) {
		if (!(cert instanceof X509Certificate)) { 
			LOGGER.warning("Cannot get AKI from non-X509 certificate");
			return null; 
		}
		X509Certificate x509Cert = (X509Certificate)cert;
		// The literal is the authority key identifier extension OID; as in
		// getSubjectKeyIdentifier, the value is unwrapped from its OCTET STRING before parsing.
		byte[] ext = x509Cert.getExtensionValue("2.5.29.35");
		if (ext == null) { return null; }
		try {
			byte[] octets = ASN1OctetString.getInstance(ext).getOctets();		               
			return AuthorityKeyIdentifier.getInstance(octets).getKeyIdentifier();
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Could not interpret key identifier, returning raw bytes of the extension", e);
			// Unlike getSubjectKeyIdentifier, any parse failure returns the still-wrapped
			// extension bytes, never the partly unwrapped octets.
			return ext;
		}			
	}

	public static String toString(Certificate cert) {
		if (!(cert instanceof X509Certificate)) {
			/* FIXME: handle non-X509 certs! */
			return "Certificate";
		}
		X509Certificate x509Cert = (X509Certificate)cert;
		String issuer = x509Cert.getIssuerX500Principal().getName(X500Principal.RFC2253);
		String subject = x509Cert.getSubjectX500Principal().getName(X500Principal.RFC2253);
		BigInteger serialNumber = x509Cert.getSerialNumber();
		Date fromDate = x509Cert.getNotBefore();
		Date toDate = x509Cert.getNotAfter();
		// A new formatter is built on each call, so no formatter instance is shared between
		// threads; validity dates print as eight digits, for example 20240131.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// The SKI and AKI are printed as the raw extension values, including their OCTET STRING
		// wrapper, not the decoded key identifiers.
		byte[] ski = x509Cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_EXTENSION_OID);
		byte[] aki = x509Cert.getExtensionValue("2.5.29.35");
		String sn = serialNumber.toString();
		String validityPeriod = "valid from - to: " + sdf.format(fromDate) + " - " + sdf.format(toDate);
		String signatureAlgorithm = x509Cert.getSigAlgName();
		String publicKeyString = Util.getDetailedPublicKeyAlgorithm(x509Cert.getPublicKey());
		return "Certificate [issuer: " + issuer + ", subject: " + subject + ", " + sn + ", " + validityPeriod + ", signature alg: " + signatureAlgorithm + ", ski: " + Hex.bytesToHexString(ski) + ", aki: " + Hex.bytesToHexString(aki) + ", public key: " + publicKeyString + "]";
}

	/**
	 * Returns a new list in iteration order; a null selector keeps every certificate.
	 */
	public static Collection<Certificate> filterCertificates(Collection<? extends Certificate> certificates, CertSelector selector) {
		List<Certificate> retval = new ArrayList<Certificate>();
		for (Certificate certificate: certificates) {
			if (selector == null || selector.match(certificate)) { retval.add(certificate); }
		}
		return retval;
	}

	/**
	 * Tries to determine the country for an issuer name.
	 * 
	 * @param issuer an issuer name
	 * 
	 * @return a country
	 */
	public static Country getCountry(X500Principal issuer) {
		// Parses the RFC 1779 string form by text search instead of walking the RDNs. For "C=NL,
		// O=Gov, CN=Test", countryStart is 0, the next comma is at 4, and substring(2, 4) gives
		// "NL".
		String issuerName = issuer.getName(X500Principal.RFC1779);
		int countryStart = issuerName.indexOf("C=");
		if (countryStart < 0) {
			LOGGER.info("Could not get country from issuer name");
			return UNKNOWN_COUNTRY;
		}
		int commaAfterCountryStart = issuerName.indexOf(',', countryStart);
		// With no comma after the country, the value runs to the end of the string, as for
		// "CN=Test, C=NL".
		int countryEnd = commaAfterCountryStart < 0 ? issuerName.length() : commaAfterCountryStart;
		String country = issuerName.substring(countryStart + 2, countryEnd).trim().toUpperCase();
		try {
		    return Country.getInstance(country);
		} catch (Exception e) {
			LOGGER.log(Level.OFF, "Could not determine country for code " + country, e);
			// An unrecognised code still gives a usable Country whose alpha-2 code is the code
			// itself, so comparisons by country keep working.
			return unknownCountry(country);
		}
	}
	
	public static boolean isIssuerEqualToSubject(X509Certificate cert) {
		X500Principal issuer = cert.getIssuerX500Principal();
		X500Principal subject = cert.getSubjectX500Principal();
		
		// Two missing names count as equal, while one missing name counts as different.
		if (issuer == null && subject == null) { return true; }
		if (issuer == null || subject == null) { return false; }
		return subject.equals(issuer);
	}
	
	/**
	 * Rejects a certificate whose key and signature algorithm names disagree on containing "RSA",
	 * or on containing "EC", case-insensitively. An RSA key with SHA256withRSA passes both tests,
	 * whereas an RSA key with SHA256withECDSA fails the RSA test.
	 */
	public static boolean isAlgorithmsConsistentWithSelfSigned(X509Certificate cert) {
		String sigAlg = cert.getSigAlgName();
		String pubKeyAlg = cert.getPublicKey().getAlgorithm();
		
		// Both names missing is treated as consistent and only one missing as inconsistent,
		// mirroring isIssuerEqualToSubject.
		if (sigAlg == null && pubKeyAlg == null) { return true; }
		if (sigAlg == null || pubKeyAlg == null) { return false; }

		if ((pubKeyAlg.toUpperCase().contains("RSA") && !sigAlg.toUpperCase().contains("RSA"))
		     || (!pubKeyAlg.toUpperCase().contains("RSA") && sigAlg.toUpperCase().contains("RSA"))) {
			return false;
		}

		if ((pubKeyAlg.toUpperCase().contains("EC") && !sigAlg.toUpperCase().contains("EC"))
		     || (!pubKeyAlg.toUpperCase().contains("EC") && sigAlg.toUpperCase().contains("EC"))) {
			return false;
		}
		   
		return true;
	}
	
	/**
	 * Gets certificates from a CSCA certificates zip file.

	 * @param csca the URL pointing to a CSCA certificates zip file
	 * 
	 * @return a collection of trust stores
	 * 
	 * @throws IOException if the URL cannot be interpreted as a zip file containing certificates
	 */
	public static Collection<TrustedCertStore> getTrustedCertStoresFromZip(URL csca) throws IOException {
		// The stream is closed in the finally block whether or not parsing succeeds; a close
		// failure is only logged, so it cannot hide the result or the original exception.
		InputStream inputStream = null;
		try {
			inputStream = csca.openStream();
			return getTrustedCertStoresFromZip(inputStream);
		} finally {
			if (inputStream != null) {
				try { inputStream.close(); } catch (IOException ioe) { LOGGER.log(Level.FINE, "Error closing stream", ioe); }
			}
		}
	}
	
	/**
	 * Gets certificates from a CSCA certificates zip file.

	 * @param inputStream a stream containing a CSCA certificates zip file
	 * 
	 * @return a collection of trust stores
	 * 
	 * @throws IOException if the stream cannot be read as a zip file
	 */
	public static Collection<TrustedCertStore> getTrustedCertStoresFromZip(InputStream inputStream) throws IOException {
		// The ZipInputStream wraps the caller's stream and is not closed here, so closing the
		// underlying stream stays with the caller, as the URL overload does.
		ZipInputStream zipInputStream = new ZipInputStream(inputStream);
		List<TrustedCertStore> trustStores = new ArrayList<TrustedCertStore>();

		ZipEntry zipEntry = null;
		while ((zipEntry = zipInputStream.getNextEntry()) != null) {
			String name = zipEntry.getName();
			// After getNextEntry the zip stream is positioned at that entry's data, so the loader
			// reads only the current entry.
			TrustedCertStore certStore = getAsTrustedCertStore(name, zipInputStream);
			// Entries with an unrecognised extension, or that fail to parse, come back as null and
			// are skipped instead of aborting the whole archive.
			if (certStore == null) {
				LOGGER.warning("Not adding " + name);
				continue;
			}
			trustStores.add(certStore);
		}

		return trustStores;
	}

	/**
	 * Routes by a case-insensitive file extension and names the store after the file name without
	 * it, so "nl.ml" becomes store "nl" and "CSCA.CRT" becomes "CSCA". Any other extension, or a
	 * null name, yields null.
	 */
	public static TrustedCertStore getAsTrustedCertStore(String name, InputStream inputStream) throws IOException {
		// TODO: need to decide how to verify *.ml, *.ks, *.cer masterlists?
		if (name == null) {
			LOGGER.warning("Unexpected null file name");
			return null;
		} else if (name.toLowerCase().endsWith(".ml")) {
			// Three characters are cut for ".ml" and ".ks" and four for ".cer" and ".crt",
			// matching each suffix length.
			return getTrustedCertStoreFromMasterList(name.substring(0, name.length() - 3), inputStream);
		} else if (name.toLowerCase().endsWith(".ks")) {
			return getTrustedCertStoreFromKeyStore(name.substring(0, name.length() - 3), inputStream);
		} else if(name.toLowerCase().endsWith(".cer") || name.toLowerCase().endsWith(".crt")) {
			return getTrustedCertStoreFromCertificate(name.substring(0, name.length() - 4), inputStream);
		}		
		return null;
	}

	/**
	 * Verifies the masterlist's signature against the given certificate before building the store;
	 * a failed check is reported as a SignatureException, and an IOException from reading either
	 * stream propagates.
	 */
	public static TrustedCertStore getTrustedCertStoreFromMasterList(String name, InputStream inputStream, InputStream certificateInputStream) throws IOException, SignatureException {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider());
			Certificate certificate = certificateFactory.generateCertificate(certificateInputStream);
			CSCAMasterList cscaMasterList = new CSCAMasterList(inputStream);
			
			CSCAMasterListVerifier verifier = new CSCAMasterListVerifier();
			if (!verifier.checkValidity(cscaMasterList.getEContent(), cscaMasterList.getSignedAttributes(), cscaMasterList.getEncryptedDigest(), cscaMasterList.getEmbeddedValidationCertificates(), certificate)) {
				throw new SignatureException("Could not validate masterlist");
			}
			return getAsTrustedCertStore(name, cscaMasterList);
		} catch (SignatureException se) {
			throw se;
		} catch (GeneralSecurityException gse) {
			throw new SignatureException("Could not interpret or validate masterlist", gse);
		}
	}

	/**
	 * Builds a store from a masterlist without checking its signature; a security failure while
	 * parsing gives null, while an IOException propagates.
	 */
	public static TrustedCertStore getTrustedCertStoreFromMasterList(String name, InputStream inputStream) throws IOException {
		try {
			CSCAMasterList cscaMasterList = new CSCAMasterList(inputStream);
			return getAsTrustedCertStore(name, cscaMasterList);
		} catch (GeneralSecurityException gse) {
			LOGGER.warning("Failed to parse masterlist as a trusted cert-store");
			return null;
		}
	}

	public static TrustedCertStore getTrustedCertStoreFromKeyStore(String name, InputStream inputStream) throws IOException {
		try {
			// The keystore is loaded as BKS through Bouncy Castle with an empty password; any
			// security failure gives null instead of an exception.
			KeyStore store = KeyStore.getInstance("BKS", Util.getBouncyCastleProvider());
			store.load(inputStream, "".toCharArray());
			return getAsTrustedCertStore(name, store);
		} catch (GeneralSecurityException gse) {
			LOGGER.warning("Failed to parse keystore as a trusted cert-store");
			return null;
		}
	}
	
	/**
	 * Wraps exactly one parsed certificate in a collection-backed store; the anchors are left to
	 * the two-argument DefaultTrustedCertStore constructor.
	 */
	public static TrustedCertStore getTrustedCertStoreFromCertificate(String name, InputStream inputStream) throws IOException {
		try {
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider());
			Certificate certificate = certificateFactory.generateCertificate(inputStream);
			Collection<? extends Certificate> certificates = Collections.singleton(certificate);
			return new DefaultTrustedCertStore(name, CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates)));
		} catch (GeneralSecurityException gse) {
			LOGGER.log(Level.WARNING, "Failed to parse certificate as a trusted cert-store", gse);
			return null;
		}		
	}

	@Deprecated
	public static TrustedCertStore getAsTrustedCertStore(KeyStore store) throws GeneralSecurityException {
		// Uses the fixed store name "csca".
		return getAsTrustedCertStore("csca", store);
	}

	@Deprecated
	public static TrustedCertStore getAsTrustedCertStore(CSCAMasterList cscaMasterList) throws GeneralSecurityException {
		// Uses the fixed store name "csca".
		return getAsTrustedCertStore("csca", cscaMasterList);
	}

	/**
	 * Puts every certificate entry into the store, but chooses anchors by alias: an alias
	 * containing "_root_" is always an anchor, one containing "_link_" never is, and any other
	 * becomes an anchor only if it is self-signed. Key entries are skipped.
	 */
	public static TrustedCertStore getAsTrustedCertStore(String name, KeyStore store) throws GeneralSecurityException {
		if (store == null) {
			throw new IllegalArgumentException("Cannot get certificates from null key-store");
		}
		List<Certificate> certificates = new ArrayList<Certificate>(store.size());
		List<Certificate> trustAnchorCerts = new ArrayList<Certificate>(store.size());
		for (String alias: Collections.list(store.aliases())) {
			if (!store.isCertificateEntry(alias)) { continue; }
			Certificate cert = store.getCertificate(alias);
			certificates.add(cert);
			// The branches are checked in order, so an alias such as "x_link_root_1" counts as a
			// root, and a self-signed certificate under a "_link_" alias is still not anchored.
			if (alias.contains("_root_")) {
				/* Root certificates are always trust anchors. */
				trustAnchorCerts.add(cert);
			} else if (alias.contains("_link_")) {
				/* NOP */
			} else if (SELF_SIGNED_SELECTOR.match(cert)) {
				// FIXME: do we want to do something here, or not?
				trustAnchorCerts.add(cert);
			}
		}
				
		return new DefaultTrustedCertStore(name, CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates)), toTrustAnchors(trustAnchorCerts));
	}

	/**
	 * Puts all masterlist certificates into the store and makes only the self-signed ones trust
	 * anchors.
	 */
	public static TrustedCertStore getAsTrustedCertStore(String name, CSCAMasterList cscaMasterList) throws GeneralSecurityException {
		if (cscaMasterList == null) {
			throw new IllegalArgumentException("Cannot get certificates from null masterlist");
		}
		List<Certificate> certificates = cscaMasterList.getCertificates();
		List<Certificate> selfSignedCertificates = new ArrayList<Certificate>(filterCertificates(certificates, SELF_SIGNED_SELECTOR));
		return new DefaultTrustedCertStore(name, CertStore.getInstance("Collection", new CollectionCertStoreParameters(certificates)), toTrustAnchors(selfSignedCertificates));
	}

	public static boolean isKeyUsageKeyCertSignAllowed(X509Certificate cert) {
		boolean[] keyUsage = cert.getKeyUsage();
		// getKeyUsage returns null when the extension is absent; the length check also guards
		// against a bit string too short to hold index 5.
		if (keyUsage == null || keyUsage.length <= 5) { return false; }
		return  keyUsage[5]; // keyCertSign
	}
	
	/**
	 * Returns null both when the extension is absent and when it cannot be parsed, so callers
	 * cannot tell these cases apart; otherwise each entry is formatted by getAlternativeNames.
	 */
	public static List<String> getIssuerAlternativeNames(X509Certificate certificate) {
		try {
			Collection<List<?>> altNames = certificate.getIssuerAlternativeNames();
			if (altNames == null) {
				return null;
			}
			return getAlternativeNames(altNames);
		} catch (CertificateParsingException cpe) {
			LOGGER.log(Level.WARNING, "Error parsing certificate", cpe);
			return null;
		}
	}

	/**
	 * Same contract as getIssuerAlternativeNames, applied to the subject alternative names.
	 */
	public static List<String> getSubjectAlternativeNames(X509Certificate certificate) {
		try {
			Collection<List<?>> altNames = certificate.getSubjectAlternativeNames();
			if (altNames == null) {
				return null;
			}
			return getAlternativeNames(altNames);
		} catch (CertificateParsingException cpe) {
			LOGGER.log(Level.WARNING, "Error parsing certificate", cpe);
			return null;
		}
	}
	
	/**
	 * Scans the raw extension bytes instead of parsing the structure: the first 0x30 byte followed
	 * by 0 gives false, and one followed by 3 or 6 gives true. For the bytes 04 05 30 03 01 01 FF,
	 * the pair 30 03 at positions 2 and 3 returns true.
	 */
	public static boolean isBasicConstraintsIsCAExtension(X509Certificate x509Certificate) {
		try {
			byte[] ext = x509Certificate.getExtensionValue(BASIC_CONSTRAINTS_EXTENSION_OID);
			if (ext == null) { return false; }			
			for (int i = 0; i < ext.length; i++) {
				if (i > 0 && ext[i - 1] == 0x30 && ext[i] == 0) { return false; }
				if (i > 0 && ext[i - 1] == 0x30 && ext[i] == 3) { return true; }
				if (i > 0 && ext[i - 1] == 0x30 && ext[i] == 6) { return true; }
			}
			// Reached when no 0x30 byte is followed by 0, 3 or 6, including an empty extension
			// value.
			return false;
    	} catch (Exception e) {
    		LOGGER.log(Level.FINE, "Exception trying to get extension value for CA", e);
    		return false;
    	}
	}
	
	/**
	 * Get the Relative Distinguished Name (RDN) from a specified distinguished name 
	 * represented as an {@link X500Principal} instance.
	 * 
	 * @param name the distinguished name
	 * @param oid the object identifier
	 * 
	 * @return the RDN value(s)
	 */
	public static String getRDN(X500Principal name, String oid) {
		// Returns null if the OID does not occur in the name and joins several values with ", ",
		// so two OU values A and B give "A, B". An OID present only with null values yields an
		// empty string.
		Map<String, Collection<String>> attributes = getRDNs(name);
		Collection<String> attrs = attributes.get(oid);
		if (attrs == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		boolean isFirst = true;
		for (String attr: attrs) {
			if (isFirst) {
				isFirst = false;
			} else {
				sb.append(", ");
			}
			sb.append(attr);
		}
		return sb.toString();
	}
	
	/**
	 * Returns a map of OIDs to values.
	 * Multi-valued attributes map to several values.
	 * 
	 * @param name a distinghuised name
	 * 
	 * @return a map of OIDs to values
	 */
	public static Map<String, Collection<String>> getRDNs(String name) {
		// Parses the string form with Bouncy Castle's X500Name rather than going through an
		// X500Principal.
		return toRdnMap(new X500Name(name));
	}
	
	/**
	 * Returns a map of OIDs to values.
	 * Multi-valued attributes map to several values.
	 * 
	 * @param name a distinghuised name
	 * 
	 * @return a map of OIDs to values
	 */
	public static Map<String, Collection<String>> getRDNs(X500Principal name) {
		// Converts by way of the DER encoding, so the attributes come from the encoded name, not
		// from a string rendering of it.
		return toRdnMap(X500Name.getInstance(name.getEncoded()));
	}
	
	/**
	 * Digests the full DER encoding with the named algorithm; both checked exceptions are rethrown
	 * as IllegalArgumentException, so callers see no checked exception.
	 */
	public static byte[] getThumbPrint(Certificate cert, String algorithm) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance(algorithm);
			sha1.update(cert.getEncoded());
			return sha1.digest();
		} catch (CertificateEncodingException cee) {
			throw new IllegalArgumentException("Certificate encoding not supported", cee);
		} catch (NoSuchAlgorithmException nsae) {
			throw new IllegalArgumentException("Digest algorithm not supported", nsae);
		}
	}

	/**
	 * Certificates that are not X.509 are dropped silently; each anchor is created with no name
	 * constraints.
	 */
	private static Set<TrustAnchor> toTrustAnchors(Collection<? extends Certificate> certificates) {
		Set<TrustAnchor> retval = new HashSet<TrustAnchor>(certificates.size());
		for (Certificate certificate: certificates) {
			if (certificate instanceof X509Certificate) {
				TrustAnchor trustAnchor = new TrustAnchor((X509Certificate)certificate, null);
				retval.add(trustAnchor);
			}
		}
		return retval;
	}

	private static List<String> getAlternativeNames(Collection<List<?>> altNames) {
		List<String> result = new ArrayList<String>();
		for (List<?> altName: altNames) {
			// In each entry of the JDK's alternative-name collection, element 0 is the Integer
			// type code and element 1 the value, either a String or DER bytes.
			Integer typeCode = (Integer)altName.get(0);
			GeneralNameType type = typeCode == null ? null : GeneralNameType.fromCode(typeCode.intValue());
			// An unknown type code skips the entry before the try block, so unlike a decode
			// failure it adds nothing to the result.
			if (type == null) {
				LOGGER.warning("Unsupported type " + typeCode);
				continue;
			}
			StringBuilder nameBuilder = new StringBuilder();
			// The enum constant's name is the prefix, so type code 6 with a String value gives
			// "URI: " followed by that string.
			nameBuilder.append(type);
			nameBuilder.append(": ");
			try {
				Object value = altName.get(1);
				if (value == null) {
					nameBuilder.append("null");
				} else if (value instanceof String) {
					nameBuilder.append((String)value);
				} else if (value instanceof byte[]) {
					// Byte values are read as one ASN.1 sequence; tagged wrappers are peeled off,
					// and the parts are appended one after another with no separator.
					ASN1InputStream asn1IS = new ASN1InputStream((byte[])value);
					try {
						ASN1Sequence asn1Sequence = (ASN1Sequence)asn1IS.readObject();
						for (Object obj: Arrays.asList(asn1Sequence.toArray())) {
							ASN1Encodable asn1Obj = (ASN1Encodable)obj;
							while(asn1Obj instanceof ASN1TaggedObject) { asn1Obj = ((ASN1TaggedObject)asn1Obj).getObject(); }
							if(asn1Obj instanceof DERUTF8String) {
								nameBuilder.append(((DERUTF8String)asn1Obj).getString());
							} else {
								nameBuilder.append(asn1Obj.toString());
							}
						}
					} catch (Exception ex) {
						LOGGER.log(Level.WARNING, "Error parsing alt names", ex);
						// A malformed sequence leaves a "?" after whatever parts were already
						// appended, so the entry still appears in the result.
						nameBuilder.append("?");
					} finally {
						try { asn1IS.close(); } catch (IOException ioe) { LOGGER.log(Level.FINE, "Error closing stream", ioe); }
					}
				} else {
					nameBuilder.append(value.toString());
				}
			} catch (Exception ex) {
				LOGGER.log(Level.WARNING, "Error decoding subjectAltName", ex);
			} finally {
				// Adding in finally means an entry is recorded even when decoding throws, holding
				// only the prefix and any text already built.
				result.add(nameBuilder.toString());
			}
		}
		return result;
	}

	/**
	 * Returns a map of OIDs to values.
	 * 
	 * @param name X.500
	 * 
	 * @return a map of OIDs to values
	 */
	private static Map<String, Collection<String>> toRdnMap(X500Name name) {
		// Keys are dotted OID strings, and values keep the order in which they appear in the name;
		// a multi-valued RDN adds each of its type and value pairs.
		Map<String, Collection<String>> attrMap = new HashMap<String, Collection<String>>();
		for (RDN rdn: name.getRDNs()) {
			AttributeTypeAndValue[] typeAndValues = rdn.getTypesAndValues();
			for (AttributeTypeAndValue typeAndValue: typeAndValues) {
				String typeAsString = typeAndValue.getType().getId();
				Collection<String> values = attrMap.get(typeAsString);
				if (values == null) {
					values = new ArrayList<String>();
					// The key is created before the value null check, so an attribute with a null
					// value still appears as a key with an empty collection.
					attrMap.put(typeAsString, values);
				}			
				ASN1Encodable value = typeAndValue.getValue();
				if (value != null) { values.add(value.toString()); }
			}
		}	
		return attrMap;
	}
	
	/**
	 * Creates an "Unknown" {@code Country} instance for an unrecognized country code.
	 * 
	 * @param countryCode the unrecognized country code, used as alpha2 code
	 * 
	 * @return a special "Unknown" country 
	 */
	private static Country unknownCountry(String countryCode) {
		// Builds the three-letter code by prefixing "X", so the unrecognised code "ZZ" gives
		// alpha-3 "XZZ" and name "Unknown country (ZZ)"; the numeric code is always -1.
		return createUnknownCountry(-1, countryCode, "X" + countryCode, "Unknown country (" + countryCode + ")", "Unknown nationality (" + countryCode + ")");
	}
	
	/**
	 * Creates an "Unknown" {@code Country} instance for given parameter values.
	 * 
	 * @param code unique number
	 * @param alpha2CountryCode two-letter country code
	 * @param alpha3CountryCode three-letter country code
	 * @param name country name
	 * @param nationality country nationality
	 * 
	 * @return a special "Unknown" country 
	 */
	private static Country createUnknownCountry(final int code, final String alpha2CountryCode, final String alpha3CountryCode, final String name, final String nationality) {
		// Returns an anonymous Country whose values are fixed when it is created.
		return new Country() {
			public int valueOf() { return code; }
			public String getName() { return name; }
			public String getNationality() { return nationality; }
			public String toAlpha2Code() { return alpha2CountryCode; }
			public String toAlpha3Code() { return alpha3CountryCode; }
		};
	}
	
	/**
	 * Maps the JDK's integer general-name type codes 0 to 8 onto names used as prefixes in
	 * getAlternativeNames.
	 */
	private enum GeneralNameType {
		OTHER_NAME(0),
		RFC822_NAME(1),
		DNS_DAME(2),
		X400_ADDRESS(3),
		DIRECTORY_NAME(4),
		EDI_PARTY_NAME(5),
		URI(6),
		IP_ADDRESS(7),
		REGISTERED_ID(8);
		
		/**
		 * Linear search over the constants; a code with no matching constant returns null, which
		 * makes getAlternativeNames skip that entry.
		 */
		public static GeneralNameType fromCode(int code) {
			for (GeneralNameType type: values()) {
				if (code == type.getCode()) { return type; }
			}
			return null;
		}
		
		private int code;
		
		private GeneralNameType(int code) {
			this.code = code;
		}
		
		public int getCode() {
			return code;
		}
	}
}
