/*
 * Holds a nullable width and height and orders instances by the length of the diagonal they span,
 * so sorting goes by overall size rather than by either side. Instances are made only through the
 * static factory, and Lombok supplies field-based equals, hashCode and toString.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Class with two fields width and height, compared by the length of their diagonal.
 */
@EqualsAndHashCode
@ToString
public class Dimension implements Serializable, Comparable<Dimension> {

    private static final long serialVersionUID = 364161L;
    private static final double POW_2 = 2;

    private Integer width;
    private Integer height;

    private Dimension(Integer width, Integer height) {
        this.width = width;
        this.height = height;
    }

    public static Dimension of(Integer width, Integer height) {
        return new Dimension(width, height);
    }

    @Override
    public int compareTo(Dimension o) {
        Objects.requireNonNull(o, "Provided dimension is null");
        double length1 = length();
        double length2 = o.length();

        // Lengths are compared as doubles, so 3 by 4 and 5 by 0 both give 5.0 and compare as 0,
        // although equals, which checks the fields, tells them apart.
        if (length1 == length2) {
            return 0;
        } else if (length2 < length1) {
            return 1;
        } else {
            return -1;
        }
    }

    public double length() {
        // A null side counts as 0, so a dimension with both sides null has length 0 and sorts
        // first.
        int width = this.width != null ? this.width : 0;
        int height = this.height != null ? this.height : 0;
        return Math.sqrt(Math.pow(width, POW_2) + Math.pow(height, POW_2));
    }
}
