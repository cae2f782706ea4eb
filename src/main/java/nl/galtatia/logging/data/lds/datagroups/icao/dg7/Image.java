/*
 * Serializable value holding an image's height, width, MIME type and record length; Lombok
 * generates the static factory of(height, mimetype, recordLength, width), plus equals, hashCode
 * and toString.
 */
package nl.galtatia.logging.data.lds.datagroups.icao.dg7;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@AllArgsConstructor(staticName = "of")
@EqualsAndHashCode
@ToString
public class Image implements Serializable {
    private static final long serialVersionUID = 516624L;

    private Integer height;

    private String mimetype;

    private Long recordLength;

    private Integer width;
}
