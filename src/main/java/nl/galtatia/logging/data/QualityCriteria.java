/*
 * Holds three QualityCriterion values, each with a Lombok getter and setter, and gets equals,
 * hashCode and toString over all three from Lombok.
 */
package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class QualityCriteria {
    @Setter
    @Getter
    // Sharp image
    private QualityCriterion sharpImage;
    @Setter
    @Getter
    // No glare
    private QualityCriterion noGlare;
    @Setter
    @Getter
    // No finger
    private QualityCriterion noFinger;

    /**
     * Leaves all three criteria null until the setters fill them.
     */
    public QualityCriteria() {

    }

    private QualityCriteria(final QualityCriterion sharpImage, final QualityCriterion noGlare, final QualityCriterion noFinger) {
        this.sharpImage = sharpImage;
        this.noGlare = noGlare;
        this.noFinger = noFinger;
    }

    /**
     * Sets all three criteria in one call through the private constructor, storing arguments, null
     * included, as given.
     */
    public static QualityCriteria of(final QualityCriterion sharpImage, final QualityCriterion noGlare, final QualityCriterion noFinger) {
        return new QualityCriteria(sharpImage, noGlare, noFinger);
    }
}
