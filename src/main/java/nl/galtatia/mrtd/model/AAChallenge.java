package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Arrays;

import nl.galtatia.mrtd.util.Hex;

/**
 * A response to a request for an Active Authentication challenge.
 */
public class AAChallenge implements Serializable {

  private static final long serialVersionUID = -6116334664202219877L;

  /**
   * The session ID for the Active Authentication operation.
   */
  private final String sessionId;

  /**
   * The Active Authentication challenge.
   */
  private final byte[] challenge;

  /**
   * The expiry time of the challenge.
   */
  private final long expiryTime;

  /**
   * Constructs a new response.
   *
   * @param sessionId the session ID
   * @param challenge the Active Authentication challenge
   * @param expiryTime when it expires
   */
  public AAChallenge(String sessionId, byte[] challenge, long expiryTime) {
    this.sessionId = sessionId;
    // A null challenge stays null; any other array is copied, so later changes to the caller's
    // array do not reach this object.
    if (challenge == null) {
      this.challenge = null;
    } else {
      this.challenge = new byte[challenge.length];
      System.arraycopy(challenge, 0, this.challenge, 0, challenge.length);
    }
    this.expiryTime = expiryTime;
  }

  /**
   * Gets the session ID.
   *
   * @return the session ID
   */
  public String getSessionId() {
    return sessionId;
  }


  /**
   * Gets the challenge.
   *
   * @return the challenge
   */
  public byte[] getChallenge() {
    // A fresh copy is returned each time, so callers cannot alter the stored challenge.
    if (challenge == null) {
      return null;
    }
    byte[] result = new byte[challenge.length];
    System.arraycopy(challenge, 0, result, 0, challenge.length);
    return result;
  }

  /**
   * Gets the expiry time.
   *
   * @return the expiry time
   */
  public long getExpiryTime() {
    return expiryTime;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("sessionId: ").append(sessionId);
    // The challenge is printed in full as hex.
    result.append(", challenge: ").append(Hex.bytesToHexString(challenge));
    result.append(", expiryTime: ").append(expiryTime);
    return "AAChallenge [" + result + "]";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Arrays.hashCode and Arrays.equals compare the challenge by content, not by reference, which
    // keeps the two methods consistent.
    result = prime * result + Arrays.hashCode(challenge);
    result = prime * result + (int) (expiryTime ^ (expiryTime >>> 32));
    result = prime * result + ((sessionId == null) ? 0 : sessionId.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    AAChallenge other = (AAChallenge) obj;
    if (!Arrays.equals(challenge, other.challenge)) return false;
    if (expiryTime != other.expiryTime) return false;
    if (sessionId == null) {
      if (other.sessionId != null) return false;
    } else if (!sessionId.equals(other.sessionId)) return false;
    return true;
  }
}
