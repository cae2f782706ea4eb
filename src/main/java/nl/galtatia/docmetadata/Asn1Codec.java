package nl.galtatia.docmetadata;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;

/**
 * An ASN.1 encoder/decoder class for basic types.
 */
class Asn1Codec {
	/**
	 * Encodes the given int value as an {@link ASN1Encodable} instance.
	 * @param value The value to encode.
	 * @return The ASN.1 encoded value.
	 */
	public static ASN1Encodable encodeInt(final int value) {
		// The int is written as the big-endian two's-complement bytes of a BigInteger inside an
		// OCTET STRING rather than as an ASN.1 INTEGER; for example, 128 becomes the bytes 00 80.
		return new DEROctetString(BigInteger.valueOf(value).toByteArray());
	}

	/**
	 * Decodes the given object, returning the int value.
	 * @param object The object to decode.
	 * @return The decoded value as an int.
	 */
	public static int decodeInt(final ASN1Encodable object) {
			// Accepts both a native INTEGER and the octet-string form produced by encodeInt.
			if (object instanceof ASN1Integer) {
				return ((ASN1Integer) object).getValue().intValue();
			}
			if (object instanceof ASN1OctetString) {
					final byte[] octets = ((ASN1OctetString) object).getOctets();
					// BigInteger reads the octets as two's complement, so this reverses encodeInt;
					// intValue keeps only the low 32 bits of larger values.
					final ASN1Integer number = new ASN1Integer(new BigInteger(octets));
					return number.getValue().intValue();
			}
			throw new IllegalArgumentException("Cannot decode integer from " + object);
	}

	/**
	 * Encodes the given boolean value as an {@link ASN1Encodable} instance.
	 * @param value The value to encode.
	 * @return The ASN.1 encoded value.
	 */
	public static ASN1Encodable encodeBoolean(final boolean value) {
			// Encoded as a single byte, 1 or 0, in an OCTET STRING.
			return new DEROctetString(new byte[] { (byte) (value ? 1 : 0) });
	}

	/**
	 * Decodes the given object, returning the boolean value.
	 * @param object The object to decode.
	 * @return The decoded value as a boolean.
	 */
	public static boolean decodeBoolean(final ASN1Encodable object) {
			if (object instanceof ASN1Boolean) {
					return ((ASN1Boolean) object).isTrue();
			}
			if (object instanceof ASN1OctetString) {
					final byte[] octets = ((ASN1OctetString) object).getOctets();
					// Only the first octet is examined, and any non-zero value reads as true; an
					// empty octet string throws ArrayIndexOutOfBoundsException.
					return (octets[0] & 0x00FF) != 0;
			}
			throw new IllegalArgumentException("Could not decode boolean from "
					+ object);
	}

	/**
	 * Encodes the given string value as an {@link ASN1Encodable} instance.
	 * @param string The value to encode.
	 * @return The ASN.1 encoded value.
	 */
	public static ASN1Encodable encodeString(final String string) {
		return new DEROctetString(string.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Decodes the given object, returning the UTF-8 string value.
	 * @param asn1Date The object to decode.
	 * @return The decoded string.
	 */
	public static String decodeString(final ASN1Encodable asn1Date) {
		// Only OCTET STRING is accepted; the bytes are decoded as UTF-8, the inverse of
		// encodeString.
		if (asn1Date instanceof ASN1OctetString) {
			final byte[] octets = ((ASN1OctetString) asn1Date).getOctets();
			return new String(octets, StandardCharsets.UTF_8);
		}
		throw new IllegalArgumentException("Cannot decode date from " + asn1Date);
	}

	/**
	 * Converts the given object to a list representation.
	 * @param object The object to convert. This should be a sequence, a set or a regular object.
	 * @return A list.
	 */
	public static List<ASN1Encodable> toList(final ASN1Object object) {
		// A null input gives null, not an empty list.
		if (object == null) {
			return null;
		} else if (object instanceof ASN1Sequence) {
			final ASN1Sequence sequence = (ASN1Sequence) object;
			List<ASN1Encodable> result = new ArrayList<>(sequence.size());
			for (final ASN1Encodable child : sequence) {
				result.add(child);
			}
			return result;
		} else if (object instanceof ASN1Set) {
			final ASN1Set set = (ASN1Set) object;
			List<ASN1Encodable> result = new ArrayList<>(set.size());
			for (final ASN1Encodable child : set) {
				result.add(child);
			}
			return result;
		} else {
			// Any other object becomes a one-element list, so callers can iterate without checking
			// its type.
			List<ASN1Encodable> result = new ArrayList<>(1);
			result.add(object);
			return result;
		}
	}
}
