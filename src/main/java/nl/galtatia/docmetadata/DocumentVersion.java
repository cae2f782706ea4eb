package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * Information about a specific version of a document.
 *
 */
public class DocumentVersion {

	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");

	private int edlVersionNumber;
	private String firstIssuedDate;
	private String invalidDate;
	private SupportType chipSupport;
	private ReadLocationInfo readLocation;
	private AccessControlLimitationType accessControlLimitation;
	private Boolean extendedLengthAPDUFallbackSupported;
	private Set<ValidityRange> validity;

	/**
	 * Constructor for specifying all the attributes for this document version.
	 *
	 * @param firstIssuedDate a {@code String} that has the format {@code yyyyMMdd} that represents the date the version was first
	 *        issued.
	 * @param invalidDate a {@code String} that has the format {@code yyyyMMdd} that represents the date the version is (going to be)
	 *        invalidated.
	 * @param chipSupport <code>{@link SupportType}</code> enum value describing the chip support.
	 * @param readLocation <code>{@link ReadLocationInfo}</code> enum value describing the location where this document is to be read.
	 * @param accessControlLimitation <code>{@link AccessControlLimitationType}</code> enum value.
	 * @param extendedLengthAPDUFallbackSupported whether extended length APDU fallback is supported, or {@code null} if unknown.
	 * @param validity contains the main validity ranges that this document version supports.
	 */
	public DocumentVersion(String firstIssuedDate, String invalidDate, SupportType chipSupport,
			ReadLocationInfo readLocation, AccessControlLimitationType accessControlLimitation,
			Boolean extendedLengthAPDUFallbackSupported, Set<ValidityRange> validity) {
		// An EDL number of -1 means unknown and is left out of the encoding.
		this(-1, firstIssuedDate, invalidDate, chipSupport, readLocation, accessControlLimitation,
				extendedLengthAPDUFallbackSupported, validity);
	}

	/**
	 * Constructor for specifying all the attributes for this document version.
	 *
	 * @param EDLVersionNumber the version of the EDL, or {@code -1} if not known.
	 * @param firstIssuedDate a {@code String} that has the format {@code yyyyMMdd} that represents the date the version was first
	 *        issued.
	 * @param invalidDate a {@code String} that has the format {@code yyyyMMdd} that represents the date the version is (going to be)
	 *        invalidated.
	 * @param chipSupport <code>{@link SupportType}</code> enum value describing the chip support.
	 * @param readLocation <code>{@link ReadLocationInfo}</code> enum value describing the location where this document is to be read.
	 * @param accessControlLimitation <code>{@link AccessControlLimitationType}</code> enum value.
	 * @param extendedLengthAPDUFallbackSupported whether extended length APDU fallback is supported, or {@code null} if unknown.
	 * @param validity contains the main validity ranges that this document version supports.
	 */
	public DocumentVersion(int EDLVersionNumber, String firstIssuedDate, String invalidDate, SupportType chipSupport,
			ReadLocationInfo readLocation, AccessControlLimitationType accessControlLimitation,
			Boolean extendedLengthAPDUFallbackSupported, Set<ValidityRange> validity) {
		this.edlVersionNumber = EDLVersionNumber;
		this.firstIssuedDate = firstIssuedDate;
		this.invalidDate = invalidDate;
		this.chipSupport = chipSupport;
		this.readLocation = readLocation;
		this.accessControlLimitation = accessControlLimitation;
		this.extendedLengthAPDUFallbackSupported = extendedLengthAPDUFallbackSupported;
		// The given set is wrapped without copying; null becomes an empty set so callers never see
		// null.
		this.validity = (validity == null? Collections.<ValidityRange> emptySet(): Collections.unmodifiableSet(validity));
	}

	/**
	 * Creates a new instance from the given DER-encoded data (without tag/length/value).
	 *
	 * @param data DER-encoded data.
	 *
	 * @throws IOException if something goes wrong reading the data.
	 */
	public DocumentVersion(InputStream data) throws IOException {
		this((data instanceof ASN1InputStream ? (ASN1InputStream) data : new ASN1InputStream(data)).readObject());
	}

