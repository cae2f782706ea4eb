/*
 * Holds the settings for reading a machine readable travel document: document type, allowed file
 * identifiers, client-server connection values, access control switches (PACE, BAC, AA, DSCS,
 * EAC-CA), extended length APDU use and NFC timing values. createMRTDConfiguration fills a new
 * instance with defaults, and every setting can then be changed through plain setters. Most fields
 * are boxed so that null can mean unset; the dispatch mute time is a primitive int whose setter
 * maps null to 0. equals and hashCode first defer to the Timestamped superclass and treat a null
 * allowed-FID list the same as an empty one.
 */
package nl.galtatia.mrtd.model;

import java.util.LinkedList;
import java.util.List;

public class MRTDConfiguration extends Timestamped<MRTDConfiguration>
{

	/**
	 * The default value for {@link #getNFCForegroundDispatchMuteTime()}
	 */
	public static final int NFC_FOREGROUND_DISPATCH_MUTE_TIME_DEFAULT = 3600;

	/**
	 * The default value for {@link #getNFCMinimalIsoDepTimeout()}
	 */
	public static final int NFC_MINIMAL_ISO_DEP_TIMEOUT_DEFAULT = 30000;

	/**
	 * The default value for {@link #getNFCReaderModePresenceCheckDelay()}
	 */
	public static final int NFC_READER_MODE_PRESENCE_CHECK_DELAY_DEFAULT = 4200;

	/**
	 * Default for getExtendedLengthMaxBufferBlockSize, applied by createMRTDConfiguration.
	 */
	public static final int NFC_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE = 64000;

	/**
	 * Builds a configuration with the ICAO MRTD document type, debug off, BAC by default, AA and
	 * DSCS on, PACE and EAC-CA off, and extended length APDUs off with a 64000 block size. The NFC
	 * values come from the three constants above, and no access control priority is set. Fields
	 * not touched here, such as the allowed FIDs, the CSCA key store type and the client-server
	 * values, stay null.
	 */
	public static MRTDConfiguration createMRTDConfiguration()
	{
		MRTDConfiguration result = new MRTDConfiguration();
		result.setDocumentType(DocumentType.ICAO_MRTD);
		result.setDebugModeEnabled(false);

		result.setNFCMinimalIsoDepTimeout(NFC_MINIMAL_ISO_DEP_TIMEOUT_DEFAULT);
		result.setNFCReaderModePresenceCheckDelay(NFC_READER_MODE_PRESENCE_CHECK_DELAY_DEFAULT);
		result.setNFCForegroundDispatchMuteTime(NFC_FOREGROUND_DISPATCH_MUTE_TIME_DEFAULT);

		result.setPACEEnabled(false);
		result.setBACByDefaultEnabled(true);
		result.setAAEnabled(true);
		result.setDSCSEnabled(true);
		result.setEACCAEnabled(false);

		result.setExtendedLengthAPDUEnabled(false);
		result.setExtendedLengthMaxBufferBlockSize(NFC_DEFAULT_EXTENDED_LENGTH_MAX_BUFFER_BLOCK_SIZE);

		// Null is a real value for this field; equals and hashCode treat it as distinct from every
		// AccessControlPriority constant.
		result.setAccessControlPriority(null);
		return result;
	}

	/**
	 * The four values accessControlPriority can take: two name a pair of protocols and two name a
	 * single protocol.
	 */
	public enum AccessControlPriority
	{
		BAC_PACE,
		PACE_BAC,
		BAC,
		PACE
	}

	/**
	 * Type name of the CSCA key store.
	 */
	private String		CSCAKeyStoreTypeName;
	private DocumentType	documentType;
	/**
	 * Starts null; addAllowedFID creates the list on first use, and equals and hashCode treat null
	 * and empty alike.
	 */
	private List<Short>	allowedFIDs;

	private String		clientServerBaseUrl;
	private Integer		clientServerHttpRetries;
	private Integer		clientServerHttpWaitPeriod;

	public MRTDConfiguration()
	{
		super(MRTDConfiguration.class);
	}

