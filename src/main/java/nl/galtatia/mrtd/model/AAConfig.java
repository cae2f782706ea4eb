/*
 * Holds the settings for Active Authentication: a public key plus the names of the digest
 * algorithm and the signature algorithm, all set once in the constructor and only read back
 * through getters. Equality and hashing cover all three fields and accept nulls, and the class is
 * Serializable for transport alongside other model objects.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.PublicKey;

import nl.galtatia.mrtd.util.KeyUtils;

/**
 * Active Authentication configuration
 */
public class AAConfig implements Serializable {

  private static final long serialVersionUID = -1813854547075831504L;

  /**
   * None of these three fields is checked on construction, so any of them may be null; toString,
   * hashCode and equals each guard against that.
   */
  private PublicKey publicKey;
  private String digestAlgorithm;
  private String signatureAlgorithm;

  /**
   * Constructs an Active Authentication configuration
   *
   * @param publicKey          the public key
   * @param digestAlgorithm    the algorithm for hashing the challenge
   * @param signatureAlgorithm the algorithm for signing the challenge hash
   */
  public AAConfig(PublicKey publicKey, String digestAlgorithm, String signatureAlgorithm) {
    this.publicKey = publicKey;
    this.digestAlgorithm = digestAlgorithm;
    this.signatureAlgorithm = signatureAlgorithm;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  public String getSignatureAlgorithm() {
    return signatureAlgorithm;
  }

  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result = result.append("AAConfig [");
    // Shows only an algorithm description derived by KeyUtils from the key rather than the key
    // itself, and prints "null" when no key was given.
    result.append("publicKey: ").append(publicKey == null ? "null" : KeyUtils.getDetailedPublicKeyAlgorithm(publicKey));
    result.append(", digestAlgorithm: ").append(digestAlgorithm);
    result.append(", signatureAlgorithm: ").append(signatureAlgorithm);
    result.append("]");
    return result.toString();
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Mixes in the same three fields that equals compares, each null contributing 0, so configs
    // that are equal always hash alike.
    result = prime * result + ((digestAlgorithm == null) ? 0 : digestAlgorithm.hashCode());
    result = prime * result + ((publicKey == null) ? 0 : publicKey.hashCode());
    result = prime * result + ((signatureAlgorithm == null) ? 0 : signatureAlgorithm.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    AAConfig other = (AAConfig) obj;
    if (digestAlgorithm == null) {
      if (other.digestAlgorithm != null) return false;
    } else if (!digestAlgorithm.equals(other.digestAlgorithm)) return false;
    // Keys are compared with the key object's own equals, so two configs match only when their key
    // implementations consider the keys equal.
    if (publicKey == null) {
      if (other.publicKey != null) return false;
    } else if (!publicKey.equals(other.publicKey)) return false;
    if (signatureAlgorithm == null) {
      if (other.signatureAlgorithm != null) return false;
    } else if (!signatureAlgorithm.equals(other.signatureAlgorithm)) return false;
    return true;
  }
}
