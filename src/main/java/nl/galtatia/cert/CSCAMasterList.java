package nl.galtatia.cert;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.jmrtd.Util;

/**
 * A CSCA master list (ICAO Doc 9303 part 12): a CMS SignedData whose content is
 * {@code CscaMasterList ::= SEQUENCE { version INTEGER, certList SET OF Certificate }}, signed by a
 * master list signer whose certificate is embedded.
 */
public class CSCAMasterList {

	private final List<Certificate> certificates;
	private final byte[] eContent;
	private final byte[] signedAttributes;
	private final byte[] encryptedDigest;
	private final List<Certificate> embeddedValidationCertificates;

	/**
	 * @throws CertificateParsingException if the stream holds no master list
	 */
	public CSCAMasterList(InputStream inputStream) throws IOException, GeneralSecurityException {
		try {
			ASN1InputStream asn1In = new ASN1InputStream(inputStream);
			ContentInfo contentInfo = ContentInfo.getInstance(asn1In.readObject());
			if (contentInfo == null) {
				throw new CertificateParsingException("No master list found");
			}
			SignedData signedData = SignedData.getInstance(contentInfo.getContent());
			ASN1Encodable content = signedData.getEncapContentInfo().getContent();
			if (content == null) {
				throw new CertificateParsingException("Master list has no content");
			}
			eContent = ASN1OctetString.getInstance(content).getOctets();

			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509", Util.getBouncyCastleProvider());
			ASN1Sequence masterList = ASN1Sequence.getInstance(new ASN1InputStream(eContent).readObject());
			ASN1Integer.getInstance(masterList.getObjectAt(0));
			certificates = toCertificates(certificateFactory, ASN1Set.getInstance(masterList.getObjectAt(1)));
			embeddedValidationCertificates = toCertificates(certificateFactory, signedData.getCertificates());

			ASN1Set signerInfos = signedData.getSignerInfos();
			SignerInfo signerInfo = signerInfos == null || signerInfos.size() == 0 ? null : SignerInfo.getInstance(signerInfos.getObjectAt(0));
			encryptedDigest = signerInfo == null ? null : signerInfo.getEncryptedDigest().getOctets();
			signedAttributes = signerInfo == null || signerInfo.getAuthenticatedAttributes() == null ? null
					: signerInfo.getAuthenticatedAttributes().getEncoded(ASN1Encoding.DER);
		} catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException e) {
			throw new CertificateParsingException("Not a master list", e);
		}
	}

	private static List<Certificate> toCertificates(CertificateFactory certificateFactory, ASN1Set set)
			throws IOException, GeneralSecurityException {
		if (set == null) {
			return Collections.emptyList();
		}
		List<Certificate> result = new ArrayList<Certificate>(set.size());
		for (int i = 0; i < set.size(); i++) {
			byte[] encoded = set.getObjectAt(i).toASN1Primitive().getEncoded();
			result.add(certificateFactory.generateCertificate(new ByteArrayInputStream(encoded)));
		}
		return result;
	}

	/**
	 * @return the CSCA certificates that the list holds
	 */
	public List<Certificate> getCertificates() {
		return certificates;
	}

	/**
	 * @return the encoded CscaMasterList that was signed
	 */
	public byte[] getEContent() {
		return eContent;
	}

	/**
	 * @return the DER encoded signed attributes of the first signer, or {@code null} if it signed
	 *         the eContent directly
	 */
	public byte[] getSignedAttributes() {
		return signedAttributes;
	}

	/**
	 * @return the signature of the first signer, or {@code null} if there is none
	 */
	public byte[] getEncryptedDigest() {
		return encryptedDigest;
	}

	/**
	 * @return the certificates of the SignedData, the master list signer's among them
	 */
	public List<Certificate> getEmbeddedValidationCertificates() {
		return embeddedValidationCertificates;
	}
}