	/**
	 * Whether or not debug mode is enabled.
	 */
	private Boolean isDebugModeEnabled;

	/**
	 * Whether or not PACE can be used.
	 */
	private Boolean isPACEEnabled;

	/**
	 * Whether or not BAC is enabled. BAC will be used by default.
	 */
	private Boolean isBACByDefaultEnabled;

	/**
	 * Whether or not Active Authentication (AA) is to be used.
	 */
	private Boolean isAAEnabled;

	/**
	 * Whether or not Document Signing Certificate is enabled.
	 */
	private Boolean isDSCSEnabled;

	/**
	 * Whether or not Extended Access Control Card Authentication is enabled.
	 */
	private Boolean isEACCAEnabled;

	/**
	 * Whether or not it is allowed to use extended length APDUs.
	 */
	private Boolean isExtendedLengthAPDUEnabled;

	/**
	 * The maximum buffer block size used with extended length APDUs.
	 */
	private Integer extendedLengthMaxBufferBlockSize;

	/**
	 * How many milliseconds reading via NFC should last.
	 */
	private Integer isoDepTimeout;

	/**
	 * The presence check delay for NFC reader mode.
	 */
	private Integer presenceCheckDelay;

	/**
	 * Stays null unless setAccessControlPriority is called, including on instances made by the
	 * factory.
	 */
	private AccessControlPriority accessControlPriority;

	/**
	 * When using the Foreground Dispatch System, repeated discoveries of the same tag
	 * are ignored during this time.
	 */
	private int dispatchMuteTime;

	/**
	 * @return the allowedFIDs
	 */
	public List<Short> getAllowedFIDs()
	{
		// Returns the stored list itself, or null, so changes the caller makes to it also change
		// this configuration and its equals result.
		return allowedFIDs;
	}

