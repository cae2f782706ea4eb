/*
 * Groups three image-quality checks, for glare, sharpness and finger presence, each held as a
 * QualityCriterion. Equality and hashing compare all three checks with null-safe logic, and copy
 * builds a new holder from the current values.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class QualityCriteria implements Serializable {
  private static final long serialVersionUID = 1L;
  
  private QualityCriterion noGlare;
  private QualityCriterion sharpImage;
  private QualityCriterion noFinger;
  
  
  public QualityCriteria(QualityCriterion noGlare, QualityCriterion sharpImage, QualityCriterion noFinger) {
    this.noGlare = noGlare;
    this.sharpImage = sharpImage;
    this.noFinger = noFinger;
  }

  public QualityCriterion getNoGlare() {
    return this.noGlare;
  }

  public void setNoGlare(QualityCriterion noGlare) {
    this.noGlare = noGlare;
  }

  public QualityCriterion getSharpImage() {
    return this.sharpImage;
  }

  public void setSharpImage(QualityCriterion sharpImage) {
    this.sharpImage = sharpImage;
  }

  public QualityCriterion getNoFinger() {
    return this.noFinger;
  }

  public void setNoFinger(QualityCriterion noFinger) {
    this.noFinger = noFinger;
  }

  /**
   * Two null criteria count as equal. A null criterion never equals a non-null one. The getClass
   * comparison means an instance of a subclass is never equal to a plain QualityCriteria.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    QualityCriteria other = (QualityCriteria) obj;
    if (this.noGlare != null ? !this.noGlare.equals(other.noGlare) : other.noGlare != null) {
      return false;
    }
    if (this.sharpImage != null ? !this.sharpImage.equals(other.sharpImage) : other.sharpImage != null) {
      return false;
    }
    if (this.noFinger != null ? !this.noFinger.equals(other.noFinger) : other.noFinger != null) {
      return false;
    }
    return true;
  }
  
  /**
   * Folds the criteria in the same order that equals checks them, starting from 0 with multiplier
   * 31, and a null criterion adds 0. This keeps hashCode consistent with equals.
   */
  public int hashCode() {
    int result = 0;
    result = 31 * result + (this.noGlare != null ? this.noGlare.hashCode() : 0);
    result = 31 * result + (this.sharpImage != null ? this.sharpImage.hashCode() : 0);
    result = 31 * result + (this.noFinger != null ? this.noFinger.hashCode() : 0);
    return result;
  }
  
  public String toString() {
    return "QualityCriteria[" + "noGlare=" + this.noGlare + ", sharpImage=" + this.sharpImage + ", noFinger=" + this.noFinger + ']';
  }
  
  /**
   * Package-private shallow copy. The new holder references the same QualityCriterion instances,
   * so calling setResult on a criterion taken from the copy also changes the original.
   */
  QualityCriteria copy() {
    return new QualityCriteria(getNoGlare(), getSharpImage(), getNoFinger());
  }
}
