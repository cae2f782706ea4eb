package nl.galtatia.mrtd.model;

/**
 * The access control types.
 */
public enum AccessControlType {
	/**
	 * Names the access control protocols, with UNKNOWN for when none was identified.
	 */
	UNKNOWN,
	BAC,
	BAP,
	PACE,
	TA
}