	/**
	 * Each element is a context tag 1 to 8 holding one field; unknown tag numbers are stored and
	 * ignored, and a repeated tag keeps the last value.
	 */
	DocumentVersion(ASN1Object obj) {
		Iterator<ASN1Encodable> iterator = ((ASN1Sequence) obj).iterator();

		Map<Integer, ASN1Primitive> keyValueMap = new HashMap<Integer, ASN1Primitive>();

		while (iterator.hasNext()) {
			ASN1Encodable asn1Encodable = iterator.next();
			if (asn1Encodable instanceof ASN1TaggedObject) {
				ASN1TaggedObject t = ASN1TaggedObject.getInstance(asn1Encodable);
				int tag = t.getTagNo();
				ASN1Primitive value = t.getObject();
				keyValueMap.put(tag, value);
			} else if (asn1Encodable instanceof ASN1Set) {
				logger.warning("Found untagged set in document version");
				validity = parseValidity((ASN1Set) asn1Encodable);
			} else {
				// Anything but a tagged object or set rejects the whole version.
				throw new IllegalArgumentException("Unexpected object " + asn1Encodable.getClass().getCanonicalName());
			}
		}

		if (keyValueMap.get(1) != null) {
			// Only the first octet is read, giving an EDL number of 0 to 255; an empty octet
			// string throws.
			this.edlVersionNumber = ((ASN1OctetString) keyValueMap.get(1)).getOctets()[0] & 0xFF;
		} else {
			this.edlVersionNumber = -1;
		}
		if (keyValueMap.get(2) != null) {
			this.firstIssuedDate = Asn1Codec.decodeString(keyValueMap.get(2));
		}
		if (keyValueMap.get(3) != null) {
			this.invalidDate = Asn1Codec.decodeString(keyValueMap.get(3));
		}
		if (keyValueMap.get(4) != null) {
			this.chipSupport = SupportType.getInstance(Asn1Codec.decodeInt(keyValueMap.get(4)));
		}
		if (keyValueMap.get(5) != null) {
			this.readLocation = ReadLocationInfo.getInstance(Asn1Codec.decodeInt(keyValueMap.get(5)));
		}
		if (keyValueMap.get(6) != null) {
			this.accessControlLimitation = AccessControlLimitationType.getInstance(Asn1Codec.decodeInt(keyValueMap.get(6)));
		}
		if (keyValueMap.get(7) != null) {
			this.extendedLengthAPDUFallbackSupported = Asn1Codec.decodeBoolean(keyValueMap.get(7));
		}
		if (keyValueMap.get(8) != null) {
			// The validity field is non-null here only if an untagged set was found earlier.
			if (validity != null) {
				logger.warning("Overwriting validity");
			}
			validity = parseValidity((ASN1Object) keyValueMap.get(8));
		}

		// Guarantees a non-null validity so isValidFor and encodeAsn1 can call isEmpty.
		if (this.validity == null) {
			this.validity = Collections.emptySet();
		}
	}

	/**
	 * @return the version of the EDL, or {@code -1} if not known.
	 */
	public int getEDLVersionNumber() {
		return edlVersionNumber;
	}

	/**
	 * @return a {@code String} with the format {@code yyyyMMdd} that represents the date the version was first issued.
	 */
	public String getFirstIssuedDate() {
		return firstIssuedDate;
	}

	/**
	 * @return a {@code String} with the format {@code yyyyMMdd} that represents the date the version is (going to be)
	 *         invalidated.
	 */
	public String getInvalidDate() {
		return invalidDate;
	}

	/**
	 * @return the chip support.
	 */
	public SupportType getChipSupport() {
		return chipSupport;
	}

	/**
	 * @return the document reader location info.
	 */
	public ReadLocationInfo getReadLocation() {
		return readLocation;
	}

	/**
	 * @return the access control limitation type.
	 */
	public AccessControlLimitationType getAccessControlLimitation() {
		return accessControlLimitation;
	}

	/**
	 * @return {@code true}, {@code false} or {@code null} (if not known) whether extended length APDU fallback is supported.
	 */
	public Boolean isExtendedLengthAPDUFallbackSupported() {
		return extendedLengthAPDUFallbackSupported;
	}

	/**
	 * @return the main validity ranges that this document version supports; empty if not available.
	 */
	public Set<ValidityRange> getValidity() {
		return validity;
	}

