/*
 * Carries the outcome of one capture as a Lombok data object, nesting feature, quality and OCR
 * results beside timing and attempt counters.
 */
package nl.galtatia.logging.data;

import lombok.Data;

@Data
public class VIZCaptureResult {
    private String captureMode;
    private String pageCaptureConfigurationName;
    private Features features;
    private QualityCriteria qualityCriteria;
    private MRZOCR ocrResult;
    private Long documentFirstSeenAfter;
    private Long documentCapturedAfter;
    private Integer numberOfFullResAttempts;
}
