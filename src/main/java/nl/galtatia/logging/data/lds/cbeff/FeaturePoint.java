/*
 * A facial feature point, identified by its major and minor code and placed at x and y; Lombok
 * supplies the accessors and an of factory taking the fields in declaration order.
 */
package nl.galtatia.logging.data.lds.cbeff;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A facial feature point: its code and position.
 */
@Data
@AllArgsConstructor(staticName = "of")
public class FeaturePoint implements Serializable {
    private static final long serialVersionUID = 811204L;

    private Integer majorCode;
    private Integer minorCode;
    private Integer x;
    private Integer y;
}
