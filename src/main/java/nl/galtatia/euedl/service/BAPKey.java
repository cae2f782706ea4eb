package nl.galtatia.euedl.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * A BAP key made from the string printed on the licence for that purpose (its machine readable
 * line). The key seed is the first 16 bytes of the SHA-1 of that string.
 */
public class BAPKey implements BAPKeySpec {
	private static final long serialVersionUID = -1846523469131584112L;

	private final String bapString;

	public BAPKey(String bapString) {
		// Null is refused so that getKey, hashCode and equals can use the string without checks.
		if (bapString == null) {
			throw new IllegalArgumentException("BAP string cannot be null");
		}
		this.bapString = bapString;
	}

	@Override
	public String getAlgorithm() {
		return "BAP";
	}

	@Override
	public byte[] getKey() {
		try {
			// Recomputed on each call. SHA-1 gives 20 bytes, of which the first 16 are kept.
			byte[] hash = MessageDigest.getInstance("SHA-1").digest(bapString.getBytes(StandardCharsets.UTF_8));
			return Arrays.copyOf(hash, 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No SHA-1", e);
		}
	}

	@Override
	public String toString() {
		return bapString;
	}

	@Override
	public int hashCode() {
		return bapString.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BAPKey && bapString.equals(((BAPKey) obj).bapString);
	}
}
