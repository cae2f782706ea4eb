/*
 * Holds serializable MRTD reader settings: feature toggles, client-server HTTP retry values, NFC
 * buffer and timing sizes, and an access-control priority. Lombok generates only setters,
 * equals/hashCode and toString, so values can be assigned and compared but have no generated
 * getters.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class MRTDConfiguration implements Serializable {

  private static final long serialVersionUID = 79557L;

  private Boolean AAEnabled;

  /**
   * Lombok compares and prints this array by content through Arrays.equals and Arrays.toString,
   * not by reference.
   */
  private int[] allowedFIDs;

  private Boolean BACByDefaultEnabled;

  private String clientServerBaseUrl;

  /**
   * Boxed types here and elsewhere allow null, unlike primitives.
   */
  private Integer clientServerHttpRetries;

  private Integer clientServerHttpWaitPeriod;

  private String CSCAKeyStoreType;

  private Boolean debugModeEnabled;

  private String documentType;

  private Boolean DSCSEnabled;

  private Boolean EACCAEnabled;

  private Boolean extendedLengthAPDUEnabled;

  private Integer extendedLengthMaxBufferBlockSize;

  /**
   * Still takes part in equality and toString despite the deprecation.
   */
  @Deprecated private Integer NFCForegroundDispatchMuteTime;

  private Integer NFCMaxBufferBlockSize;

  private Integer NFCMinimalIsoDepTimeout;

  private Integer NFCReaderModePresenceCheckDelay;

  private Boolean PACEEnabled;

  private String accessControlPriority;
}
