/*
 * Holds OCR settings (allowed sizes, a correctness criterion flag, diligence, and focus and scale
 * modes) and gives them value-based equals, hashCode and toString. equals and hashCode first defer
 * to the superclass and then take in the five fields, treating a null allowedSizes and an empty
 * one as the same value.
 */
package nl.galtatia.mrtd.model;

import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class OCRConfiguration extends Timestamped<OCRConfiguration> {
  private Set<Dimension> allowedSizes;
  private Boolean defaultCorrectnessCriterionUsed;
  private Integer diligence;
  private String focusMode;
  private String scaleMode;

  public OCRConfiguration() {
    super(OCRConfiguration.class);
  }

  @Override
  public boolean equals(Object obj) {
    // Equality needs the superclass check to pass and the exact same runtime class, so a subclass
    // instance never equals a plain OCRConfiguration.
    if (this == obj) return true;
    if (!super.equals(obj)) return false;
    if (getClass() != obj.getClass()) return false;
    OCRConfiguration other = (OCRConfiguration) obj;
    // Null and empty count as equal, so null against an empty set passes this field, while a
    // non-empty set must match the other set under Set.equals.
    if (allowedSizes == null || allowedSizes.isEmpty()) {
      if (other.allowedSizes != null && !other.allowedSizes.isEmpty()) return false;
    } else {
      if (other.allowedSizes == null || other.allowedSizes.isEmpty())
        return false;
      else if (!allowedSizes.equals(other.allowedSizes)) return false;
    }
    if (defaultCorrectnessCriterionUsed == null) {
      if (other.defaultCorrectnessCriterionUsed != null) return false;
    } else if (!defaultCorrectnessCriterionUsed.equals(other.defaultCorrectnessCriterionUsed))
      return false;
    if (diligence == null) {
      if (other.diligence != null) return false;
    } else if (!diligence.equals(other.diligence)) return false;
    if (focusMode == null) {
      if (other.focusMode != null) return false;
    } else if (!focusMode.equals(other.focusMode)) return false;
    if (scaleMode == null) {
      if (other.scaleMode != null) return false;
    } else if (!scaleMode.equals(other.scaleMode)) return false;
    return true;
  }

  public Set<Dimension> getAllowedSizes() {
    return allowedSizes;
  }

  public Boolean getDefaultCorrectnessCriterionUsed() {
    return defaultCorrectnessCriterionUsed;
  }

  public Integer getDiligence() {
    return diligence;
  }

  public String getFocusMode() {
    return focusMode;
  }

  public String getScaleMode() {
    return scaleMode;
  }

  @Override
  public int hashCode() {
    // Folds each field into the superclass hash as result = 31 * result + fieldHash; with every
    // field null or empty, the result is super.hashCode() times 31 to the fifth power, which is
    // 28629151.
    final int prime = 31;
    int result = super.hashCode();
    // Uses 0 for a null or empty allowedSizes, which keeps hashCode consistent with equals, since
    // equals treats the two as the same.
    result = prime * result
        + ((allowedSizes == null || allowedSizes.isEmpty()) ? 0 : allowedSizes.hashCode());
    result = prime * result
        + ((defaultCorrectnessCriterionUsed == null) ? 0 : defaultCorrectnessCriterionUsed
            .hashCode());
    result = prime * result + ((diligence == null) ? 0 : diligence.hashCode());
    result = prime * result + ((focusMode == null) ? 0 : focusMode.hashCode());
    result = prime * result + ((scaleMode == null) ? 0 : scaleMode.hashCode());
    return result;
  }

  public void setAllowedSizes(Set<Dimension> allowedSizes) {
    this.allowedSizes = allowedSizes;
  }

  public void setDefaultCorrectnessCriterionUsed(Boolean defaultCorrectnessCriterionUsed) {
    this.defaultCorrectnessCriterionUsed = defaultCorrectnessCriterionUsed;
  }

  public void setDiligence(Integer diligence) {
    this.diligence = diligence;
  }

  public void setFocusMode(String focusMode) {
    this.focusMode = focusMode;
  }

  public void setScaleMode(String scaleMode) {
    this.scaleMode = scaleMode;
  }

  @Override
  public String toString() {
    // Prints the fields as stored, so a null and an empty allowedSizes print differently even
    // though equals treats them alike.
    return "OCRConfiguration [allowedSizes=" + allowedSizes + ", defaultCorrectnessCriterionUsed="
        + defaultCorrectnessCriterionUsed + ", diligence=" + diligence + ", focusMode=" + focusMode
        + ", scaleMode=" + scaleMode + "]";
  }

  private static final long serialVersionUID = 1L;
}
