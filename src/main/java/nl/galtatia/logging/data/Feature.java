/*
 * Pairs a nullable flag saying whether a feature is required with a text result, created through
 * the static factory, with setters on both fields and field-based equals, hashCode and toString.
 */
package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@ToString
@EqualsAndHashCode
public class Feature {

    @Setter
    private Boolean required;
    @Setter
    private String result;

    private Feature(Boolean required, String result) {
        this.required = required;
        this.result = result;
    }

    public static Feature of(Boolean required, String result) {
        return new Feature(required, result);
    }
}
