/*
 * Holds a private key with its certificate chain. The chain must not be null and is copied into a
 * new array on construction and on each getChain call, so changes to either array don't reach the
 * stored one. The key is neither checked nor copied.
 */
package nl.galtatia.mrtd;

import java.security.PrivateKey;
import java.security.cert.Certificate;

public class EACTACredentials {
	private PrivateKey privateKey;
	private Certificate[] chain;

	public EACTACredentials(PrivateKey privateKey, Certificate[] chain) {
		this.privateKey = privateKey;
		if(chain == null) {
			throw new IllegalArgumentException("Chain cannot be null");
		}
		this.chain = new Certificate[chain.length];
		System.arraycopy(chain, 0, this.chain, 0, chain.length);
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public Certificate[] getChain() {
		Certificate[] chainCopy = new Certificate[chain.length];
		System.arraycopy(chain, 0, chainCopy, 0, chain.length);
		return chainCopy;
	}
}
