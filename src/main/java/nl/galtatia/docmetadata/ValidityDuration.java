/*
 * Holds a duration as years plus months, built either from numbers or by decoding an ASN.1
 * sequence whose context-tagged elements [1] and [2] carry years and months as octet-string
 * integers read through Asn1Codec. encode writes the same tagged layout back. Equality, hashing
 * and ordering all go through getTotalMonths, so (1, 0) and (0, 12) count as the same duration.
 */
package nl.galtatia.docmetadata;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLTaggedObject;

/**
 * Represents a validity duration expressed in years and months.
 */
public class ValidityDuration implements Comparable<ValidityDuration>
{
	/** The number of years of the validity duration */
	private int years;
	/** The number of months of the validity duration */
	private int months;

	/**
	 * Carries whole years out of months, so (1, 14) becomes years 2, months 2; Java's % keeps the
	 * sign, so (0, -3) stays years 0, months -3.
	 */
	public ValidityDuration(int years, int months) {
		this.years = years + months / 12;
		this.months = months % 12;
	}

	/**
	 * Reuses a caller's ASN1InputStream instead of wrapping it again, then reads exactly one
	 * object, which must be a sequence.
	 */
	public ValidityDuration(InputStream inputStream) throws IOException {
		this(ASN1Sequence.getInstance(((inputStream instanceof ASN1InputStream)
				? (ASN1InputStream) inputStream
				: new ASN1InputStream(inputStream)).readObject()));
	}

	ValidityDuration(final ASN1Object object) {
		ASN1Sequence sequence = (ASN1Sequence) object;
		// A repeated tag number overwrites the earlier value, and any untagged element aborts
		// decoding.
		Map<Integer, ASN1Encodable> taggedElements = new HashMap<>(sequence.size());
		for (ASN1Encodable element : sequence) {
			if (element instanceof ASN1TaggedObject) {
				ASN1TaggedObject taggedObject = ASN1TaggedObject.getInstance(element);
				taggedElements.put(taggedObject.getTagNo(), taggedObject.getObject());
			} else {
				throw new IllegalArgumentException("Unexpected element type in sequence " + 
						element.getClass().getCanonicalName());
			}
		}
		// Without tag 1, years keeps its default of 0; decoded values skip the constructor's
		// carry, so months may end up 12 or more.
		if (taggedElements.containsKey(1)) {
			years = Asn1Codec.decodeInt(taggedElements.get(1));
		}
		months = 0;
		if (taggedElements.containsKey(2)) {
			months = Asn1Codec.decodeInt(taggedElements.get(2));
		}
	}

	public int getYears() {
		return this.years;
	}

	public int getMonths() {
		return this.months;
	}

	/**
	 * Years 2 and months 3 give 27.
	 */
	public int getTotalMonths() {
		return 12 * this.years + this.months;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("ValidityDuration [");
		builder.append("years: ");
		builder.append(this.years);
		builder.append(", months: ");
		builder.append(this.months);
		builder.append("]");
		return builder.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the total months, as equals compares, so (1, 0) and (0, 12) hash alike.
		result = prime * result + getTotalMonths();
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
		final ValidityDuration other = (ValidityDuration) obj;
		if (getTotalMonths() != other.getTotalMonths())
		{
			return false;
		}
		return true;
	}

	@Override
	public int compareTo(final ValidityDuration o)
	{
		if (this.getTotalMonths() < o.getTotalMonths())
		{
			return -1;
		}
		if (this.getTotalMonths() > o.getTotalMonths())
		{
			return 1;
		}
		return 0;
	}

	/**
	 * Creates an {@link ASN1Object} from this instance.
	 * @return a non-null encoded object.
	 */
	ASN1Primitive encode()
	{
		final ASN1EncodableVector children = new ASN1EncodableVector();
		// Implicit tagging replaces the octet string's own tag with 1 or 2, and both fields are
		// written even when zero.
		children.add(new DLTaggedObject(false, 1, Asn1Codec.encodeInt(this.years)));
		children.add(new DLTaggedObject(false, 2, Asn1Codec.encodeInt(this.months)));
		return new DLSequence(children);
	}
}
