package nl.galtatia.docmetadata;

/**
 * Description of the access control limitations.
 *
 *
 */
public enum AccessControlLimitationType {

	/** The document supports both BAC and PACE. */
	NONE(1),

	/** The document only supports BAC, not PACE. */
	NO_PACE(2),

	/** The document only supports PACE, not BAC. */
	NO_BAC(3),

	/** It is unknown whether the document supports BAC and/or PACE. */
	UNKNOWN(4);

	/**
	 * Codes are written into and read back from the ASN.1 encoding, so changing an existing value
	 * breaks data already encoded.
	 */
	private int code;

	private AccessControlLimitationType(int code) {
		this.code = code;
	}

	/**
	 * @return the internal code of this type as used in the ASN.1 encoding.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns an instance of this type for the given code.
	 *
	 * @param code internal code as used in the ASN.1 encoding.
	 *
	 * @return an instance of this type for the given code.
	 */
	public static AccessControlLimitationType getInstance(int code) {
		for (AccessControlLimitationType value : values()) {
			if (value.getCode() == code) {
				return value;
			}
		}

		// An unknown code fails here rather than mapping to UNKNOWN, so a decoder sees an
		// exception for values outside 1 to 4.
		throw new NumberFormatException("Invalid code " + code);
	}
}
