package nl.galtatia.logging.data.lds.cbeff;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The uncertainty of the pose of the face in the image.
 */
@Data
@AllArgsConstructor(staticName = "of")
public class PoseAngleUncertainty implements Serializable {
    private static final long serialVersionUID = 811206L;

    /**
     * of(pitch, roll, yaw) follows the field order. Keep that order too.
     */
    private Integer pitch;
    private Integer roll;
    private Integer yaw;
}
