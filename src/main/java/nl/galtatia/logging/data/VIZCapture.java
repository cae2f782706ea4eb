package nl.galtatia.logging.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality on the array field compares contents, not identity.
 */
@EqualsAndHashCode
@ToString
public class VIZCapture {
    @Setter
    @Getter
    // Request for this VIZ capture.
    private VIZCaptureRequest request;
    /**
     * The setter stores the caller's array without copying, so later edits to it change this
     * capture.
     */
    @Setter
    @Getter
    // Allowed pageconfigurations for this scan
    private String[] allowedPageConfigurations;
    @Setter
    @Getter
    // Result of the scan.
    private VIZCaptureResult result;
    @Setter
    @Getter
    // Whether the scan has been completed successfully (or not).
    private String completion;
    @Setter
    @Getter
    // Failure cause of the scan.
    private String failureCause;
    /**
     * Stays null unless the capture was cancelled.
     */
    @Setter
    @Getter
    // Time after which the capture was cancelled.
    private Long cancelledAfter;
}
