/*
 * Models one document-reading session as a serializable, cloneable bean. It holds identifiers,
 * dates, device and app details, and the results of the NFC, OCR and visual-zone stages, and
 * declares the names of its named queries and their parameter keys as constants. Creation and
 * expiry are each kept twice, as milliseconds and as a Date, and the getters prefer the
 * millisecond value. saveState and restoreState form a memento pair: saveState takes deep copies
 * of a subset of fields, and restoreState accepts only a state whose token matches this session's
 * token.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ReadIDSession implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;
  

  
  /**
   * The query-name constants share the ReadIDSession_ prefix. The QUERY_PARAMETER_ constants
   * further down hold the parameter keys.
   */
  public static final String QUERY_SESSIONS = "ReadIDSession_Sessions";
  public static final String QUERY_SESSIONS_FOR_ACCOUNT = "ReadIDSession_SessionsForAccount";
  public static final String QUERY_COUNT = "ReadIDSession_Count";
  public static final String QUERY_COUNT_FOR_ACCOUNT = "ReadIDSession_CountForAccount";
  public static final String QUERY_SESSION_IDS = "ReadIDSession_SessionIds";
  public static final String QUERY_SESSION_IDS_FOR_ACCOUNT = "ReadIDSession_SessionIdsForAccount";
  public static final String QUERY_SESSION_IDS_WHERE_FINISHED = "ReadIDSession_SessionIds_WhereFinished";
  public static final String QUERY_SESSION_IDS_FOR_ACCOUNT_WHERE_FINISHED = "ReadIDSession_SessionIdsForAccount_WhereFinished";
  public static final String QUERY_SESSION_BY_ID = "ReadIDSession_SessionById";
  public static final String QUERY_SESSION_EXISTS = "ReadIDSession_SessionExists";
  public static final String QUERY_SESSIONS_BY_ID = "ReadIDSession_SessionsById";
  public static final String QUERY_BULK_DELETE_SESSIONS = "ReadIDSession_BulkDelete";
  @Deprecated
  public static final String QUERY_OLD_SESSIONS = "ReadIDSession_OldSessions";
  public static final String QUERY_OLD_SESSIONS_TIMESTAMP = "ReadIDSession_OldSessions_timestamp";
  public static final String QUERY_PARAMETER_SESSION_ID = "sessionId";
  public static final String QUERY_PARAMETER_SESSION_IDS = "sessionIds";
  public static final String QUERY_PARAMETER_ACCOUNT_ID = "accountId";
  @Deprecated
  public static final String QUERY_PARAMETER_DATE = "date";
  public static final String QUERY_PARAMETER_TIMESTAMP = "timestamp";
  public static final String QUERY_PARAMETER_FINISHED = "finished";
  
  private static final long MAX_SESSION_EXPIRY_TIME = 72000000L;
  
  /**
   * Fields without a modifier are package-private, so classes in this package, such as
   * ReadIDSessionInternalStateProxy, read and write them directly rather than through the
   * accessors.
   */
  String instanceId;
  String clientId;
  String deviceId;
  String sessionId;
  SessionType sessionType;
  String customerApplicationReference;
  String opaqueId;

  /**
   * These Date fields are fallbacks. The getters use them only while the matching millisecond
   * field is 0.
   */
  Date creationDate;
  Date expiryDate;
  App app;
  DeviceInfo deviceInfo;
  Lib lib;
  NFCSession nfcSession;
  MRZOCR mrzOcr;
  OCRSession ocrSession;
  DocumentContent documentContent;
  ConsolidatedIdentityData consolidatedIdentityData;
  private NFC nfc;
  
  VIZ viz;
  
  VIZSession vizSession;
  VIZImages vizImages;
  /**
   * Starts as an empty list, so getExceptions returns a non-null list unless setExceptions(null)
   * has been called.
   */
  List<ExceptionLogItem> exceptions = new ArrayList<>();
  /**
   * A value of 0 means unset. As a consequence, an instant exactly at the epoch cannot be told
   * apart from no date.
   */
  long expiryTimeMillis;
  long creationTimeMillis;
  Chip chip;
  
  Set<DGsEnum> icaoDgsFilter;
  
  /**
   * An opaque object with no accessor on this class. It is reached only through
   * ReadIDSessionInternalStateProxy.
   */
  Object internalState;
  
  public App getApp() {
    return this.app;
  }
  
  public Chip getChip() {
    return this.chip;
  }
  
  public String getClientId() {
    return this.clientId;
  }
  
  public ConsolidatedIdentityData getConsolidatedIdentityData() {
    return this.consolidatedIdentityData;
  }
  
  /**
   * Returns a new Date built from creationTimeMillis, so changing the returned object leaves the
   * session unchanged. For example, millis 1000 gives new Date(1000). When millis is 0, the method
   * returns the stored creationDate reference itself.
   */
  public Date getCreationDate() {
    if (0L != this.creationTimeMillis) {
      return new Date(this.creationTimeMillis);
    }
    return this.creationDate;
  }
  
  public String getCustomerApplicationReference() {
    return this.customerApplicationReference;
  }
  
  public String getDeviceId() {
    return this.deviceId;
  }
  
  public DeviceInfo getDeviceInfo() {
    return this.deviceInfo;
  }
  
  public DocumentContent getDocumentContent() {
    return this.documentContent;
  }
  
  /**
   * Returns the live list, so callers that add or remove items change the session directly.
   */
  public List<ExceptionLogItem> getExceptions() {
    return this.exceptions;
  }
  
  public Date getExpiryDate() {
    if (0L != this.expiryTimeMillis) {
      return new Date(this.expiryTimeMillis);
    }
    return this.expiryDate;
  }
  
  public String getInstanceId() {
    return this.instanceId;
  }
  
  public Lib getLib() {
    return this.lib;
  }
  
  /**
   * Creates and stores an empty NFCSession on first access, so this method never returns null.
   * Because of this side effect, a later saveState snapshots a non-null NFC session even if no NFC
   * result was ever set.
   */
  public NFCSession getNFCSession() {
    if (this.nfcSession == null) {
      this.nfcSession = new NFCSession();
    }
    return this.nfcSession;
  }
  
  public OCRSession getOCRSession() {
    return this.ocrSession;
  }
  
  public String getOpaqueId() {
    return this.opaqueId;
  }
  
  public String getSessionId() {
    return this.sessionId;
  }
  
  public VIZSession getVIZSession() {
    return this.vizSession;
  }
  
  public void setApp(App app) {
    this.app = app;
  }
  
  public void setChip(Chip chip) {
    this.chip = chip;
  }
  
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }
  
  public void setConsolidatedIdentityData(ConsolidatedIdentityData consolidatedIdentityData) {
    this.consolidatedIdentityData = consolidatedIdentityData;
  }
  
  /**
   * Write-once: the method throws if either creation field is already set. Passing null while both
   * are unset leaves them unset, so a later non-null call still succeeds. A Date at the epoch
   * leaves millis at 0 but sets creationDate, which still blocks any further call. The stored Date
   * is a fresh copy of the argument.
   */
  public void setCreationDate(Date creationDate) {
    if ((0L != this.creationTimeMillis) || (this.creationDate != null)) {
      throw new IllegalStateException("Creation time cannot be changed after the fact");
    }
    if (creationDate == null) {
      this.creationTimeMillis = 0L;
      this.creationDate = null;
    } else {
      this.creationTimeMillis = creationDate.getTime();
      this.creationDate = new Date(this.creationTimeMillis);
    }
  }
  
  public void setCustomerApplicationReference(String customerApplicationReference) {
    this.customerApplicationReference = customerApplicationReference;
  }
  
  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }
  
  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }
  
  public void setDocumentContent(DocumentContent documentContent) {
    this.documentContent = documentContent;
  }
  
  public void setExceptions(List<ExceptionLogItem> exceptions) {
    this.exceptions = exceptions;
  }
  
  /**
   * Unlike creation, expiry can be replaced any number of times. Null clears both fields, and a
   * non-null Date is stored as a fresh copy.
   */
  public void setExpiryDate(Date expiryDate) {
    if (expiryDate == null) {
      this.expiryTimeMillis = 0L;
      this.expiryDate = null;
    } else {
      this.expiryTimeMillis = expiryDate.getTime();
      this.expiryDate = new Date(this.expiryTimeMillis);
    }
  }
  
  public void setInstanceId(String instanceId) {
    this.instanceId = instanceId;
  }
  
  public void setLib(Lib lib) {
    this.lib = lib;
  }
  
  public void setNFCSession(NFCSession nfcSession) {
    this.nfcSession = nfcSession;
  }
  
  public void setOCRSession(OCRSession ocrSession) {
    this.ocrSession = ocrSession;
  }
  
  /**
   * Null is allowed, and lengths up to 255 are accepted: 255 characters pass and 256 throw.
   * restoreState assigns opaqueId directly and does not run this check.
   */
  public void setOpaqueId(String opaqueId) {
    if ((opaqueId != null) && (opaqueId.length() > 255)) {
      throw new IllegalArgumentException("OpaqueId cannot be longer that 255 characters");
    }
    this.opaqueId = opaqueId;
  }
  
  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }
  
  public void setVIZSession(VIZSession vizSession) {
    this.vizSession = vizSession;
  }
  
  /**
   * documentMetadata is not included in the saveState snapshot, so restoreState leaves it
   * unchanged.
   */
  private DocumentMetadata documentMetadata;
  
  public DocumentMetadata getDocumentMetadata() {
    return this.documentMetadata;
  }
  
  public void setDocumentMetadata(DocumentMetadata documentMetadata) {
    this.documentMetadata = documentMetadata;
  }
  
  public NFC getNFC() {
    return this.nfc;
  }
  
  public void setNFC(NFC nfc) {
    this.nfc = nfc;
  }
  
  NFCReadingConfiguration nfcReadingConfiguration;
  
  @Deprecated
  public NFCReadingConfiguration getNFCReadingConfiguration() {
    return this.nfcReadingConfiguration;
  }
  
  @Deprecated
  public void setNFCReadingConfiguration(NFCReadingConfiguration nfcReadingConfiguration) {
    this.nfcReadingConfiguration = nfcReadingConfiguration;
  }
  
  public MRZOCR getMrzOCR() {
    return this.mrzOcr;
  }
  
  public void setMrzOCR(MRZOCR mrzOcr) {
    this.mrzOcr = mrzOcr;
  }
  
  public SessionType getSessionType() {
    return this.sessionType;
  }
  
  public void setSessionType(SessionType sessionType) {
    this.sessionType = sessionType;
  }
  
  /**
   * Object.clone copies every field shallowly, so the clone shares the exceptions list, the stage
   * objects and the filter set with the original. The clone also copies sammyJankId, so it accepts
   * mementos that the original saved.
   */
  public Object clone() throws CloneNotSupportedException {
    return super.clone();
  }
  
  public Set<DGsEnum> getIcaoDgsFilter() {
    return this.icaoDgsFilter;
  }
  
  public void setIcaoDgsFilter(Set<DGsEnum> icaoDgsFilter) {
    this.icaoDgsFilter = icaoDgsFilter;
  }
  
  public VIZImages getVIZImages() {
    return this.vizImages;
  }
  
  public void setVIZImages(VIZImages vizImages) {
    this.vizImages = vizImages;
  }
  
  public VIZ getViz() {
    return this.viz;
  }
  
  public void setViz(VIZ viz) {
    this.viz = viz;
  }
  
  // Token tying saved states to the session that created them
  private String sammyJankId;
  
  /**
   * Rejects the state with IllegalArgumentException when its token is null or differs from this
   * session's token. A session that has never called saveState has a null token, so it rejects
   * every state. The state's getters return fresh copies, so the same memento can be restored
   * repeatedly without sharing objects. Fields outside the snapshot, such as dates, app and chip,
   * keep their current values.
   */
  public void restoreState(ReadIDSessionState sessionState) {
    if ((sessionState.sammyJankId == null) || (!sessionState.sammyJankId.equals(this.sammyJankId))) {
      throw new IllegalArgumentException("Invalid memento");
    }
    this.sessionId = sessionState.getSessionId();
    this.nfcSession = sessionState.getNFCSession();
    this.ocrSession = sessionState.getOCRSession();
    this.vizSession = sessionState.getVIZSession();
    this.documentContent = sessionState.getDocumentContent();
    this.consolidatedIdentityData = sessionState.getConsolidatedIdentityData();
    this.opaqueId = sessionState.getOpaqueId();
    this.vizImages = sessionState.getVIZImages();
  }
  
  /**
   * Creates the token on the first call and reuses it afterwards, so every state from this session
   * matches it. The state constructor copies the mutable parts, so later changes to the session
   * leave the snapshot unchanged.
   */
  public ReadIDSessionState saveState() {
    if (this.sammyJankId == null) {
      this.sammyJankId = UUID.randomUUID().toString();
    }
    return new ReadIDSessionState(this.sammyJankId, this.sessionId, this.nfcSession, this.ocrSession, this.vizSession, this.documentContent, this.consolidatedIdentityData, this.opaqueId, this.vizImages);
  }
  
  /**
   * This is a non-static inner class, so each state keeps a reference to the ReadIDSession that
   * created it. Serializing a state therefore also serializes that whole session. The private
   * constructor means states come only from saveState.
   */
  public class ReadIDSessionState implements Serializable {
    private static final long serialVersionUID = -7440686633057394826L;
    private String sammyJankId;
    private String sessionId;
    private NFCSession nfcSession;
    private OCRSession ocrSession;
    private VIZSession vizSession;
    private DocumentContent documentContent;
    private ConsolidatedIdentityData consolidatedIdentityData;
    private String opaqueId;
    private VIZImages vizImages;
    
    /**
     * Each non-null stage object is copied with copy(), and a null stays null. The two strings are
     * kept as they are because they are immutable.
     */
    private ReadIDSessionState(String sammyJankId, String sessionId, NFCSession nfcSession, OCRSession ocrSession, VIZSession vizSession, DocumentContent documentContent, ConsolidatedIdentityData consolidatedIdentityData, String opaqueId, VIZImages vizImages) {
      this.sammyJankId = sammyJankId;
      this.sessionId = sessionId;
      this.nfcSession = (nfcSession == null ? null : nfcSession.copy());
      this.ocrSession = (ocrSession == null ? null : ocrSession.copy());
      this.vizSession = (vizSession == null ? null : vizSession.copy());
      this.documentContent = (documentContent == null ? null : documentContent.copy());
      this.consolidatedIdentityData = (consolidatedIdentityData == null ? null : consolidatedIdentityData.copy());
      this.opaqueId = opaqueId;
      this.vizImages = (vizImages != null ? vizImages.copy() : null);
    }

    public String getSessionId() {
      return sessionId;
    }

    /**
     * These getters return a new copy on every call, so callers cannot change what the snapshot
     * holds.
     */
    public NFCSession getNFCSession() {
      return nfcSession == null ? null : nfcSession.copy();
    }

    public OCRSession getOCRSession() {
      return ocrSession == null ? null : ocrSession.copy();
    }
    
    public VIZSession getVIZSession() {
      return vizSession == null ? null : vizSession.copy();
    }

    public DocumentContent getDocumentContent() {
      return this.documentContent == null ? null : documentContent.copy();
    }

    public ConsolidatedIdentityData getConsolidatedIdentityData() {
      return this.consolidatedIdentityData == null ? null : consolidatedIdentityData.copy();
    }

    public String getOpaqueId() {
      return this.opaqueId;
    }
    
    public VIZImages getVIZImages() {
      return this.vizImages == null ? null : this.vizImages.copy();
    }
  }
}
