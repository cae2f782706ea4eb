/*
 * Gathers verdicts and reasons from several verification checks into one serializable Lombok data
 * object, keeping each check's verdict next to its reason.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.Data;

@Data
public class VerificationStatus implements Serializable {
  /**
   * A fixed version ID keeps previously serialized instances readable for as long as this value is
   * unchanged.
   */
  private static final long serialVersionUID = 156963L;

  private String AAReason;
  /**
   * Starts as an empty result rather than null, so the getter returns an instance until a setter
   * replaces it.
   */
  private ActiveAuthenticationResult AAResult = new ActiveAuthenticationResult();
  private String AAVerdict;
  private Certificate[] certificateChain;
  private String CSReason;
  private String CSVerdict;
  private String DSReason;
  private String DSVerdict;
  private String EACCAReason;
  private EACCAResult EACCAResult = new EACCAResult();
  private String EACCAVerdict;
  private String HTReason;
  private String HTVerdict;
}
