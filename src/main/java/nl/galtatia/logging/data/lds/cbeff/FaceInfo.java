package nl.galtatia.logging.data.lds.cbeff;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The face records of a biometric data block, as the log keeps them.
 */
@Data
@AllArgsConstructor(staticName = "of")
public class FaceInfo implements Serializable {
    private static final long serialVersionUID = 811203L;

    /**
     * of() takes the list as given. The field may be null.
     */
    private List<FaceImageInfo> faceImageInfos;
}
