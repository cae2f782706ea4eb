/*
 * Holds up to three visual-zone captures, for front, back and a custom side, plus a sessionId. The
 * static factories fill the sides they name and leave the others null. Equality, hashing and
 * toString cover all four fields.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

@SuppressWarnings("serial")
public class VIZ implements Serializable {

	/**
	 * The factories are shorthand for the three-argument constructor, with each omitted side
	 * passed as null.
	 */
	public static VIZ of(final VIZCapture front, final VIZCapture back, final VIZCapture custom) {
		return new VIZ(front, back, custom);
	}
	
	public static VIZ of(final VIZCapture front, final VIZCapture back) {
		return new VIZ(front, back, null);
	}
	
	public static VIZ ofFront(final VIZCapture front) {
		return new VIZ(front, null, null);
	}
	
	public static VIZ ofBack(final VIZCapture back) {
		return new VIZ(null, back, null);
	}
	
	public static VIZ ofCustom(final VIZCapture custom) {
		return new VIZ(null, null, custom);
	}
	
	/**
	 * Leaves every field null.
	 */
	public VIZ() {}
	
	public VIZ(final VIZCapture front, final VIZCapture back, final VIZCapture custom) {
		this.front = front;
		this.back = back;
		this.custom = custom;
	}
	
	private static final long serialVersionUID = 5261342L;

	public VIZCapture getFront() {
		return front;
	}

	public VIZCapture getBack() {
		return back;
	}

	public VIZCapture getCustom() {
		return custom;
	}

	public void setFront(VIZCapture front) {
		this.front = front;
	}

	public void setBack(VIZCapture back) {
		this.back = back;
	}

	public void setCustom(VIZCapture custom) {
		this.custom = custom;
	}

	/**
	 * Fields are combined in the order back, custom, front, sessionId, which matches equals. With
	 * all four null the hash is 31^4 = 923521.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((back == null) ? 0 : back.hashCode());
		result = prime * result + ((custom == null) ? 0 : custom.hashCode());
		result = prime * result + ((front == null) ? 0 : front.hashCode());
		result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
		return result;
	}

	/**
	 * Compares the four fields pairwise, treating two nulls as equal. The getClass test rejects
	 * subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VIZ other = (VIZ) obj;
		if (back == null) {
			if (other.back != null)
				return false;
		} else if (!back.equals(other.back))
			return false;
		if (custom == null) {
			if (other.custom != null)
				return false;
		} else if (!custom.equals(other.custom))
			return false;
		if (front == null) {
			if (other.front != null)
				return false;
		} else if (!front.equals(other.front))
			return false;
		if (sessionId == null) {
			if (other.sessionId != null)
				return false;
		} else if (!sessionId.equals(other.sessionId))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "VIZ [back=" + back + ", custom=" + custom + ", front=" + front + ", sessionId=" + sessionId + "]";
	}

	private VIZCapture front;
	private VIZCapture back;
	private VIZCapture custom;
	private String sessionId;


}
