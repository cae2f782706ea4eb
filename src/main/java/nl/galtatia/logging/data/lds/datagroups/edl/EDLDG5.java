/*
 * Holds an image length and MIME type, written through Lombok setters and compared field by field
 * in the generated equals.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG5 implements Serializable {
    private static final long serialVersionUID = 550909L;
    private Integer imageLength;
    private String mimeType;
}
