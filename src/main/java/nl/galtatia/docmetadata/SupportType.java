package nl.galtatia.docmetadata;

/**
 * Whether the chip is supported.
 *
 *
 */
public enum SupportType {

	/** The chip is supported. */
	SUPPORTED(1),

	/** The chip is not supported. */
	UNSUPPORTED(2),

	/** The document does not have a chip. */
	NO_CHIP(3),

	/** It is unknown whether the chip is supported. */
	UNKNOWN(4);

	/**
	 * Code stored in the ASN.1 encoding; changing it alters how existing data decodes.
	 */
	private int code;

	private SupportType(int code) {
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
	public static SupportType getInstance(int code) {
		for (SupportType value : values()) {
			if (value.getCode() == code) {
				return value;
			}
		}

		// Codes outside 1 to 4 throw rather than mapping to UNKNOWN.
		throw new NumberFormatException("Invalid code " + code);
	}
}
