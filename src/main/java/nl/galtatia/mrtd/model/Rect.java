/*
 * An immutable rectangle in image coordinates, given by its top left corner x, y and its width and
 * height. equals and hashCode compare all four ints. copy returns a new, equal instance.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * A rectangle in image coordinates: its top left corner and its size.
 */
public class Rect implements Serializable {
	private static final long serialVersionUID = 5526480963370851932L;

	private final int x;
	private final int y;
	private final int width;
	private final int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Rect copy() {
		return new Rect(x, y, width, height);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;
		Rect that = (Rect) o;
		return x == that.x && y == that.y && width == that.width && height == that.height;
	}

	@Override
	public int hashCode() {
		// The order of the fields matters: (1, 2, 0, 0) hashes to ((31 + 2) * 31) * 31 = 31713,
		// but (2, 1, 0, 0) hashes to 60543.
		return ((31 * x + y) * 31 + width) * 31 + height;
	}

	@Override
	public String toString() {
		return "Rect [" + x + ", " + y + ", " + width + "x" + height + "]";
	}
}
