/*
 * Immutable pair of a required flag and a result text, built only through the static factory, with
 * Lombok equality and string form over both.
 */
package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class QualityCriterion {
    private final Boolean required;
    private final String result;

    private QualityCriterion(final Boolean required, final String result) {
        this.required = required;
        this.result = result;
    }

    public static QualityCriterion of(final Boolean required, final String result) {
        return new QualityCriterion(required, result);
    }

}
