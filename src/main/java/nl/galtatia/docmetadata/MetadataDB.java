package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.InterpreterUtil;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DLSequence;

/**
 * Container of several {@code DocumentInfo}rmation pieces and API to look-up metadata of documents.
 *
 *
 */
public class MetadataDB {

	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");

	private final List<DocumentInfo> documentInfos;

	/**
	 * Creates an instance with the specified {@code documentInfos}.
	 *
	 * @param documentInfos the document infos in this collection.
	 */
	public MetadataDB(List<DocumentInfo> documentInfos) {
		// Wraps the list without copying; a null list throws here.
		this.documentInfos = Collections.unmodifiableList(documentInfos);
	}

	/**
	 * Creates an instance from the given DER-encoded data (without tag/length/value).
	 *
	 * @param data DER-encoded data.
	 *
	 * @throws IOException if something goes wrong reading the data.
	 */
	public MetadataDB(InputStream data) throws IOException {
		ASN1InputStream input;
		if (data instanceof ASN1InputStream) {
			input = (ASN1InputStream) data;
		} else {
			input = new ASN1InputStream(data);
		}
		try {
			// The root must be a SEQUENCE of DocumentInfo sequences, or a ClassCastException
			// follows.
			ASN1Sequence collection = (ASN1Sequence) input.readObject();
			this.documentInfos = new ArrayList<DocumentInfo>(collection.size());
			for (ASN1Encodable element: collection) {
				documentInfos.add(new DocumentInfo((ASN1Object) element));
			}
		} finally {
			try {
				// The stream is closed even when it was passed in, including a caller's
				// ASN1InputStream.
				input.close();
			} catch (IOException e) {
				logger.log(Level.FINE, "Error closing stream", e);
			}
		}
	}

    /**
     * Finds and returns the best matching document version for the
     * document with the code {@code documentCode} issued by the country with the
     * issuing country code {@code issuingCountryCode}.
     *
     * The document version must be valid for the person as indicated by
     * the given MRZ date of birth and date of expiry.
     * If no such {@code DocumentVersion} is available,
     * <tt>null</tt> is returned.
     *
     * @param documentCode The document code to look for.
     * @param issuingCountryCode The issuing country code to look for.
     * @param dateOfBirth The date of birth in ASCII MRZ format (yyMMdd) with
     *        validation characters stripped off.
     * @param dateOfExpiry The date of expiry in ASCII MRZ format (yyMMdd) with
     *        validation characters stripped off.
     *
     * @return the document version or {@code null} if none available
     */
	public DocumentVersion getDocumentVersion(String documentCode, String issuingCountryCode, String dateOfBirth, String dateOfExpiry) {
		// An EDL value of -1 selects lookup by the MRZ dates instead.
		return findDocumentVersion(documentCode, issuingCountryCode, dateOfBirth, dateOfExpiry, -1);
	}

	/**
	 * Finds and returns the best matching document version for the
	 * document with the code {@code documentCode} issued by the country with the
	 * issuing country code {@code issuingCountryCode}.
	 *
	 * The document version must have the given EDL version.
	 *
	 * @param documentCode
	 *            The document code to look for.
	 * @param issuingCountryCode
	 *            The issuing country code to look for.
	 * @param eDLVersion
	 *            The EDL version to look for.
	 *
	 * @return An object containing a best matching document version, if any; {@code null} otherwise.
	 */
	public DocumentVersion getDocumentVersion(String documentCode, String issuingCountryCode, int eDLVersion) {
		return findDocumentVersion(documentCode, issuingCountryCode, null, null, eDLVersion);
	}

	/**
	 * @return all document information in the database.
	 */
	public List<DocumentInfo> getDocumentInfos() {
		// Wrapping an already unmodifiable list again adds no copy.
		return Collections.unmodifiableList(documentInfos);
	}