	/**
	 * @param allowedFIDs the allowedFIDs to set
	 */
	public void setAllowedFIDs(List<Short> allowedFIDs)
	{
		// Keeps the caller's list reference; a later addAllowedFID appends to that same list, so
		// it must accept add (a List.of or Arrays.asList list would throw
		// UnsupportedOperationException).
		this.allowedFIDs = allowedFIDs;
	}
	/**
	 * @param allowedFID the allowed FID
	 */
	public MRTDConfiguration addAllowedFID(short allowedFID) {
		// Creates the list on demand, so FIDs can be added to a factory-built configuration
		// without calling setAllowedFIDs first.
		if (allowedFIDs == null) {
			allowedFIDs = new LinkedList<>();
		}

		allowedFIDs.add(allowedFID);

		// Returns this so calls can be chained, e.g. config.addAllowedFID(a).addAllowedFID(b)
		// leaves the list as [a, b].
		return this;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Timestamped state is compared first, so two configurations with identical settings but
		// different superclass state are unequal.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		MRTDConfiguration other = (MRTDConfiguration) obj;
		if (CSCAKeyStoreTypeName == null) {
			if (other.CSCAKeyStoreTypeName != null)
				return false;
		} else if (!CSCAKeyStoreTypeName.equals(other.CSCAKeyStoreTypeName))
			return false;
		// Null and empty lists count as equal. If this list is null or empty, the other must be
		// too; the second branch is reached only when this list has entries, so it fails when the
		// other is null or empty. Example: null against an empty LinkedList passes, [1] against
		// null fails, [1] against [1] goes on to List.equals.
		if (allowedFIDs == null || allowedFIDs.isEmpty()) {
			if (other.allowedFIDs != null && !other.allowedFIDs.isEmpty())
				return false;
		} else if (other.allowedFIDs == null || other.allowedFIDs.isEmpty()) {
			if (allowedFIDs != null && !allowedFIDs.isEmpty())
				return false;
		} else if (!allowedFIDs.equals(other.allowedFIDs))
			return false;
		if (clientServerBaseUrl == null) {
			if (other.clientServerBaseUrl != null)
				return false;
		} else if (!clientServerBaseUrl.equals(other.clientServerBaseUrl))
			return false;
		if (clientServerHttpRetries == null) {
			if (other.clientServerHttpRetries != null)
				return false;
		} else if (!clientServerHttpRetries.equals(other.clientServerHttpRetries))
			return false;
		if (clientServerHttpWaitPeriod == null) {
			if (other.clientServerHttpWaitPeriod != null)
				return false;
		} else if (!clientServerHttpWaitPeriod.equals(other.clientServerHttpWaitPeriod))
			return false;
		// Primitive int, so compared with != and never null.
		if (dispatchMuteTime != other.dispatchMuteTime)
			return false;
		// Compared by reference with != rather than with equals.
		if (documentType != other.documentType)
			return false;
		if (extendedLengthMaxBufferBlockSize == null) {
			if (other.extendedLengthMaxBufferBlockSize != null)
				return false;
		} else if (!extendedLengthMaxBufferBlockSize.equals(other.extendedLengthMaxBufferBlockSize))
			return false;
		if (isAAEnabled == null) {
			if (other.isAAEnabled != null)
				return false;
		} else if (!isAAEnabled.equals(other.isAAEnabled))
			return false;
		if (isBACByDefaultEnabled == null) {
			if (other.isBACByDefaultEnabled != null)
				return false;
		} else if (!isBACByDefaultEnabled.equals(other.isBACByDefaultEnabled))
			return false;
		if (isDSCSEnabled == null) {
			if (other.isDSCSEnabled != null)
				return false;
		} else if (!isDSCSEnabled.equals(other.isDSCSEnabled))
			return false;
		if (isDebugModeEnabled == null) {
			if (other.isDebugModeEnabled != null)
				return false;
		} else if (!isDebugModeEnabled.equals(other.isDebugModeEnabled))
			return false;
		if (isEACCAEnabled == null) {
			if (other.isEACCAEnabled != null)
				return false;
		} else if (!isEACCAEnabled.equals(other.isEACCAEnabled))
			return false;
		if (isExtendedLengthAPDUEnabled == null) {
			if (other.isExtendedLengthAPDUEnabled != null)
				return false;
		} else if (!isExtendedLengthAPDUEnabled.equals(other.isExtendedLengthAPDUEnabled))
			return false;
		if (isPACEEnabled == null) {
			if (other.isPACEEnabled != null)
				return false;
		} else if (!isPACEEnabled.equals(other.isPACEEnabled))
			return false;
		if (isoDepTimeout == null) {
			if (other.isoDepTimeout != null)
				return false;
		} else if (!isoDepTimeout.equals(other.isoDepTimeout))
			return false;
		if (presenceCheckDelay == null) {
			if (other.presenceCheckDelay != null)
				return false;
		} else if (!presenceCheckDelay.equals(other.presenceCheckDelay))
			return false;
		if (accessControlPriority == null) {
			if (other.accessControlPriority != null)
				return false;
		} else if (!accessControlPriority.equals(other.accessControlPriority))
			return false;
		return true;
	}

	public Boolean getAAEnabled()
	{
		return isAAEnabled;
	}

	public Boolean getBACByDefaultEnabled()
	{
		return isBACByDefaultEnabled;
	}

	public String getClientServerBaseUrl()
	{
		return clientServerBaseUrl;
	}

	public Integer getClientServerHttpRetries()
	{
		return clientServerHttpRetries;
	}

	public Integer getClientServerHttpWaitPeriod()
	{
		return clientServerHttpWaitPeriod;
	}

	public String getCSCAKeyStoreTypeName()
	{
		return CSCAKeyStoreTypeName;
	}

	public Boolean getDebugModeEnabled()
	{
		return isDebugModeEnabled;
	}

	public DocumentType getDocumentType()
	{
		return documentType;
	}

	public Boolean getDSCSEnabled()
	{
		return isDSCSEnabled;
	}

	public Boolean getEACCAEnabled()
	{
		return isEACCAEnabled;
	}

