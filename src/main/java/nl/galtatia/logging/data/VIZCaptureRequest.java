/*
 * Holds the settings of one capture request as a mutable Lombok data object; every field is a
 * boxed type, so an unset option stays null instead of false.
 */
package nl.galtatia.logging.data;

import lombok.Data;

@Data
public class VIZCaptureRequest {
    private String description;
    private Boolean requireSharpImage;
    private Boolean requireNoGlareOnDocument;
    private Boolean requireNoFingerOnDocument;
    private Boolean requireMRZ;
    private Boolean requireFaceImage;
    private Boolean requireQRCode;
    private Boolean allowLoweringQualityRequirements;
    private Boolean allowDisregardingFaceImageRequirement;
    private Boolean allowDisregardingMRZRequirement;
    private Boolean allowDisregardingQRCodeRequirement;
    private String mrzValidation;
    /**
     * A boxed Long, so a missing value stays null rather than defaulting to 0.
     */
    private Long allowManualCaptureAfter;
}
