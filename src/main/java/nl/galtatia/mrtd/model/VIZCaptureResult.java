/*
 * Carries the outcome of one VIZ page capture: the name of the capture configuration used, two
 * Long times and a count of full-resolution attempts. Values arrive through the factory, the full
 * constructor, or the empty constructor plus setters, with no checks, so any field may be null.
 * equals, hashCode and toString read the same four fields, so a new field must be added to all
 * three.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * These are the results of a VIZ-page capture session.
 *
 */
public class VIZCaptureResult implements Serializable {
  /**
   * Uses the same explicit serial version number as VIZCaptureRequest; serialization compares it
   * per class only, so the shared value ties the two classes to nothing.
   */
  private static final long serialVersionUID = 5261342L;
  private String pageCaptureConfigurationName;


  private Long documentFirstSeenAfter;
  private Long documentCapturedAfter;
  private Integer numberOfFullResAttempts;

  /**
   * Forwards its four arguments to the full constructor in the same order. The two Long times sit
   * next to each other, so swapping them compiles without any warning.
   */
  public static VIZCaptureResult of(String pageCaptureConfigurationName, Long documentFirstSeenAfter,
      Long documentCapturedAfter, Integer numberOfFullResAttempts) {
    return new VIZCaptureResult(pageCaptureConfigurationName, documentFirstSeenAfter,
        documentCapturedAfter, numberOfFullResAttempts);
  }

  /**
   * Leaves all four fields null until the setters run.
   */
  public VIZCaptureResult() {
  }

  public VIZCaptureResult(String pageCaptureConfigurationName, Long documentFirstSeenAfter,
      Long documentCapturedAfter, Integer numberOfFullResAttempts) {
    this.pageCaptureConfigurationName = pageCaptureConfigurationName;
    this.documentFirstSeenAfter = documentFirstSeenAfter;
    this.documentCapturedAfter = documentCapturedAfter;
    this.numberOfFullResAttempts = numberOfFullResAttempts;
  }

  public String getPageCaptureConfigurationName() {
    return pageCaptureConfigurationName;
  }

  public Long getDocumentFirstSeenAfter() {
    return documentFirstSeenAfter;
  }

  public Long getDocumentCapturedAfter() {
    return documentCapturedAfter;
  }

  public Integer getNumberOfFullResAttempts() {
    return numberOfFullResAttempts;
  }

  public void setPageCaptureConfigurationName(String pageCaptureConfigurationName) {
    this.pageCaptureConfigurationName = pageCaptureConfigurationName;
  }

  public void setDocumentFirstSeenAfter(Long documentFirstSeenAfter) {
    this.documentFirstSeenAfter = documentFirstSeenAfter;
  }

  public void setDocumentCapturedAfter(Long documentCapturedAfter) {
    this.documentCapturedAfter = documentCapturedAfter;
  }

  public void setNumberOfFullResAttempts(Integer numberOfFullResAttempts) {
    this.numberOfFullResAttempts = numberOfFullResAttempts;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    VIZCaptureResult other = (VIZCaptureResult) obj;
    // Each field is compared in a null-safe way: two nulls match, null against a value fails, and
    // otherwise equals on the boxed value decides.
    if (documentCapturedAfter == null) {
      if (other.documentCapturedAfter != null) {
        return false;
      }
    } else if (!documentCapturedAfter.equals(other.documentCapturedAfter)) {
      return false;
    }
    if (documentFirstSeenAfter == null) {
      if (other.documentFirstSeenAfter != null) {
        return false;
      }
    } else if (!documentFirstSeenAfter.equals(other.documentFirstSeenAfter)) {
      return false;
    }
    if (numberOfFullResAttempts == null) {
      if (other.numberOfFullResAttempts != null) {
        return false;
      }
    } else if (!numberOfFullResAttempts.equals(other.numberOfFullResAttempts)) {
      return false;
    }
    if (pageCaptureConfigurationName == null) {
      if (other.pageCaptureConfigurationName != null) {
        return false;
      }
    } else if (!pageCaptureConfigurationName.equals(other.pageCaptureConfigurationName)) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Folds the four fields with multiplier 31, with null adding 0. With all fields null the
    // result is 31^4 = 923521. With only numberOfFullResAttempts = 3, the steps are 31, 961, then
    // 961 * 31 + 3 = 29794, and finally 29794 * 31 = 923614.
    final int prime = 31;
    int result = 1;
    result =
        prime * result + (documentCapturedAfter == null ? 0 : documentCapturedAfter.hashCode());
    result =
        prime * result + (documentFirstSeenAfter == null ? 0 : documentFirstSeenAfter.hashCode());
    result =
        prime * result + (numberOfFullResAttempts == null ? 0 : numberOfFullResAttempts.hashCode());
    result =
        prime * result
            + (pageCaptureConfigurationName == null ? 0 : pageCaptureConfigurationName.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Prints the fields in the same order as equals and hashCode, which is not their declaration
    // order.
    return "VIZCaptureResult [documentCapturedAfter=" + documentCapturedAfter
        + ", documentFirstSeenAfter=" + documentFirstSeenAfter + ", numberOfFullResAttempts="
        + numberOfFullResAttempts + ", pageCaptureConfigurationName="
        + pageCaptureConfigurationName + "]";
  }
}
