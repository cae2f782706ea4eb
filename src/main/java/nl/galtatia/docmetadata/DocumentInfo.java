package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;

/**
 * Container for information about a certain type of document, through its {@code documentCode} and
 * {@code issuingCountryCode}, and its different versions.
 *
 *
 */
public class DocumentInfo {

	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");

	private final String issuingCountryCode;
	private final String documentCode;
	private final Set<DocumentVersion> versions;

	// Orders versions by first issued date, newest first
	private static final Comparator<DocumentVersion> newestFirst = new Comparator<DocumentVersion>() {

		@Override
		public int compare(DocumentVersion o1, DocumentVersion o2) {
			// A new parser per call, since SimpleDateFormat is not thread-safe and this comparator
			// is shared statically.
			SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd");
			long versionDateDiff;
			try {
				// Difference in whole days, positive when o2 is newer, so sorting puts the newest
				// first; e.g. 20200102 versus 20200101 gives 1.
				versionDateDiff = (parser.parse(o2.getFirstIssuedDate()).getTime()
						- parser.parse(o1.getFirstIssuedDate()).getTime()) / (24 * 3600 * 1000);
				return (int) versionDateDiff;
			} catch (ParseException e) {
				// An unparsable or null date makes the pair compare as equal, so such versions
				// keep no defined place in the order.
				logger.log(Level.WARNING, "Error parsing date", e);
				return 0;
			}
		}
	};

	/**
	 * Creates a new instance for the given {@code issuingCountryCode} and {@code documentCode} with the given set of
	 * {@code versions}.
	 *
	 * @param issuingCountryCode issuing country code,
	 * @param documentCode document code,
	 * @param versions all versions of this document.
	 */
	public DocumentInfo(String issuingCountryCode, String documentCode, Set<DocumentVersion> versions) {
		this.issuingCountryCode = issuingCountryCode;
		this.documentCode = documentCode;
		// Wraps the caller's set without copying, so later changes to that set show through; null
		// becomes an empty set.
		this.versions = (versions == null? Collections.<DocumentVersion> emptySet(): Collections.unmodifiableSet(versions));
	}

	/**
	 * Creates a new instance from the given DER-encoded data (without tag/length/value).
	 *
	 * @param data DER-encoded data.
	 *
	 * @throws IOException if something goes wrong reading the data.
	 */
	public DocumentInfo(InputStream data) throws IOException {
		// Reuses an existing ASN1InputStream instead of wrapping it a second time; the stream is
		// not closed here.
		this((data instanceof ASN1InputStream ? (ASN1InputStream) data : new ASN1InputStream(data)).readObject());
	}

	/**
	 * Expects a SEQUENCE of country code string, document code string and SET of versions, in that
	 * order; other shapes fail with a cast or iteration exception.
	 */
	DocumentInfo(ASN1Object obj) {
		Iterator<ASN1Encodable> iterator = ((ASN1Sequence) obj).iterator();
		this.issuingCountryCode = ((ASN1String) iterator.next().toASN1Primitive()).getString();
		this.documentCode = ((ASN1String) iterator.next().toASN1Primitive()).getString();
		ASN1Set set = (ASN1Set) iterator.next();
		// Versions equal by equals are collapsed, so duplicates in the encoding are kept once.
		this.versions = new HashSet<DocumentVersion>(set.size());
		for (ASN1Encodable element: set) {
			versions.add(new DocumentVersion((ASN1Object) element));
		}
	}

	/**
	 * Returns the issuing country code of this document info
	 *
	 * @return the issuing country code of this document info
	 */
	public String getIssuingCountryCode() {
		return issuingCountryCode;
	}

	/**
	 * Returns the document code of this document info
	 *
	 * @return the document code of this document info
	 */
	public String getDocumentCode() {
		return documentCode;
	}

	/**
	 * Returns all versions contained in this document info.
	 *
	 * @return the versions contained in this document info.
	 */
	public Set<DocumentVersion> getVersions() {
		return versions;
	}

