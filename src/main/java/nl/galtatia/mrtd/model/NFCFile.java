/*
 * Stores one file read from a chip as a short file identifier plus its raw content, with identity
 * based only on that identifier.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public class NFCFile implements Serializable {

  public void setFid(short fid) {
    this.fid = fid;
  }

  public short getFid() {
    return fid;
  }

  public void setContent(byte[] content) {
    this.content = content;
  }

  public byte[] getContent() {
    return content;
  }

  @Override
  public int hashCode() {
    return fid;
  }

  @Override
  public boolean equals(Object other) {
    // Two files with the same fid are equal whatever their content, and this matches hashCode,
    // which returns fid itself; a HashSet therefore refuses a second file with a fid it already
    // holds.
    if (other instanceof NFCFile) {
      NFCFile otherNFCFile = (NFCFile)other;
      return this.fid == otherNFCFile.fid;
    }
    return super.equals(other);
  }

  /**
   * Creates a copy of this file.
   *
   * @return A deep copy.
   */
  NFCFile copy() {
    NFCFile result = new NFCFile();
    result.setFid(getFid());
    byte[] content = getContent();
    if (content != null) {
      result.setContent(Arrays.copyOf(content, content.length));
    }
    return result;
  }

  short fid;
  byte[] content;

  private static final long serialVersionUID = 1;

}
