/*
 * Bundles one captured VIZ image with the data that goes with it: a description, the capture mode,
 * quality criteria, detected features, the image itself, and the OCR and QR-code session results.
 * The only constructor takes all seven parts, any of which may be null, and setters can replace
 * them afterwards. equals and hashCode cover all seven fields. The package-private copy method
 * builds a second instance from the copy methods of the parts.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * Record of a captured VIZ image with its capture mode, quality criteria, features and
 * OCR and QR-code sessions.
 *
 */
public class VIZImage implements Serializable {
  /**
   * Writing an instance with Java serialization also writes each non-null part, so the class of
   * each part must implement Serializable or the write fails.
   */
  private static final long serialVersionUID = 1L;
  private String description;
  private CaptureMode captureMode;
  private QualityCriteria qualityCriteria;
  private Features features;
  private Image image;
  private VIZOCRSession vizOCRSession;
  private VIZQRCodeSession vizQRCodeSession;

  public VIZImage(String description, CaptureMode captureMode, QualityCriteria qualityCriteria,
                  Features features, Image image,
                  VIZOCRSession vizOCRSession,
                  VIZQRCodeSession vizQRCodeSession) {
    this.description = description;
    this.captureMode = captureMode;
    this.qualityCriteria = qualityCriteria;
    this.features = features;
    this.image = image;
    this.vizOCRSession = vizOCRSession;
    this.vizQRCodeSession = vizQRCodeSession;
  }

  // Getter for description
  public String getDescription() {
    return description;
  }

  // Setter for description
  public void setDescription(String description) {
    this.description = description;
  }

  // Getter for captureMode
  public CaptureMode getCaptureMode() {
    return captureMode;
  }

  // Setter for captureMode
  public void setCaptureMode(CaptureMode captureMode) {
    this.captureMode = captureMode;
  }

  // Getter for qualityCriteria
  public QualityCriteria getQualityCriteria() {
    return qualityCriteria;
  }

  // Setter for qualityCriteria
  public void setQualityCriteria(QualityCriteria qualityCriteria) {
    this.qualityCriteria = qualityCriteria;
  }

  // Getter for features
  public Features getFeatures() {
    return features;
  }

  // Setter for features
  public void setFeatures(Features features) {
    this.features = features;
  }

  // Getter for image
  public Image getImage() {
    return image;
  }

  // Setter for image
  public void setImage(Image image) {
    this.image = image;
  }

  // Getter for vizOCRSession
  public VIZOCRSession getVIZOCRSession() {
    return vizOCRSession;
  }

  // Setter for vizOCRSession
  public void setVIZOCRSession(VIZOCRSession vizOCRSession) {
    this.vizOCRSession = vizOCRSession;
  }

  // Getter for vizQRCodeSession
  public VIZQRCodeSession getVIZQRCodeSession() {
    return vizQRCodeSession;
  }

  // Setter for vizQRCodeSession
  public void setVIZQRCodeSession(VIZQRCodeSession vizQRCodeSession) {
    this.vizQRCodeSession = vizQRCodeSession;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    VIZImage vizImage = (VIZImage) o;
    // captureMode is compared by reference with ==; every other field goes through Objects.equals,
    // which treats two nulls as equal.
    return Objects.equals(description, vizImage.description) &&
            captureMode == vizImage.captureMode &&
            Objects.equals(qualityCriteria, vizImage.qualityCriteria) &&
            Objects.equals(features, vizImage.features) &&
            Objects.equals(image, vizImage.image) &&
            Objects.equals(vizOCRSession, vizImage.vizOCRSession) &&
            Objects.equals(vizQRCodeSession, vizImage.vizQRCodeSession);
  }

  @Override
  public int hashCode() {
    // Objects.hash folds the seven values with multiplier 31 from a start of 1, with null counting
    // as 0. It stays consistent with equals only as long as each part's own equals and hashCode
    // agree.
    return Objects.hash(description, captureMode, qualityCriteria, features, image, vizOCRSession,
            vizQRCodeSession);
  }

  @Override
  public String toString() {
    return "VIZImage{" +
            ", description='" + description + "'" +
            ", captureMode=" + captureMode +
            ", qualityCriteria=" + qualityCriteria +
            ", features=" + features +
            ", image=" + image +
            ", vizOCRSession=" + vizOCRSession +
            ", vizQRCodeSession=" + vizQRCodeSession +
            "}";
  }

  VIZImage copy() {
    // Builds the new instance from each part's own copy method wherever that part is non-null.
    // description and captureMode pass over as the same references. The image branch yields
    // this.image in both cases, so the original and the copy share one Image object.
    VIZImage result = new VIZImage(this.getDescription(), this.captureMode,
            this.qualityCriteria == null? null: this.qualityCriteria.copy(),
            this.features == null ? null : this.features.copy(),
            this.image == null? null: this.image,
            this.vizOCRSession == null ? null : this.vizOCRSession.copy(),
            this.vizQRCodeSession == null ? null : this.vizQRCodeSession.copy());
    return result;
  }
}