	public Boolean getExtendedLengthAPDUEnabled()
	{
		return isExtendedLengthAPDUEnabled;
	}

	public Integer getExtendedLengthMaxBufferBlockSize()
	{
		return extendedLengthMaxBufferBlockSize;
	}

	@Deprecated
	public Integer getNFCForegroundDispatchMuteTime()
	{
		// The int is auto-boxed, so this never returns null; after
		// setNFCForegroundDispatchMuteTime(null) it returns 0.
		return dispatchMuteTime;
	}

	public Integer getNFCMinimalIsoDepTimeout()
	{
		return isoDepTimeout;
	}

	public Integer getNFCReaderModePresenceCheckDelay()
	{
		return presenceCheckDelay;
	}

	public Boolean getPACEEnabled()
	{
		return isPACEEnabled;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		// Starts from the Timestamped hash so that instances equal under equals, which also checks
		// the superclass, get the same hash.
		int result = super.hashCode();
		result = prime * result + ((CSCAKeyStoreTypeName == null) ? 0 : CSCAKeyStoreTypeName.hashCode());
		// Null and empty lists both add 0, matching equals, which treats them as equal.
		result = prime * result + ((allowedFIDs == null || allowedFIDs.isEmpty()) ? 0 : allowedFIDs.hashCode());
		result = prime * result + ((clientServerBaseUrl == null) ? 0 : clientServerBaseUrl.hashCode());
		result = prime * result + ((clientServerHttpRetries == null) ? 0 : clientServerHttpRetries.hashCode());
		result = prime * result + ((clientServerHttpWaitPeriod == null) ? 0 : clientServerHttpWaitPeriod.hashCode());
		// The primitive is added directly; overflow of the running value just wraps, which is
		// harmless for a hash.
		result = prime * result + dispatchMuteTime;
		result = prime * result + ((documentType == null) ? 0 : documentType.hashCode());
		result = prime * result + ((extendedLengthMaxBufferBlockSize == null) ? 0
				: extendedLengthMaxBufferBlockSize.hashCode());
		result = prime * result + ((isAAEnabled == null) ? 0 : isAAEnabled.hashCode());
		result = prime * result + ((isBACByDefaultEnabled == null) ? 0 : isBACByDefaultEnabled.hashCode());
		result = prime * result + ((isDSCSEnabled == null) ? 0 : isDSCSEnabled.hashCode());
		result = prime * result + ((isDebugModeEnabled == null) ? 0 : isDebugModeEnabled.hashCode());
		result = prime * result + ((isEACCAEnabled == null) ? 0 : isEACCAEnabled.hashCode());
		result = prime * result + ((isExtendedLengthAPDUEnabled == null) ? 0 : isExtendedLengthAPDUEnabled.hashCode());
		result = prime * result + ((isPACEEnabled == null) ? 0 : isPACEEnabled.hashCode());
		result = prime * result + ((isoDepTimeout == null) ? 0 : isoDepTimeout.hashCode());
		result = prime * result + ((presenceCheckDelay == null) ? 0 : presenceCheckDelay.hashCode());
		result = prime * result + ((accessControlPriority == null) ? 0 : accessControlPriority.hashCode());
		return result;
	}

	public void setAAEnabled(Boolean enabled)
	{
		isAAEnabled = enabled;
	}

	public void setBACByDefaultEnabled(Boolean enabled)
	{
		isBACByDefaultEnabled = enabled;
	}

	public void setClientServerBaseUrl(String clientServerBaseUrl)
	{
		this.clientServerBaseUrl = clientServerBaseUrl;
	}

	public void setClientServerHttpRetries(Integer clientServerHttpRetries)
	{
		this.clientServerHttpRetries = clientServerHttpRetries;
	}

	public void setClientServerHttpWaitPeriod(Integer clientServerHttpWaitPeriod)
	{
		this.clientServerHttpWaitPeriod = clientServerHttpWaitPeriod;
	}

	/**
	 * Sets the value returned by getCSCAKeyStoreTypeName.
	 */
	public void setCSCAKeyStoreType(String CSCAKeyStoreType)
	{
		this.CSCAKeyStoreTypeName = CSCAKeyStoreType;

	}

