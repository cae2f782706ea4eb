/*
 * Describes one quality check as a pair: whether the check is required, and its outcome as a
 * Result constant. Equality and hashing use both values.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class QualityCriterion implements Serializable {
  private static final long serialVersionUID = 1L;
  
  private boolean required;
  private Result result;

  public QualityCriterion(boolean required, Result result) {
    this.required = required;
    this.result = result;
  }
  
  public boolean isRequired() {
    return this.required;
  }
  
  public void setRequired(boolean required) {
    this.required = required;
  }
  
  public QualityCriterion.Result getResult() {
    return this.result;
  }
  
  public void setResult(QualityCriterion.Result result) {
    this.result = result;
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    QualityCriterion other = (QualityCriterion) obj;
    // The result fields are compared with != because enum constants are singletons. This reference
    // test is enough and also handles null on either side.
    if (this.required != other.required) {
      return false;
    }
    if (this.result != other.result) {
      return false;
    }
    return true;
  }
  
  /**
   * For example, required=true with a null result gives 31*(31*0+1)+0 = 31.
   */
  public int hashCode() {
    int result = 0;
    result = 31 * result + (this.required ? 1 : 0);
    result = 31 * result + (this.result != null ? this.result.hashCode() : 0);
    return result;
  }
  
  public String toString() {
    return "QualityCriterion[" + "required=" + this.required + ", result=" + this.result + ']';
  }
  
  public static enum Result {
    PASSED, FAILED, DEGRADED, DISABLED;
    
    private Result() {}
  }
}