	/**
	 * Returns all document infos for the given document code and issuing country.
	 *
	 * @param documentCode the document's code.
	 * @param issuingCountryCode the code of the issuing country.
	 *
	 * @return the document infos for the given document code and issuing country, in the database; or none at all.
	 */
	public List<DocumentInfo> getDocumentInfos(String documentCode, String issuingCountryCode) {
		List<DocumentInfo> matches = new ArrayList<DocumentInfo>(documentInfos.size());
		for (DocumentInfo documentInfo: documentInfos) {
			if (matchesCode(documentCode, documentInfo.getDocumentCode())
					&& matchesCode(issuingCountryCode, documentInfo.getIssuingCountryCode())) {
				matches.add(documentInfo);
			}
		}
		return matches;
	}

	/**
	 * Returns this database DER-encoded according to the ASN.1 specification.
	 *
	 * @return DER-encoded data.
	 */
	public byte[] getEncoded() {
		try {
			return encodeAsn1().getEncoded("DER");
		} catch (IOException e) {
			throw new IllegalStateException("Cannot happen", e);
		}
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DocumentInfoDatabase [" + documentInfos.size() + "]";
	}

	ASN1Primitive encodeAsn1() {
		ASN1EncodableVector result = new ASN1EncodableVector(documentInfos.size());
		for (DocumentInfo documentInfo: documentInfos) {
			result.add(documentInfo.encodeSequence());
		}
		return new DLSequence(result);
	}

	private DocumentVersion findDocumentVersion(String documentCode, String issuingCountryCode, String dateOfBirth,
			String dateOfExpiry, int eDLVersion) {
		DocumentVersion result = null;
		// Any negative EDL version routes to the MRZ date search.
		if (eDLVersion < 0) {
			result = findNewestByMrz(dateOfBirth, dateOfExpiry, getDocumentInfos(documentCode, issuingCountryCode));
		} else {
			result = findNewestByEdlVersion(eDLVersion, getDocumentInfos(documentCode, issuingCountryCode));
		}

		return result;
	}

	private static DocumentVersion findNewestByEdlVersion(final int eDLVersion, final List<DocumentInfo> docInfos) {
		DocumentVersion result = null;

		// The first document info with a match wins, in database order, not the newest overall.
		for (DocumentInfo documentInfo : docInfos) {
			DocumentVersion matchingVersion = documentInfo.getNewestMatchingVersionForEDLVersion(eDLVersion);

			if (matchingVersion != null) {
				result = matchingVersion;
				break;
			}
		}

		return result;
	}

	private static DocumentVersion findNewestByMrz(String dateOfBirth, String dateOfExpiry, List<DocumentInfo> docInfos) {
		DocumentVersion result = null;

		if (dateOfBirth != null && dateOfExpiry != null) {
			try {
				SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd");
				Date now = new Date();
				// Expands the six digit MRZ dates to yyyyMMdd relative to today, then parses them;
				// the expiry is read with the birth date already expanded.
				dateOfBirth = InterpreterUtil.interpretMRZDateOfBirth(dateOfBirth, now, "yyyyMMdd");
				dateOfExpiry = InterpreterUtil.interpretMRZDateOfExpiry(dateOfExpiry, now, dateOfBirth, "yyyyMMdd");

				Date dateOfBirthDate = parser.parse(dateOfBirth);
				Date dateOfExpiryDate = parser.parse(dateOfExpiry);

				for (DocumentInfo documentInfo : docInfos) {
					DocumentVersion matchingVersion = documentInfo.getNewestMatchingVersionFor(dateOfBirthDate, dateOfExpiryDate);

					if (matchingVersion != null) {
						result = matchingVersion;
						break;
					}
				}
			} catch (ParseException e) {
				// An unparsable date ends the search with null rather than an exception.
				logger.log(Level.WARNING, "Error parsing date", e);
			}
		}

		return result;
	}

	private static boolean matchesCode(String expected, String actual) {
		// Reference equality also covers both null, which then matches.
		if (expected == actual) {
			return true;
		}

		if (expected == null || actual == null) {
			return false;
		}

		// Filler '<' counts as a space and padding is trimmed, so "D<<" matches "d"
		// case-insensitively.
		expected = expected.replace("<", " ").trim();
		actual = actual.replace("<", " ").trim();

		return expected.equalsIgnoreCase(actual);
	}

}
