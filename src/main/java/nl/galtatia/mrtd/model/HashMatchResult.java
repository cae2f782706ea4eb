package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The hash of a data group as stored in the security object, next to the hash computed over the
 * data group as read. Either may be null when it was not found or not computed.
 */
public class HashMatchResult implements Serializable {
	private static final long serialVersionUID = 263961258269416462L;

	/**
	 * The arrays are kept as given and the getters return them as is, so changing one changes this
	 * result.
	 */
	private final byte[] storedHash;
	private final byte[] computedHash;

	public HashMatchResult(byte[] storedHash, byte[] computedHash) {
		this.storedHash = storedHash;
		this.computedHash = computedHash;
	}

	public byte[] getStoredHash() {
		return storedHash;
	}

	public byte[] getComputedHash() {
		return computedHash;
	}

	/**
	 * Whether both hashes are known and equal.
	 *
	 * @return
	 */
	public boolean isMatch() {
		// Arrays.equals calls two nulls equal; the null checks keep a missing hash from counting
		// as a match.
		return storedHash != null && computedHash != null && Arrays.equals(storedHash, computedHash);
	}

	@Override
	public String toString() {
		return "HashMatchResult [storedHash: " + Arrays.toString(storedHash)
				+ ", computedHash: " + Arrays.toString(computedHash) + "]";
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(storedHash) + Arrays.hashCode(computedHash);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		HashMatchResult other = (HashMatchResult) obj;
		// Unlike isMatch, two null hashes of the same kind count as equal here.
		return Arrays.equals(storedHash, other.storedHash) && Arrays.equals(computedHash, other.computedHash);
	}
}
