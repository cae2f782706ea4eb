package nl.galtatia.docmetadata;

/**
 * Description of the read locations.
 *
 *
 */
public enum ReadLocationInfo {

	/** Passport -- front, middle area. */
	PASSPORT_FRONT_MIDDLE(1),

	/** Passport -- front, low area. */
	PASSPORT_FRONT_LOW(2),

	/** Passport -- inner back, middle area. */
	PASSPORT_INNER_BACK_MIDDLE(3),

	/** Identity card -- middle area. */
	ID_MIDDLE(4),

	/** DL -- middle area. */
	DL_MIDDLE(5);

	/**
	 * Code stored in the ASN.1 encoding; existing values must stay stable for encoded data to read
	 * back.
	 */
	private int code;

	private ReadLocationInfo(int code) {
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
	public static ReadLocationInfo getInstance(int code) {
		for (ReadLocationInfo value: values()) {
			if (value.getCode() == code) {
				return value;
			}
		}

		// Codes outside 1 to 5 throw instead of giving a null location.
		throw new NumberFormatException("Invalid code " + code);
	}

}
