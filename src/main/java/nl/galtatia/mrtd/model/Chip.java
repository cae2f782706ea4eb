/*
 * Records what was learned about a contactless chip: whether it was read, which technology types
 * it reported and whether extended-length APDUs are supported. This sits on top of the state
 * inherited from Timestamped. Each property is a nullable wrapper, so in equals and hashCode a
 * null stays distinct from false or an empty set.
 */
package nl.galtatia.mrtd.model;

import java.util.Set;

public class Chip extends Timestamped<Chip> {

	private static final long serialVersionUID = 1L;
	private Boolean chipRead;
	private Set<ChipType> chipTypes;
	private Boolean extendedLengthAPDUSupported;

	public Chip() {
		super(Chip.class);
	}

	/**
	 * Runs the no-argument constructor first, so the Timestamped part is set up with Chip.class
	 * before the timestamp is stored.
	 */
	public Chip(long timestamp) {
		this();
		setTimestamp(timestamp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Inherited state is compared first. Only if it matches are the three chip fields checked,
		// each null-safely.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		Chip other = (Chip) obj;
		if (chipRead == null) {
			if (other.chipRead != null)
				return false;
		} else if (!chipRead.equals(other.chipRead))
			return false;
		if (chipTypes == null) {
			if (other.chipTypes != null)
				return false;
		} else if (!chipTypes.equals(other.chipTypes))
			return false;
		if (extendedLengthAPDUSupported == null) {
			if (other.extendedLengthAPDUSupported != null)
				return false;
		} else if (!extendedLengthAPDUSupported.equals(other.extendedLengthAPDUSupported))
			return false;
		return true;
	}

	public Boolean getChipRead() {
		return chipRead;
	}

	public void setChipRead(Boolean chipRead) {
		this.chipRead = chipRead;
	}

	public Set<ChipType> getChipTypes() {
		return chipTypes;
	}

	public void setChipTypes(Set<ChipType> chipTypes) {
		this.chipTypes = chipTypes;
	}

	@Override
	public String toString() {
		return super.toString() + ": Chip [chipRead=" + chipRead + ", chipTypes=" + chipTypes + ", extendedLengthAPDUSupported="
				+ extendedLengthAPDUSupported + "]";
	}

	public Boolean getExtendedLengthAPDUSupported() {
		return extendedLengthAPDUSupported;
	}

	public void setExtendedLengthAPDUSupported(Boolean extendedLengthAPDUSupported) {
		this.extendedLengthAPDUSupported = extendedLengthAPDUSupported;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeds the hash with the inherited hash, which mirrors the super.equals check in equals.
		int result = super.hashCode();
		result = prime * result + ((chipRead == null) ? 0 : chipRead.hashCode());
		result = prime * result + ((chipTypes == null) ? 0 : chipTypes.hashCode());
		result = prime * result + ((extendedLengthAPDUSupported == null) ? 0 : extendedLengthAPDUSupported.hashCode());
		return result;
	}

}
