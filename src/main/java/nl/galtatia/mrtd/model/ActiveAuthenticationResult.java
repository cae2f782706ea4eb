/*
 * Holds the outcome of one active authentication exchange: the config used, the challenge sent and
 * the response received. The constructor keeps its own copies of both byte arrays, and
 * getChallenge hands out a fresh copy, so the stored challenge cannot be changed through an array
 * passed in or returned. Equality and hashing compare the arrays by content, not by identity.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

import nl.galtatia.mrtd.util.Hex;

public class ActiveAuthenticationResult implements Serializable {
	private static final long serialVersionUID = 7107642987735114426L;

	private AAConfig aaConfig;
	private byte[] challenge;
	private byte[] response;
	
	public ActiveAuthenticationResult(AAConfig aaConfig, byte[] challenge,
			byte[] response) {
		this.aaConfig = aaConfig;
		// A null challenge stays null; otherwise the bytes are copied, so later writes to the
		// caller's array do not alter this result.
		if (challenge == null) {
			this.challenge = null;
		} else {
			this.challenge = new byte[challenge.length];
			System.arraycopy(challenge, 0, this.challenge, 0, challenge.length);
		}
		
		if (response == null) {
			this.response = null;
		} else {
			this.response = new byte[response.length];			
			System.arraycopy(response, 0, this.response, 0, response.length);
		}
	}
	
	public AAConfig getAAConfig() {
		return aaConfig;
	}

	public byte[] getChallenge() {
		// Returns null when no challenge was stored, and otherwise a new copy on each call that
		// the caller may modify freely.
		if (this.challenge == null) {
			return null;
		}
		byte[] result = new byte[challenge.length];
		System.arraycopy(challenge, 0, result, 0, this.challenge.length);
		return result;
	}

	public byte[] getResponse() {
		return response;
	}
	
	@Override
	public String toString() {
		return "ActiveAuthenticationResult [aaConfig=" + aaConfig
				+ ", challenge=" + Hex.bytesToHexString(challenge) + ", response="
				+ Hex.bytesToHexString(response) + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((aaConfig == null) ? 0 : aaConfig.hashCode());
		result = prime * result + Arrays.hashCode(challenge);
		result = prime * result + Arrays.hashCode(response);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ActiveAuthenticationResult other = (ActiveAuthenticationResult) obj;
		// Two null configs count as equal; when this config is set, its own equals decides,
		// including against a null config on the other side.
		if (this.aaConfig == null && other.aaConfig != null) {
			return false;
		}
		if (this.aaConfig != null && !this.aaConfig.equals(other.aaConfig)) {
			return false;
		}
		if (!Arrays.equals(challenge, other.challenge))
			return false;
		if (!Arrays.equals(response, other.response))
			return false;
		return true;
	}
}
