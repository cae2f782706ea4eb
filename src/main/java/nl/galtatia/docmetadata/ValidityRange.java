package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * The validity range of a document. It contains a maximum validity duration, and a minimum and maximum age that the
 * document may be given to an individual.
 */
public class ValidityRange {
	/** The Logger instance */
	private static final Logger logger = Logger.getLogger("nl.galtatia.docmetadata");

	/** The maximum acceptable duration of the validity of documents of this type */
	private ValidityDuration maxValidity = null;
    /**
     * A negative age means no bound; the decoder uses -1 for an absent tag.
     */
    private int minAge;
    private int maxAge;

	/**
	 * Creates a new ValidityRange instance.
	 *
	 * @param maxValidity
	 *            The maximum acceptable duration of the validity of documents
	 *            of this type.
	 */
	public ValidityRange(final ValidityDuration maxValidity, int minAge, int maxAge) {
		this.maxValidity = maxValidity;
		this.minAge = minAge;
        this.maxAge = maxAge;
	}

	public ValidityRange(InputStream inputStream) throws IOException {
		// Reuses the stream when it is already an ASN1InputStream, so a caller can read several
		// objects in turn from one stream.
		this(((inputStream instanceof ASN1InputStream)
				? (ASN1InputStream) inputStream : new ASN1InputStream(inputStream)).readObject());
	}

	/**
	 * Reads an optional duration under tag 1, a minimum age under tag 2 and a maximum age under
	 * tag 3; an empty sequence or one with more than three elements is rejected.
	 */
	ValidityRange(final ASN1Object object) {
		List<ASN1Encodable> children = Asn1Codec.toList(object);
		// toList wraps a non-sequence in a single-element list, so a bare object still passes this
		// check and is then judged by the type checks below.
		if (children.size() < 1 || children.size() > 3) {
			throw new IllegalArgumentException("Expected sequence of min length 1, max length 3, found length "
					+ children.size());
		}
		// These defaults mean absent: no duration and no age bounds.
		maxValidity = null;
		minAge = -1;
		maxAge = -1;
		Map<Integer, ASN1Encodable> taggedElements = new HashMap<>(children.size());
		for (ASN1Encodable element : children) {
			if (element instanceof ASN1TaggedObject) {
				ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(element);
				taggedElements.put(taggedObject.getTagNo(), taggedObject.getObject());
			} else if (element instanceof ASN1Sequence) {
				logger.warning("Found untagged sequence in validity range");
				maxValidity = toDuration(element);
			} else {
				throw new IllegalArgumentException("Unexpected element in sequence: "
						+ element.getClass().getCanonicalName());
			}
		}
		if (taggedElements.containsKey(1)) {
			if (maxValidity != null) {
				logger.warning("Overwriting validity duration");
			}
			// A tagged duration takes precedence over an untagged one, whatever their order in the
			// sequence.
			maxValidity = toDuration(taggedElements.get(1));
		}
		if (taggedElements.containsKey(2)) {
			minAge = Asn1Codec.decodeInt(taggedElements.get(2));
		}
		if (taggedElements.containsKey(3)) {
			maxAge = Asn1Codec.decodeInt(taggedElements.get(3));
		}
	}

	public ValidityDuration getMaxValidity() {
		return maxValidity;
	}

    public int getMinAge() {
        return minAge;
    }

    public int getMaxAge() {
        return maxAge;
    }

    @Override
	public String toString() {
		StringBuilder representation = new StringBuilder();
		representation.append("ValidityRange [maxValidity: ").append(maxValidity).append(", minAge: ").append(minAge).append(", maxAge: ").append(maxAge).append("]");
		return representation.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + maxAge;
		result = prime * result + minAge;
		result = prime * result
				+ ((maxValidity == null) ? 0 : maxValidity.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final ValidityRange other = (ValidityRange) obj;
		if (maxAge != other.maxAge)
		{
			return false;
		}
		if (minAge != other.minAge)
		{
			return false;
		}
		if (maxValidity == null)
		{
			if (other.maxValidity != null)
			{
				return false;
			}
		}
		else if (!maxValidity.equals(other.maxValidity))
		{
			return false;
		}
		return true;
	}

    /**
     * Check whether the range set in this object contains the given age.
     * @param age the age to check whether it is or has been falling in this range.
     * @return true if this range contains the specified age, false otherwise.
     */
    public boolean contains(int age) {
        // Both bounds are inclusive, and a negative bound is ignored; with min 18 and max -1,
        // every age from 18 up matches.
        if (minAge >= 0 && age < minAge) {
            return false;
        }
        return maxAge < 0 || age <= maxAge;
    }

	/**
	 * Creates an {@link ASN1Object} from this instance.
	 * @return a non-null encoded object.
	 */
	ASN1Object encode() {
		final ASN1EncodableVector children = new ASN1EncodableVector();
		// Absent or negative values are left out, so decoding yields the same defaults again.
		if (maxValidity != null) {
			children.add(new DLTaggedObject(false, 1, maxValidity.encode()));
		}
		if (minAge >= 0) {
			children.add(new DLTaggedObject(false, 2, Asn1Codec.encodeInt(minAge)));
		}
		if (maxAge >= 0) {
			children.add(new DLTaggedObject(false, 3, Asn1Codec.encodeInt(maxAge)));
		}
		return new DLSequence(children);
	}

	private static ValidityDuration toDuration(final ASN1Encodable element) {
		// Throws ClassCastException if the element is not an ASN1Object.
		return new ValidityDuration((ASN1Object) element);
	}
}