	/**
	 * Returns whether this document version is valid for the given {@code dateOfBirth} and {@code dateOfExpiry}.
	 *
	 * @param dateOfBirth date of birth.
	 * @param dateOfExpiry date of expiry.
	 *
	 * @return {@code true} if this document version is valid for the given {@code dateOfBirth} and {@code dateOfExpiry};
	 *         {@code false} otherwise.
	 */
	public boolean isValidFor(Date dateOfBirth, Date dateOfExpiry) {
		boolean isValid = false;
		SimpleDateFormat parser = new SimpleDateFormat("yyyyMMdd");

		Set<ValidityRange> rangeSet = getValidity();
		Date firstIssuedDate = null;
		if (this.firstIssuedDate != null) {
			try {
				firstIssuedDate = parser.parse(this.firstIssuedDate);
			} catch (ParseException e) {
				logger.warning("Unable to parse first issued date: " + this.firstIssuedDate);
			}
		}

		// With no ranges the version is valid unless the document expired on or before the version
		// was first issued.
		if (rangeSet.isEmpty()) {
			if (dateOfExpiry != null && firstIssuedDate != null) {
				// Document expired before DocumentVersion was released?
				isValid = dateOfExpiry.after(firstIssuedDate);
			} else {
				isValid = true;
			}
		} else if (dateOfBirth != null && dateOfExpiry != null) {
			Date invalidDate = null;

			Calendar birthday = Calendar.getInstance();
			birthday.setTime(dateOfBirth);

			if (this.invalidDate != null) {
				try {
					invalidDate = parser.parse(this.invalidDate);
				} catch (ParseException e) {
					logger.warning("Unable to parse invalid date: " + this.invalidDate);
				}
			}

			rangeSet: for (ValidityRange range : rangeSet) {
				// A range without a maximum validity uses zero months, taking the expiry date
				// itself as the issue date.
				int maxValidityInMonths = 0;

				ValidityDuration maxValidityDuration = range.getMaxValidity();
				if (maxValidityDuration != null) {
					maxValidityInMonths = maxValidityDuration.getTotalMonths();
				}

				// Issue date estimated as expiry minus the range's maximum validity; e.g. expiry
				// 20300115 with 120 months gives 20200115.
				Calendar issueDateEstimate = Calendar.getInstance();
				issueDateEstimate.setTime(dateOfExpiry);
				issueDateEstimate.add(Calendar.MONTH, -maxValidityInMonths);

				// Age in whole years on that date, one less when the birthday has not yet come
				// that year; born 19900620 gives 29 at 20200115.
				int rangeIssueAge = (issueDateEstimate.get(Calendar.YEAR) - birthday.get(Calendar.YEAR));

				if ( (birthday.get(Calendar.MONTH) > issueDateEstimate.get(Calendar.MONTH))
						|| (birthday.get(Calendar.MONTH) == issueDateEstimate.get(Calendar.MONTH)
								&& birthday.get(Calendar.DAY_OF_MONTH) > issueDateEstimate.get(Calendar.DAY_OF_MONTH))) {
					rangeIssueAge--;
				}

				// The first range containing the age at the estimated issue date decides the result
				if (range.contains(rangeIssueAge)) {
					Date issueDate = issueDateEstimate.getTime();

					if (firstIssuedDate != null && issueDate.before(firstIssuedDate)) {
						// DocumentVersion released after issueDate
						break rangeSet;
					}

					if (invalidDate != null) {
						// The invalid date is exclusive: issuing on it already counts as too late.
						if (issueDate.equals(invalidDate) || issueDate.after(invalidDate)) {
							// DocumentVersion invalidated at or before issueDate
							break rangeSet;
						}
					}

					isValid = true;
					break rangeSet;
				}
			}
		} else {
			isValid = false;
		}

		return isValid;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accessControlLimitation == null) ? 0 : accessControlLimitation.hashCode());
		result = prime * result + ((chipSupport == null) ? 0 : chipSupport.hashCode());
		result = prime * result + edlVersionNumber;
		result = prime * result + ((firstIssuedDate == null) ? 0 : firstIssuedDate.hashCode());
		result = prime * result + ((invalidDate == null) ? 0 : invalidDate.hashCode());
		result = prime * result + ((extendedLengthAPDUFallbackSupported == null) ? 0 : extendedLengthAPDUFallbackSupported.hashCode());
		result = prime * result + ((readLocation == null) ? 0 : readLocation.hashCode());
		result = prime * result + ((validity == null) ? 0 : validity.hashCode());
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
		DocumentVersion other = (DocumentVersion) obj;
		if (accessControlLimitation != other.accessControlLimitation) {
			return false;
		}
		if (chipSupport != other.chipSupport) {
			return false;
		}
		if (edlVersionNumber != other.edlVersionNumber) {
			return false;
		}
		if (firstIssuedDate == null) {
			if (other.firstIssuedDate != null) {
				return false;
			}
		} else if (!firstIssuedDate.equals(other.firstIssuedDate)) {
			return false;
		}
		if (invalidDate == null) {
			if (other.invalidDate != null) {
				return false;
			}
		} else if (!invalidDate.equals(other.invalidDate)) {
			return false;
		}
		if (extendedLengthAPDUFallbackSupported == null) {
			if (other.extendedLengthAPDUFallbackSupported != null) {
				return false;
			}
		} else if (!extendedLengthAPDUFallbackSupported.equals(other.extendedLengthAPDUFallbackSupported)) {
			return false;
		}
		if (readLocation != other.readLocation) {
			return false;
		}
		if (validity == null) {
			if (other.validity != null) {
				return false;
			}
		} else if (!validity.equals(other.validity)) {
			return false;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "DocumentVersion [" +
				"edlVersionNumber: " + edlVersionNumber + ", " +
				"firstIssuedDate: " + (firstIssuedDate == null ? "null" : firstIssuedDate) + ", " +
				"invalidDate: " + (invalidDate == null ? "null" : invalidDate) + ", " +
				"chipSupport: " + chipSupport + ", " +
				"readLocation: " + readLocation + ", " +
				"accessControlLimitation: " + accessControlLimitation + ", " +
				"isExtendedLengthAPDUFallbackSupported: " + extendedLengthAPDUFallbackSupported + ", " +
				"validity: " + validity +
				"]";
	}

	ASN1Primitive encodeAsn1() {
		ASN1EncodableVector vector = new ASN1EncodableVector();

		// The -1 unknown marker is omitted, which decodes back to -1.
		if (edlVersionNumber >= 0) {
			vector.add(new DLTaggedObject(false, 1, Asn1Codec.encodeInt(edlVersionNumber)));
		}

		if (firstIssuedDate != null) {
			vector.add(new DLTaggedObject(false, 2, Asn1Codec.encodeString(firstIssuedDate)));
		}
		if (invalidDate != null) {
			vector.add(new DLTaggedObject(false, 3, Asn1Codec.encodeString(invalidDate)));
		}
		if (chipSupport != null) {
			vector.add(new DLTaggedObject(false, 4, Asn1Codec.encodeInt(chipSupport.getCode())));
		}
		if (readLocation != null) {
			vector.add(new DLTaggedObject(false, 5, Asn1Codec.encodeInt(readLocation.getCode())));
		}
		if (accessControlLimitation != null) {
			vector.add(new DLTaggedObject(false, 6, Asn1Codec.encodeInt(accessControlLimitation.getCode())));
		}
		if (extendedLengthAPDUFallbackSupported != null) {
			vector.add(new DLTaggedObject(false, 7, Asn1Codec.encodeBoolean(extendedLengthAPDUFallbackSupported.booleanValue())));
		}

		// An empty validity is omitted rather than written as an empty set; decoding restores it
		// as empty.
		if (!validity.isEmpty()) {
			ASN1EncodableVector validityRanges = new ASN1EncodableVector();
			for (ValidityRange range: validity) {
				validityRanges.add(range.encode());
			}
			vector.add(new DLTaggedObject(false, 8, new DLSet(validityRanges)));
		}

		return new DLSequence(vector);
	}

	private static Set<ValidityRange> parseValidity(ASN1Object input) {
		List<ASN1Encodable> list = Asn1Codec.toList(input);

		Set<ValidityRange> validity = new HashSet<ValidityRange>();
		for (ASN1Encodable currentRange: list) {
			validity.add(new ValidityRange((ASN1Object) currentRange));
		}
		return validity;
	}

}
