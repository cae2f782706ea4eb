package nl.galtatia.mrtd.model;

import java.util.Objects;

/**
 * MRZ formats with their line count and line length, used to check the total length of an MRZ
 * string.
 */
public enum MRZType
{
	TD1(3, 30),

	TD2(2, 36),

	/**
	 * MRV_A has the same size as TD3 and MRV_B the same as TD2, so length alone cannot tell them
	 * apart.
	 */
	TD3(2, 44),

	/**
	 * For all other types. Any length of the mrz is accepted.
	 */
	CUSTOM(0, 0),

	/**
	 * Enhanced Driver License.
	 */
	EDL(1, 30),

	/**
	 * Machine Readable Visa, type A.
	 */
	MRV_A(2, 44),

	/**
	 * Machine Readable Visa, type B.
	 */
	MRV_B(2, 36);

	/**
	 * How many lines has this type MRZ.
	 */
	public final int numberOfLines;

	/**
	 * How many characters are on a single line.
	 */
	public final int lineLength;

	/**
	 * Total number of characters; 0 means any length is accepted.
	 */
	public final int length;

	MRZType(int numberOfLines, int lineLength)
	{
		this.numberOfLines = numberOfLines;
		this.lineLength = lineLength;
		// Total length is lines times line length, for example TD1 is 3 times 30 giving 90, and
		// EDL is 1 times 30 giving 30.
		this.length = lineLength * numberOfLines;
	}

	/**
	 * Determines whether the mrz has the length of this MRZ type.
	 *
	 * @param mrz cannot be null.
	 *
	 * @return whether the mrz has the length configured for this MRZType;
	 * always true when no length is configured.
	 */
	public boolean hasProperLength(String mrz)
	{
		// Throws NullPointerException even for CUSTOM, whose check would otherwise accept
		// anything.
		Objects.requireNonNull(mrz, "The mrz should not be null");
		boolean result = true;
		if (length == 0)
		{
			return result;
		}
		// Counts every character in the string, so line separators in the MRZ make a correct MRZ
		// fail the check.
		if (length != mrz.length())
		{
			result = false;
		}
		return result;
	}
}
