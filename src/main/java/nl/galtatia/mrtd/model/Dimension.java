/*
 * A width and height in pixels, either of which may be null. Ordering, equality and hash are all
 * built from the two sides. compareTo orders by width, then by height. equals is defined as
 * compareTo returning zero, so sorting and equality always agree.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * A size in pixels. Dimensions are ordered by width, then by height.
 */
public class Dimension implements Serializable, Comparable<Dimension> {
	private static final long serialVersionUID = -3815428620315574263L;

	private Integer width;
	private Integer height;

	public Dimension() {
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	@Override
	public int compareTo(Dimension other) {
		// Height only breaks ties: 640x480 sorts before 800x200 because 640 is less than 800.
		int result = compare(width, other.width);
		return result != 0 ? result : compare(height, other.height);
	}

	/**
	 * A null side sorts before any value.
	 */
	private static int compare(Integer a, Integer b) {
		if (a == null) {
			return b == null ? 0 : -1;
		}
		return b == null ? 1 : a.compareTo(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		return compareTo((Dimension) o) == 0;
	}

	@Override
	public int hashCode() {
		// A null side counts as 0 here, so null x 5 and 0 x 5 share a hash even though equals
		// tells them apart.
		return 31 * (width != null ? width : 0) + (height != null ? height : 0);
	}

	@Override
	public String toString() {
		// A null side prints as "null", for example "640xnull".
		return width + "x" + height;
	}
}
