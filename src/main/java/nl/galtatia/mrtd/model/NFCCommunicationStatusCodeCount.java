/*
 * Holds one status code together with how often it occurred, and is normally made through a
 * factory that rejects unusable input.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class NFCCommunicationStatusCodeCount implements Serializable {

  /**
   * Returns null instead of throwing for a null code, a count below 1, or a code that is blank
   * after trimming; for example of(" AB ", 2) stores "AB" with count 2, while of("AB", 0) gives
   * null.
   */
  public static NFCCommunicationStatusCodeCount of(final String statusCode, final int count) {
    if (statusCode == null) return null;
    if (count < 1) return null;
    final String normalizedStatusCode = statusCode.trim();
    if (normalizedStatusCode.isEmpty()) return null;
    return new NFCCommunicationStatusCodeCount(normalizedStatusCode, count);
  }

  public String getStatusCode() {
    return statusCode;
  }

  public int getCount() {
    return count;
  }

  public void setStatusCode(String statusCode) {
    this.statusCode = statusCode;
  }

  public void setCount(int count) {
    this.count = count;
  }

  private String statusCode;
  private int count;

  protected NFCCommunicationStatusCodeCount(String statusCode, int count) {
    this.statusCode = statusCode;
    this.count = count;
  }


  /**
   * Leaves count at 0 and statusCode empty, values the factory would refuse.
   */
  public NFCCommunicationStatusCodeCount() {
    statusCode = "";
  }


  private static final long serialVersionUID = 564965L;

}
