/*
 * Holds one checked feature of a document: whether it is required, its area as a Rect, and a
 * PASSED, FAILED or DEGRADED outcome. All three fields are mutable and together define equality,
 * hashing and the text form, while copy builds a separate instance for code in this package.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

public class Feature implements Serializable
{
  private static final long serialVersionUID = 1L;
  
  public enum Result
  {
    PASSED, FAILED, DEGRADED
  }
  
  private boolean required;
  private Rect coordinates;
  private Result result;
  
  public Feature(boolean required, Rect coordinates, Result result)
  {
    this.required = required;
    this.coordinates = coordinates;
    this.result = result;
  }

  public boolean isRequired()
  {
    return required;
  }

  public void setRequired(boolean required)
  {
    this.required = required;
  }

  public Rect getCoordinates()
  {
    return coordinates;
  }
  
  public void setCoordinates(Rect coordinates)
  {
    this.coordinates = coordinates;
  }

  public Result getResult()
  {
    return result;
  }
  
  public void setResult(Result result)
  {
    this.result = result;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if ((o == null) || (getClass() != o.getClass())) return false;

    Feature that = (Feature)o;
    if (required != that.required) return false;
    if (coordinates != null ? !coordinates.equals(that.coordinates) : that.coordinates != null) return false;
    return result == that.result;
  }

  @Override
  public int hashCode()
  {
    // The flag seeds the hash and each field is folded in with factor 31, with null counting as 0;
    // required true with null coordinates and result gives 1, then 31, then 961. Every field is
    // settable, so a change made after storing the object in a hash-based collection changes its
    // hash there.
    int result1 = (required ? 1 : 0);
    result1 = 31*result1 + (coordinates != null ? coordinates.hashCode() : 0);
    result1 = 31*result1 + (result != null ? result.hashCode() : 0);
    return result1;
  }

  @Override
  public String toString()
  {
    final StringBuilder sb = new StringBuilder("Feature[");
    sb.append("required=").append(required);
    sb.append(", coordinates=").append(coordinates);
    sb.append(", result=").append(result);
    sb.append("]");
    return sb.toString();
  }
  
  Feature copy()
  {
    // The area is duplicated through Rect.copy and a null area stays null, while the enum outcome
    // is shared as it is.
    return new Feature(required, coordinates == null ? null : coordinates.copy(), result);
  }
}
