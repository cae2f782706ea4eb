/*
 * Holds three values set through Lombok setters, with equals, hashCode and toString generated over
 * all of them.
 */
package nl.galtatia.logging.data.lds.datagroups.edl;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class EDLDG12 implements Serializable {
    private static final long serialVersionUID = 82085L;
    private String method;
    private String saiBitString;
    private Integer saiLength;
}
