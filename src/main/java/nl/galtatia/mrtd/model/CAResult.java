/*
 * Keeps the outcome of a chip authentication run in serializable form: the key id, the PCD public
 * and private keys, an OID string and the encrypted response APDU are all held as raw bytes.
 * Constructors and setters encode objects into those bytes, and the getters rebuild a BigInteger,
 * key or ResponseAPDU on each call, using key factories loaded once from the Bouncy Castle
 * provider when the class initializes. Equality and hashing work on the stored bytes, so two
 * results match when their encodings match.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.Util;
import org.jmrtd.protocol.EACCAResult;

public class CAResult implements Serializable {
	private static final long serialVersionUID = 37773234L;

	private final static Logger LOGGER = Logger.getLogger("nl.galtatia");

	private final static KeyFactory x509KeyFactory;
	private final static KeyFactory ecdhKeyFactory;
	private final static KeyFactory dhKeyFactory;

	static {
		// Each lookup rethrows a missing algorithm as IllegalStateException, so class
		// initialization fails instead of leaving a factory null; the finally block assigns each
		// final field on every path out of its try.
		KeyFactory tempKeyFactory = null;
		try {
			tempKeyFactory = KeyFactory.getInstance("X.509", Util.getBouncyCastleProvider());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Could not load x509 key factory", e);
		} finally {
			x509KeyFactory = tempKeyFactory;
		}

		try {
			tempKeyFactory = KeyFactory.getInstance("ECDH", Util.getBouncyCastleProvider());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Could not load ecdh key factory", e);
		} finally {
			ecdhKeyFactory = tempKeyFactory;
		}

		tempKeyFactory = null;
		try {
			tempKeyFactory = KeyFactory.getInstance("DH", Util.getBouncyCastleProvider());
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("Could not load dh key factory", e);
		} finally {
			dhKeyFactory = tempKeyFactory;
		}
	}

	private byte[] keyIdBytes;
	private byte[] pcdPublicKeyBytes;
	private byte[] pcdPrivateKeyBytes;
	private String oid;
	private byte[] encryptedResponseBytes;

	public CAResult(BigInteger keyId, PublicKey pcdPublicKey, PrivateKey
			pcdPrivateKey, String oid, ResponseAPDU encryptedResponse) {
		// A null argument is stored as null bytes. The key id is kept in two's-complement form, so
		// getKeyId round-trips it: 255 becomes the two bytes 00 FF, and new BigInteger reads them
		// back as 255.
		this.keyIdBytes = keyId == null ? null : keyId.toByteArray();
		this.pcdPublicKeyBytes = pcdPublicKey == null ? null : pcdPublicKey.getEncoded();
		this.pcdPrivateKeyBytes = pcdPrivateKey == null ? null : pcdPrivateKey.getEncoded();
		this.oid = oid;
		this.encryptedResponseBytes = encryptedResponse != null ? encryptedResponse.getBytes() : null;
	}

	public CAResult(EACCAResult eacCAResult, String oid, ResponseAPDU encryptedResponse) {
		// The EACCAResult is dereferenced here, so passing null throws NullPointerException.
		this(eacCAResult.getKeyId(), eacCAResult.getPCDPublicKey(), eacCAResult.getPCDPrivateKey(), oid, encryptedResponse);
	}

	public BigInteger getKeyId() {
		return keyIdBytes == null ? null : new BigInteger(keyIdBytes);
	}

	public void setKeyId(BigInteger keyId) {
		this.keyIdBytes = keyId == null ? null : keyId.toByteArray();
	}

	public PublicKey getPcdPublicKey() {
		if (pcdPublicKeyBytes == null) {
			return null;
		}

		PublicKey result = null;
		try {
			// An encoding the factory cannot parse is logged and yields null, so a null return can
			// mean either that no key is stored or that it is unreadable.
			result = x509KeyFactory.generatePublic(new X509EncodedKeySpec(pcdPublicKeyBytes));
		} catch (InvalidKeySpecException e) {
			LOGGER.log(Level.SEVERE, "Could not decode public key", e);
		}
		return result;
	}

	public void setPcdPublicKey(PublicKey pcdPublicKey) {
		// Unlike the constructor, this dereferences its argument, so null throws
		// NullPointerException; setPcdPublicKeyBytes accepts null to clear the value.
		this.pcdPublicKeyBytes = pcdPublicKey.getEncoded();
	}

	public void setPcdPublicKeyBytes(byte[] pcdPublicKeyBytes) {
		this.pcdPublicKeyBytes = pcdPublicKeyBytes;
	}

	public PrivateKey getPcdPrivateKey() {
		if (pcdPrivateKeyBytes == null) {
			return null;
		}
		PrivateKey result = null;
		try {
			// ECDH is tried first and DH only if that parse fails; when both fail the error is
			// logged and null is returned.
			result = ecdhKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(pcdPrivateKeyBytes));
		} catch (InvalidKeySpecException e) {
			LOGGER.log(Level.FINE, "Could not decode private key as ECDH key. Continue trying with DH", e);
			try {
				result = dhKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(pcdPrivateKeyBytes));
			} catch (InvalidKeySpecException ex) {
				LOGGER.log(Level.SEVERE, "Could not decode private key", ex);
			}
		}
		return result;
	}

	public void setPcdPrivateKey(PrivateKey pcdPrivateKey) {
		// The encoding is stored even when its format is not PKCS#8; the getter parses only
		// PKCS#8, so such a key will come back as null.
		this.pcdPrivateKeyBytes = pcdPrivateKey.getEncoded();
		if (!"PKCS#8".equals(pcdPrivateKey.getFormat())) {
			LOGGER.severe("Private key in CAResult is of incompatible type: " + pcdPrivateKey.getFormat());
		}
	}

	public void setPcdPrivateKeyBytes(byte[] pcdPrivateKeyBytes) {
		this.pcdPrivateKeyBytes = pcdPrivateKeyBytes;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public ResponseAPDU getEncryptedResponse() {
		return encryptedResponseBytes == null ? null : new ResponseAPDU(
				this.encryptedResponseBytes);
	}

	public void setEncryptedResponse(ResponseAPDU encryptedResponse) {
		this.encryptedResponseBytes = encryptedResponse.getBytes();
	}

	public void setEncryptedResponseBytes(byte[] encryptedResponseBytes) {
		this.encryptedResponseBytes = encryptedResponseBytes;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Byte arrays are hashed by content to stay consistent with equals, which compares the
		// same five fields with Arrays.equals.
		result = prime * result + Arrays.hashCode(encryptedResponseBytes);
		result = prime * result + Arrays.hashCode(keyIdBytes);
		result = prime * result + ((oid == null) ? 0 : oid.hashCode());
		result = prime * result + Arrays.hashCode(pcdPrivateKeyBytes);
		result = prime * result + Arrays.hashCode(pcdPublicKeyBytes);
		return result;
	}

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
		CAResult other = (CAResult) obj;
		if (!Arrays.equals(encryptedResponseBytes, other.encryptedResponseBytes)) {
			return false;
		}
		if (!Arrays.equals(keyIdBytes, other.keyIdBytes)) {
			return false;
		}
		if (oid == null) {
			if (other.oid != null) {
				return false;
			}
		} else if (!oid.equals(other.oid)) {
			return false;
		}
		if (!Arrays.equals(pcdPrivateKeyBytes, other.pcdPrivateKeyBytes)) {
			return false;
		}
		if (!Arrays.equals(pcdPublicKeyBytes, other.pcdPublicKeyBytes)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Keys are rebuilt through the getters here, so a decode failure is logged each time the
		// object is printed.
		return "CAResult [keyId=" + getKeyId() + ", pcdPublicKey="
				+ getPcdPublicKey() + ", pcdPrivateKey=" + getPcdPrivateKey()
				+ ", oid=" + oid + ", encryptedResponseBytes="
				+ Arrays.toString(encryptedResponseBytes) + "]";
	}
}
