/*
 * Holds the options a caller sends to ask for a VIZ capture: a free-text description, ten nullable
 * Boolean switches, an MRZ validation mode and a manual-capture time. The Boolean switches say
 * which features are required and which requirements may be relaxed. An instance is built in one
 * step through the factory or the full constructor, or through the empty constructor followed by
 * setters. Nothing is checked or defaulted, so any field may stay null. equals, hashCode and
 * toString all read the same thirteen fields, so a new field must be added to each of them as well
 * as to the full constructor and the factory.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * Represents the information about the requirements for the VIZ capture.
 *
 */
public class VIZCaptureRequest implements Serializable {
  /**
   * Mode in which the MRZ should be validated.
   */
  public enum MRZValidation {NO_VALIDATION, ACCESS_CONTROL, FULL}

  /**
   * The explicit serial version fixes the stream identity of this class, so serialized instances
   * stay readable after recompiling as long as the fields stay compatible. Serialization matches
   * this number per class only, so sharing the value with VIZCaptureResult links nothing.
   */
  private static final long serialVersionUID = 5261342L;
  /**
   * Configuration of the VIZ capturing process.
   */
  private String description;
  /**
   * Whether the capture process required acquiring a sharp image.
   */
  private Boolean requireSharpImage;
  /**
   * Whether glare (shine) on the document was not allowed.
   */
  private Boolean requireNoGlareOnDocument;
  /**
   * Whether fingers on the document were not allowed.
   */
  private Boolean requireNoFingerOnDocument;
  /**
   * Whether an MRZ had to be read from the captured image.
   */
  private Boolean requireMRZ;
  /**
   * Whether a QR-code had to be read from the captured image.
   */
  private Boolean requireQRCode;
  /**
   * Whether a face image had to be found in the captured image.
   */
  private Boolean requireFaceImage;
  /**
   * Whether lower-quality images were allowed.
   */
  private Boolean allowLoweringQualityRequirements;
  /**
   * Whether the capture process allowed disregarding a face image requirement.
   */
  private Boolean allowDisregardingFaceImageRequirement;
  /**
   * Whether the capture process allowed disregarding the MRZ requirement.
   */
  private Boolean allowDisregardingMRZRequirement;
  /**
   * Whether the capture process allowed disregarding the QR-code requirement.
   */
  private Boolean allowDisregardingQRCodeRequirement;
  /**
   * The requested MRZ validation mode.
   */
  private MRZValidation mrzValidation;
  /**
   * The time after which manual capture was allowed.
   */
  private Long allowManualCaptureAfter;

  /** Factory method to create a {@link VIZCaptureRequest} instance. **/
  public static VIZCaptureRequest of(String description, Boolean requireSharpImage,
      Boolean requireNoGlareOnDocument, Boolean requireNoFingerOnDocument, Boolean requireMRZ,
      Boolean requireQRCode, Boolean requireFaceImage, Boolean allowLoweringQualityRequirements,
      Boolean allowDisregardingFaceImageRequirement, Boolean allowDisregardingMRZRequirement,
      Boolean allowDisregardingQRCodeRequirement, MRZValidation mrzValidation,
      Long allowManualCaptureAfter) {
    // Passes its thirteen arguments straight to the full constructor in the same order. Ten of
    // them are Booleans, so swapping two of them still compiles and goes unnoticed; the argument
    // order must match the constructor's exactly.
    return new VIZCaptureRequest(description, requireSharpImage, requireNoGlareOnDocument,
        requireNoFingerOnDocument, requireMRZ, requireQRCode, requireFaceImage,
        allowLoweringQualityRequirements, allowDisregardingFaceImageRequirement,
        allowDisregardingMRZRequirement, allowDisregardingQRCodeRequirement, mrzValidation,
        allowManualCaptureAfter);
  }