	/**
	 * Returns the version that (1) has the given EDL version, and (2) is the newest (first issued) of the matches;
	 * or {@code null} if none matches.
	 *
	 * @param edlVersion the EDL version.
	 *
	 * @return a matching version, if any; {@code null} otherwise.
	 */
	public DocumentVersion getNewestMatchingVersionForEDLVersion(int edlVersion) {
		// Versions whose EDL number is unknown hold -1 and only match a request for -1.
		List<DocumentVersion> matching = new ArrayList<DocumentVersion>(versions.size());

		for (DocumentVersion version : versions) {
			if (version.getEDLVersionNumber() == edlVersion) {
				matching.add(version);
			}
		}

		if (matching.isEmpty()) {
			return null;
		}

		// Ties on first issued date leave the pick to set iteration order.
		Collections.sort(matching, newestFirst);
		return matching.get(0);
	}

	/**
	 * Returns the version that (1) is valid for the person as indicated by the given {@code dateOfBirth} and
	 * {@code dateOfExpiry}, and (2) is the newest (first issued) of the matches; or {@code null} if none matches.
	 *
	 * @param dateOfBirth date of birth.
	 * @param dateOfExpiry date of expiry.
	 *
	 * @return a matching version, if any; {@code null} otherwise.
	 */
	public DocumentVersion getNewestMatchingVersionFor(Date dateOfBirth, Date dateOfExpiry) {
		List<DocumentVersion> matching = new ArrayList<DocumentVersion>(versions.size());

		for (DocumentVersion version : versions) {
			if (version.isValidFor(dateOfBirth, dateOfExpiry)) {
				matching.add(version);
			}
		}

		if (matching.isEmpty()) {
			return null;
		}

		Collections.sort(matching, newestFirst);
		return matching.get(0);
	}

	/**
	 * Returns this document information DER-encoded according to the ASN.1 specification.
	 *
	 * @return DER-encoded data.
	 */
	public byte[] getEncoded() {
		try {
			return encodeSequence().getEncoded("DER");
		} catch (IOException e) {
			// Encoding into memory raises no real I/O error, so this is turned into an unchecked
			// exception.
			throw new IllegalStateException("Cannot happen", e);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((documentCode == null) ? 0 : documentCode.hashCode());
		result = prime * result + ((issuingCountryCode == null) ? 0 : issuingCountryCode.hashCode());
		result = prime * result + ((versions == null) ? 0 : versions.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		DocumentInfo other = (DocumentInfo) obj;
		if (documentCode == null) {
			if (other.documentCode != null) {
				return false;
			}
		} else if (!documentCode.equals(other.documentCode)) {
			return false;
		}
		if (issuingCountryCode == null) {
			if (other.issuingCountryCode != null) {
				return false;
			}
		} else if (!issuingCountryCode.equals(other.issuingCountryCode)) {
			return false;
		}
		if (versions == null) {
			if (other.versions != null) {
				return false;
			}
		} else if (!versions.equals(other.versions)) {
			return false;
		}
		return true;
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DocumentInfo [" + "issuingCountryCode: " + issuingCountryCode + ", documentCode: " + documentCode
				+ ", " + "versions: " + versions + "]";
	}

	ASN1Primitive encodeSequence() {
		ASN1EncodableVector vector = new ASN1EncodableVector();
		vector.add(new DERUTF8String(issuingCountryCode).toASN1Primitive());
		vector.add(new DERUTF8String(documentCode).toASN1Primitive());

		ASN1EncodableVector set = new ASN1EncodableVector();
		for (DocumentVersion version: versions) {
			set.add(version.encodeAsn1());
		}
		// A DL set keeps element order as added rather than DER sorting it, so the output follows
		// the set's iteration order.
		vector.add(new DLSet(set));

		return new DLSequence(vector);
	}

}