	public void setDebugModeEnabled(Boolean debugModeEnabled)
	{
		this.isDebugModeEnabled = debugModeEnabled;

	}

	/**
	 * @param documentType the document type.
	 */
	public void setDocumentType(DocumentType documentType)
	{
		this.documentType = documentType;
	}

	public void setDSCSEnabled(Boolean enabled)
	{
		isDSCSEnabled = enabled;
	}

	public void setEACCAEnabled(Boolean enabled)
	{
		isEACCAEnabled = enabled;
	}

	/**
	 * @param argValue whether or not to use extended length APDUs.
	 */
	public void setExtendedLengthAPDUEnabled(Boolean argValue)
	{
		this.isExtendedLengthAPDUEnabled = argValue;
	}

	public void setExtendedLengthMaxBufferBlockSize(Integer extendedLengthMaxBufferBlockSize)
	{
		this.extendedLengthMaxBufferBlockSize = extendedLengthMaxBufferBlockSize;
	}

	/**
	 * @param muteTime the mute time; null resets it to 0.
	 */
	@Deprecated
	public void setNFCForegroundDispatchMuteTime(Integer muteTime)
	{
		// The field is a primitive int and cannot hold null, so null becomes 0; equals then sees
		// such an instance as equal to one set to 0.
		if (muteTime == null) {
			dispatchMuteTime = 0;
		} else {
			dispatchMuteTime = muteTime;
		}
	}

	public void setNFCMinimalIsoDepTimeout(Integer isoDepTimeout)
	{
		this.isoDepTimeout = isoDepTimeout;
	}

	public void setNFCReaderModePresenceCheckDelay(Integer presenceCheckDelay)
	{
		this.presenceCheckDelay = presenceCheckDelay;
	}

	public void setPACEEnabled(Boolean enabled)
	{
		isPACEEnabled = enabled;
	}

	/**
	 * @return the accessControlPriority
	 */
	public AccessControlPriority getAccessControlPriority()
	{
		return accessControlPriority;
	}

	/**
	 * @param accessControlPriority the accessControlPriority to set
	 */
	public void setAccessControlPriority(AccessControlPriority accessControlPriority)
	{
		this.accessControlPriority = accessControlPriority;
	}

	@Override
	public String toString()
	{
		// Uses only this class's fields, with no super.toString() call, so Timestamped state does
		// not appear; null fields print as "null".
		return "MRTDConfiguration [allowedFIDs=" + allowedFIDs + ""
				+ ", clientServerBaseUrl=" + clientServerBaseUrl
				+ ", clientServerHttpRetries=" + clientServerHttpRetries
				+ ", clientServerHttpWaitPeriod=" + clientServerHttpWaitPeriod
				+ ", CSCAKeyStoreTypeName=" + CSCAKeyStoreTypeName
				+ ", dispatchMuteTime=" + dispatchMuteTime
				+ ", documentType=" + documentType
				+ ", extendedLengthMaxBufferBlockSize=" + extendedLengthMaxBufferBlockSize
				+ ", isAAEnabled=" + isAAEnabled
				+ ", isBACByDefaultEnabled=" + isBACByDefaultEnabled
				+ ", isDebugModeEnabled=" + isDebugModeEnabled
				+ ", isDSCSEnabled=" + isDSCSEnabled
				+ ", isEACCAEnabled=" + isEACCAEnabled
				+ ", isExtendedLengthAPDUEnabled=" + isExtendedLengthAPDUEnabled
				+ ", isoDepTimeout=" + isoDepTimeout
				+ ", isPACEEnabled=" + isPACEEnabled
				+ ", presenceCheckDelay=" + presenceCheckDelay
				+ ", accessControlPriority= " + accessControlPriority + "]";
	}

	/**
	 * If instances are serialized, changing this id makes instances stored earlier fail to load.
	 */
	private static final long serialVersionUID = 193460274L;
}