  /**
   * Leaves every field null until the setters fill them one by one. A caller that unboxes one of
   * the Boolean getters into a plain boolean gets a NullPointerException for any field never set.
   */
  public VIZCaptureRequest() {
  }

  public VIZCaptureRequest(String description, Boolean requireSharpImage,
      Boolean requireNoGlareOnDocument, Boolean requireNoFingerOnDocument, Boolean requireMRZ,
      Boolean requireQRCode, Boolean requireFaceImage, Boolean allowLoweringQualityRequirements,
      Boolean allowDisregardingFaceImageRequirement, Boolean allowDisregardingMRZRequirement,
      Boolean allowDisregardingQRCodeRequirement, MRZValidation mrzValidation,
      Long allowManualCaptureAfter) {
    // Stores each argument exactly as given, with no null check or default, so a null argument
    // reads back as null from its getter.
    this.description = description;
    this.requireSharpImage = requireSharpImage;
    this.requireNoGlareOnDocument = requireNoGlareOnDocument;
    this.requireNoFingerOnDocument = requireNoFingerOnDocument;
    this.requireMRZ = requireMRZ;
    this.requireQRCode = requireQRCode;
    this.requireFaceImage = requireFaceImage;
    this.allowLoweringQualityRequirements = allowLoweringQualityRequirements;
    this.allowDisregardingFaceImageRequirement = allowDisregardingFaceImageRequirement;
    this.allowDisregardingMRZRequirement = allowDisregardingMRZRequirement;
    this.allowDisregardingQRCodeRequirement = allowDisregardingQRCodeRequirement;
    this.mrzValidation = mrzValidation;
    this.allowManualCaptureAfter = allowManualCaptureAfter;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setRequireSharpImage(Boolean requireSharpImage) {
    this.requireSharpImage = requireSharpImage;
  }

  public void setRequireNoGlareOnDocument(Boolean requireNoGlareOnDocument) {
    this.requireNoGlareOnDocument = requireNoGlareOnDocument;
  }

  public void setRequireNoFingerOnDocument(Boolean requireNoFingerOnDocument) {
    this.requireNoFingerOnDocument = requireNoFingerOnDocument;
  }

  public void setRequireMRZ(Boolean requireMRZ) {
    this.requireMRZ = requireMRZ;
  }

  public void setRequireQRCode(Boolean requireQRCode) {
    this.requireQRCode = requireQRCode;
  }

  public void setRequireFaceImage(Boolean requireFaceImage) {
    this.requireFaceImage = requireFaceImage;
  }

  public void setAllowLoweringQualityRequirements(Boolean allowLoweringQualityRequirements) {
    this.allowLoweringQualityRequirements = allowLoweringQualityRequirements;
  }

  public void setAllowDisregardingFaceImageRequirement(
          Boolean allowDisregardingFaceImageRequirement) {
    this.allowDisregardingFaceImageRequirement = allowDisregardingFaceImageRequirement;
  }

  public void setAllowDisregardingMRZRequirement(Boolean allowDisregardingMRZRequirement) {
    this.allowDisregardingMRZRequirement = allowDisregardingMRZRequirement;
  }

  public void setAllowDisregardingQRCodeRequirement(Boolean allowDisregardingQRCodeRequirement) {
    this.allowDisregardingQRCodeRequirement = allowDisregardingQRCodeRequirement;
  }

  public void setMrzValidation(MRZValidation mrzValidation) {
    this.mrzValidation = mrzValidation;
  }

  public void setAllowManualCaptureAfter(Long allowManualCaptureAfter) {
    this.allowManualCaptureAfter = allowManualCaptureAfter;
  }

  public String getDescription() {
    return description;
  }

  /**
   * Like every getter here, returns the boxed value, which may be null; Boolean.TRUE.equals(...)
   * gives a plain true or false without the risk of unboxing a null.
   */
  public Boolean getRequireSharpImage() {
    return requireSharpImage;
  }

  public Boolean getRequireNoGlareOnDocument() {
    return requireNoGlareOnDocument;
  }

  public Boolean getRequireNoFingerOnDocument() {
    return requireNoFingerOnDocument;
  }

  public Boolean getRequireMRZ() {
    return requireMRZ;
  }

  public Boolean getRequireQRCode() {
    return requireQRCode;
  }

  public Boolean getRequireFaceImage() {
    return requireFaceImage;
  }

  public Boolean getAllowLoweringQualityRequirements() {
    return allowLoweringQualityRequirements;
  }

  public Boolean getAllowDisregardingFaceImageRequirement() {
    return allowDisregardingFaceImageRequirement;
  }

  public Boolean getAllowDisregardingMRZRequirement() {
    return allowDisregardingMRZRequirement;
  }

  public Boolean getAllowDisregardingQRCodeRequirement() {
    return allowDisregardingQRCodeRequirement;
  }

  public MRZValidation getMrzValidation() {
    return mrzValidation;
  }

  public Long getAllowManualCaptureAfter() {
    return allowManualCaptureAfter;
  }

  @Override
  public int hashCode() {
    // Folds the thirteen fields in a fixed order: each step multiplies the running value by 31 and
    // adds the field's hash, with null adding 0. For example, the first step gives 31 * 1 + 1231 =
    // 1262 when allowDisregardingFaceImageRequirement is TRUE, 31 + 1237 = 1268 when it is FALSE,
    // and 31 when it is null.
    final int prime = 31;
    int result = 1;
    result =
        prime * result + (allowDisregardingFaceImageRequirement == null ? 0
            : allowDisregardingFaceImageRequirement.hashCode());
    result =
        prime * result + (allowDisregardingMRZRequirement == null ? 0
            : allowDisregardingMRZRequirement.hashCode());
    result =
        prime * result + (allowDisregardingQRCodeRequirement == null ? 0
            : allowDisregardingQRCodeRequirement.hashCode());
    result =
        prime * result + (allowLoweringQualityRequirements == null ? 0
            : allowLoweringQualityRequirements.hashCode());
    // The int arithmetic wraps on overflow without error after a few steps. That is expected: the
    // only rule is that equal objects give equal results.
    result =
        prime * result + (allowManualCaptureAfter == null ? 0 : allowManualCaptureAfter.hashCode());
    result = prime * result + (description == null ? 0 : description.hashCode());
    // mrzValidation hashes through Enum.hashCode, which is the identity hash of the constant, so
    // the whole result can differ between JVM runs. Hash values must not be stored or compared
    // across processes.
    result = prime * result + (mrzValidation == null ? 0 : mrzValidation.hashCode());
    result =
        prime * result
            + (requireNoFingerOnDocument == null ? 0 : requireNoFingerOnDocument.hashCode());
    result =
        prime * result
            + (requireNoGlareOnDocument == null ? 0 : requireNoGlareOnDocument.hashCode());
    result = prime * result + (requireFaceImage == null ? 0 : requireFaceImage.hashCode());
    result = prime * result + (requireMRZ == null ? 0 : requireMRZ.hashCode());
    result = prime * result + (requireQRCode == null ? 0 : requireQRCode.hashCode());
    result = prime * result + (requireSharpImage == null ? 0 : requireSharpImage.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    // The identity shortcut skips all field comparisons when both references point to the same
    // object.
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // getClass() makes any subclass instance unequal to a plain VIZCaptureRequest, which keeps the
    // relation symmetric between the two.
    if (getClass() != obj.getClass()) {
      return false;
    }
    VIZCaptureRequest other = (VIZCaptureRequest) obj;
    // Each nullable field follows the same pattern: two nulls match, null against a value fails,
    // and otherwise equals decides. So null and Boolean.FALSE count as different, which matches
    // hashCode, where null adds 0 and FALSE adds 1237.
    if (allowDisregardingFaceImageRequirement == null) {
      if (other.allowDisregardingFaceImageRequirement != null) {
        return false;
      }
    } else if (!allowDisregardingFaceImageRequirement
        .equals(other.allowDisregardingFaceImageRequirement)) {
      return false;
    }
    if (allowDisregardingMRZRequirement == null) {
      if (other.allowDisregardingMRZRequirement != null) {
        return false;
      }
    } else if (!allowDisregardingMRZRequirement.equals(other.allowDisregardingMRZRequirement)) {
      return false;
    }
    if (allowDisregardingQRCodeRequirement == null) {
      if (other.allowDisregardingQRCodeRequirement != null) {
        return false;
      }
    } else if (!allowDisregardingQRCodeRequirement.equals(other.allowDisregardingQRCodeRequirement)) {
      return false;
    }
    if (allowLoweringQualityRequirements == null) {
      if (other.allowLoweringQualityRequirements != null) {
        return false;
      }
    } else if (!allowLoweringQualityRequirements.equals(other.allowLoweringQualityRequirements)) {
      return false;
    }
    if (allowManualCaptureAfter == null) {
      if (other.allowManualCaptureAfter != null) {
        return false;
      }
    } else if (!allowManualCaptureAfter.equals(other.allowManualCaptureAfter)) {
      return false;
    }
    if (description == null) {
      if (other.description != null) {
        return false;
      }
    } else if (!description.equals(other.description)) {
      return false;
    }
    // Enum constants are singletons, so == is enough here and also covers both sides being null.
    if (mrzValidation != other.mrzValidation) {
      return false;
    }
    if (requireNoFingerOnDocument == null) {
      if (other.requireNoFingerOnDocument != null) {
        return false;
      }
    } else if (!requireNoFingerOnDocument.equals(other.requireNoFingerOnDocument)) {
      return false;
    }
    if (requireNoGlareOnDocument == null) {
      if (other.requireNoGlareOnDocument != null) {
        return false;
      }
    } else if (!requireNoGlareOnDocument.equals(other.requireNoGlareOnDocument)) {
      return false;
    }
    if (requireFaceImage == null) {
      if (other.requireFaceImage != null) {
        return false;
      }
    } else if (!requireFaceImage.equals(other.requireFaceImage)) {
      return false;
    }
    if (requireMRZ == null) {
      if (other.requireMRZ != null) {
        return false;
      }
    } else if (!requireMRZ.equals(other.requireMRZ)) {
      return false;
    }
    if (requireQRCode == null) {
      if (other.requireQRCode != null) {
        return false;
      }
    } else if (!requireQRCode.equals(other.requireQRCode)) {
      return false;
    }
    if (requireSharpImage == null) {
      if (other.requireSharpImage != null) {
        return false;
      }
    } else if (!requireSharpImage.equals(other.requireSharpImage)) {
      return false;
    }
    // Reached only when all thirteen fields matched.
    return true;
  }

  @Override
  public String toString() {
    // Lists every field in declaration order; a null field prints as the text null.
    return "VIZCaptureRequest [description=" + description + ", requireSharpImage="
        + requireSharpImage + ", requireNoGlareOnDocument=" + requireNoGlareOnDocument
        + ", requireNoFingerOnDocument=" + requireNoFingerOnDocument + ", requireMRZ=" + requireMRZ
        + ", requireQRCode=" + requireQRCode + ", requireFaceImage=" + requireFaceImage
        + ", allowLoweringQualityRequirements=" + allowLoweringQualityRequirements
        + ", allowDisregardingFaceImageRequirement=" + allowDisregardingFaceImageRequirement
        + ", allowDisregardingMRZRequirement=" + allowDisregardingMRZRequirement
        + ", allowDisregardingQRCodeRequirement=" + allowDisregardingQRCodeRequirement
        + ", mrzValidation=" + mrzValidation + ", allowManualCaptureAfter="
        + allowManualCaptureAfter + "]";
  }
}
