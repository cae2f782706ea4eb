package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Each side is optional and may stay null when that side was not captured.
 */
@EqualsAndHashCode
@ToString
public class VIZ {
    @Setter
    @Getter
    // Front image of the VIZ
    private VIZCapture front;
    @Setter
    @Getter
    // Back image of the VIZ
    private VIZCapture back;
    @Setter
    @Getter
    // Custom (not back nor front) image of the VIZ
    private VIZCapture custom;
}
