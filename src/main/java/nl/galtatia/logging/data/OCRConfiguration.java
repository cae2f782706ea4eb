/*
 * Serializable record of OCR settings filled through Lombok setters; every field starts null, and
 * the setter stores the given allowedSizes array reference without copying it.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class OCRConfiguration implements Serializable {
    private static final long serialVersionUID = 546890L;

    private Dimension[] allowedSizes;
    private Boolean defaultCorrectnessCriterionUsed;
    private Integer diligence;
    private String focusMode;
    private String scaleMode;

    /**
     * Default constructor.
     */
    public OCRConfiguration() {
    }
}
