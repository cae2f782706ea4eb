/*
 * Holds reader settings: which access steps are switched on, protocol preference orders, an
 * optional allowed-file list, an AA challenge, and transfer and progress sizes. The public
 * no-argument constructor fills every field from the static defaults and literals. The copy
 * constructor and the full constructor route each value through its package-private setter, so
 * null preference enums fall back to their defaults and the list and challenge array are copied.
 * Code outside the package changes values through ReaderConfigBuilder, which works on its own
 * copy.
 */
package nl.galtatia.mrtd;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

public class ReaderConfig implements Serializable {
	private static final DocumentType defaultDocumentType = DocumentType.ICAO_MRTD;
	/**
	 * A null allowed-file list stays null rather than becoming an empty list, and
	 * getAllowedFileList then returns null.
	 */
	private static final List<Short> defaultAllowedFileList = null;
	private static final SymmetricCipherPreferredOrder defaultSymmetricCipherPreferredOrder = SymmetricCipherPreferredOrder.PREFER_AES_OVER_DESEDE;
	private static final AgreementTypePreferredOrder defaultEACCAAgreementTypePreferredOrder = AgreementTypePreferredOrder.PREFER_ECDH_OVER_DH;
	private static final AgreementTypePreferredOrder defaultPACEAgreementTypePreferredOrder = AgreementTypePreferredOrder.PREFER_ECDH_OVER_DH;
	private static final PACEMappingPreferredOrder defaultPACEMappingPreferredOrder = PACEMappingPreferredOrder.PREFER_GM_OVER_CAM_OVER_IM;
	/**
	 * With no default challenge, a default config holds a null AA challenge.
	 */
	private static final byte[] defaultAAChallenge = null;
	/**
	 * Although declared apart from the other instance fields, this is still passed by the copy
	 * constructor and included in equals and hashCode.
	 */
	private PACEMappingPreferredOrder paceMappingPreferredOrder;
	public enum SymmetricCipherPreferredOrder {
    /** Prefer 3DES over AES. */
		PREFER_DESEDE_OVER_AES, 
    /** Prefer AES over 3DES. */
		PREFER_AES_OVER_DESEDE
	}
	public enum AgreementTypePreferredOrder {
		PREFER_ECDH_OVER_DH, PREFER_DH_OVER_ECDH
	}
	/**
	 * The six constants cover every ordering of GM, IM and CAM; a null order given to the setter
	 * becomes PREFER_GM_OVER_CAM_OVER_IM.
	 */
	public enum PACEMappingPreferredOrder {
		PREFER_CAM_OVER_GM_OVER_IM,
		PREFER_CAM_OVER_IM_OVER_GM,
		PREFER_GM_OVER_IM_OVER_CAM,
		PREFER_IM_OVER_GM_OVER_CAM,
		PREFER_GM_OVER_CAM_OVER_IM,
		PREFER_IM_OVER_CAM_OVER_GM,
	}
	// NOTE: If add any more fields, remember to change the copy constructor
	private DocumentType documentType;
	private boolean bacByDefaultEnabled;
	private boolean bacEnabled;
	private boolean paceEnabled;
	private boolean eactaEnabled;
	private boolean primaryAccessControlFallbackEnabled;
	private boolean aaEnabled;
	private boolean eaccaEnabled;
	private boolean earlyEACCA;
	private boolean preferEACCAOverAA;
	/**
	 * Holds a private ArrayList copy made by the setter, or null.
	 */
	private List<Short> allowedFileList;
	
	private SymmetricCipherPreferredOrder eaccaSymmetricCipherPreferredOrder;
	private AgreementTypePreferredOrder eaccaAgreementTypePreferredOrder;
	private AgreementTypePreferredOrder paceAgreementTypePreferredOrder;
	/**
	 * Being transient, this is skipped by default Java serialization, so a deserialized config has
	 * a null challenge whatever the original held.
	 */
	private transient byte[] aaChallenge;
	private boolean sfiEnabled;
	/**
	 * The size fields are stored as given with no range check, so zero or negative values are
	 * accepted.
	 */
	private int maxTranceiveSize;
	private int maxBufferBlockSize;
	private int progressReportingChunkSize;
	private boolean checkMAC;
	
	/**
	 * Trace of the literals in parameter order: bacByDefault, bac, pace,
	 * primaryAccessControlFallback, eacta, aa, eacca, earlyEACCA and preferEACCAOverAA become
	 * true, true, false, true, false, true, false, false, true. sfi becomes false, the sizes
	 * become 256, 223 and 1373, and checkMAC becomes true.
	 */
	public ReaderConfig() {
		this(defaultDocumentType, defaultAllowedFileList, true, true, false, true, false, true, false, false, true,
				defaultSymmetricCipherPreferredOrder, defaultEACCAAgreementTypePreferredOrder,
				defaultPACEAgreementTypePreferredOrder, defaultPACEMappingPreferredOrder, defaultAAChallenge,
				false, 256, 223, 1373, true);
	}
	
	/**
	 * Passes every one of the 21 fields. Because the values go through the setters, the new
	 * instance gets its own allowed-file list and challenge array and shares neither with the
	 * source.
	 */
	ReaderConfig(final ReaderConfig readerConfig) {
		this(readerConfig.documentType, readerConfig.allowedFileList, readerConfig.bacByDefaultEnabled, readerConfig.bacEnabled, 
				readerConfig.paceEnabled, readerConfig.primaryAccessControlFallbackEnabled, readerConfig.eactaEnabled, readerConfig.aaEnabled, 
				readerConfig.eaccaEnabled, readerConfig.earlyEACCA, readerConfig.preferEACCAOverAA, 
				readerConfig.eaccaSymmetricCipherPreferredOrder, readerConfig.eaccaAgreementTypePreferredOrder, 
				readerConfig.paceAgreementTypePreferredOrder, readerConfig.paceMappingPreferredOrder, readerConfig.aaChallenge,  
				readerConfig.sfiEnabled, readerConfig.maxTranceiveSize, readerConfig.maxBufferBlockSize, 
				readerConfig.progressReportingChunkSize, readerConfig.checkMAC);
	}
	
	/**
	 * The boolean parameters are positional and their order differs from the field declarations
	 * (pace, then primaryAccessControlFallback, then eacta), so a swapped argument compiles and
	 * silently changes a setting.
	 */
	public ReaderConfig(final DocumentType documentType, final List<Short> allowedFileList, final boolean bacByDefaultEnabled,
			final boolean bacEnabled, final boolean paceEnabled, final boolean primaryAccessControlFallbackEnabled,
			final boolean eactaEnabled, final boolean aaEnabled, final boolean eaccaEnabled, final boolean earlyEACCA,
			final boolean preferEACCAOverAA, final SymmetricCipherPreferredOrder eaccaSymmetricCipherPreferredOrder,
			final AgreementTypePreferredOrder eaccaAgreementTypePreferredOrder, final AgreementTypePreferredOrder paceAgreementTypePreferredOrder,
			final PACEMappingPreferredOrder paceMappingPreferredOrder, final byte[] aaChallenge,
			final boolean sfiEnabled, final int maxTranceiveSize, final int maxBufferBlockSize,
			final int progressReportingChunkSize, final boolean checkMAC) {
		setDocumentType(documentType);
		setAllowedFileList(allowedFileList);
		setBACByDefaultEnabled(bacByDefaultEnabled);
		setBACEnabled(bacEnabled);
		setPACEEnabled(paceEnabled);
		setPrimaryAccessControlFallbackEnabled(primaryAccessControlFallbackEnabled);
		setEACTAEnabled(eactaEnabled);
		setAAEnabled(aaEnabled);
		setEACCAEnabled(eaccaEnabled);
		setEarlyEACCA(earlyEACCA);
		setShouldPreferEACCAOverAAIfAARequiresExtendedLength(preferEACCAOverAA);
		// A null preference enum is replaced by its static default here, before the setter, which
		// applies the same fallback.
		setEACCASymmetricCipherPreferredOrder(eaccaSymmetricCipherPreferredOrder == null ? defaultSymmetricCipherPreferredOrder : eaccaSymmetricCipherPreferredOrder);
		setEACCAAgreementTypePreferredOrder(eaccaAgreementTypePreferredOrder == null ? defaultEACCAAgreementTypePreferredOrder : eaccaAgreementTypePreferredOrder);
		setPACEAgreementTypePreferredOrder(paceAgreementTypePreferredOrder == null ? defaultPACEAgreementTypePreferredOrder : paceAgreementTypePreferredOrder);
		setPACEMappingPreferredOrder(paceMappingPreferredOrder == null ? defaultPACEMappingPreferredOrder : paceMappingPreferredOrder);
		setAAChallenge(aaChallenge);
		setSFIEnabled(sfiEnabled);
		setMaxTranceiveSize(maxTranceiveSize);
		setMaxBufferBlockSize(maxBufferBlockSize);
		setProgressReportingChunkSize(progressReportingChunkSize);
		setShouldCheckMAC(checkMAC);
	}

	public DocumentType getDocumentType() {
		return documentType;
	}

	public boolean isBACByDefaultEnabled() {
		return bacByDefaultEnabled;
	}

	public boolean isBACEnabled() {
		return bacEnabled;
	}

	public boolean isPACEEnabled() {
		return paceEnabled;
	}
	
	public boolean isPrimaryAccessControlFallbackEnabled() {
		return primaryAccessControlFallbackEnabled;
	}

	/**
	 * Wraps the internal copy in a read-only view, so add or remove throws
	 * UnsupportedOperationException. A later setAllowedFileList installs a new list, so a view
	 * returned earlier keeps showing the old entries.
	 */
	public List<Short> getAllowedFileList() {
	  return allowedFileList == null ? null : Collections.unmodifiableList(allowedFileList);
	}

	public boolean isEACTAEnabled() {
		return eactaEnabled;
	}

	public boolean isAAEnabled() {
		return aaEnabled;
	}

	public boolean isEACCAEnabled() {
		return eaccaEnabled;
	}

	public boolean doEarlyEACCA() {
		return earlyEACCA;
	}

	public boolean shouldPreferEACCAOverAAIfAARequiresExtendedLength() {
		return preferEACCAOverAA;
	}
	
	public AgreementTypePreferredOrder getEACCAAgreementTypePreferredOrder() {
		return eaccaAgreementTypePreferredOrder;
	}
	
	public SymmetricCipherPreferredOrder getEACCASymmetricCipherPreferredOrderOrder() {
		return eaccaSymmetricCipherPreferredOrder;
	}

	public AgreementTypePreferredOrder getPACEAgreementTypePreferredOrder() {
		return paceAgreementTypePreferredOrder;
	}

	public PACEMappingPreferredOrder getPACEMappingPreferredOrder() {
		return paceMappingPreferredOrder;
	}
	
	/**
	 * Returns the stored array itself, so writes by the caller change this config's challenge;
	 * copying happens only in setAAChallenge.
	 */
	public byte[] getAAChallenge() {
		return aaChallenge;
	}

	public boolean isSFIEnabled() {
		return sfiEnabled;
	}

	public int getMaxTranceiveSize() {
		return maxTranceiveSize;
	}

	public int getMaxBufferBlockSize() {
		return maxBufferBlockSize;
	}

	public int getProgressReportingChunkSize() {
		return progressReportingChunkSize;
	}

	public boolean shouldCheckMAC() {
		return checkMAC;
	}

	void setDocumentType(DocumentType documentType) {
		this.documentType = documentType;
	}

	void setBACByDefaultEnabled(boolean bacByDefaultEnabled) {
		this.bacByDefaultEnabled = bacByDefaultEnabled;
	}

	void setBACEnabled(boolean bacEnabled) {
		this.bacEnabled = bacEnabled;
	}

	void setPACEEnabled(boolean paceEnabled) {
		this.paceEnabled = paceEnabled;
	}
	
	void setPrimaryAccessControlFallbackEnabled(boolean primaryAccessControlFallbackEnabled) {
		this.primaryAccessControlFallbackEnabled = primaryAccessControlFallbackEnabled;
	}

	void setAAEnabled(boolean aaEnabled) {
		this.aaEnabled = aaEnabled;
	}

	void setEACCAEnabled(boolean eaccaEnabled) {
		this.eaccaEnabled = eaccaEnabled;
	}

	void setEACTAEnabled(boolean eactaEnabled) {
		this.eactaEnabled = eactaEnabled;
	}
	

	/**
	 * Copies the array so later changes to the caller's array do not reach this config; an empty
	 * array stays empty rather than becoming null.
	 */
	void setAAChallenge(byte[] aaChallenge) {
		if (aaChallenge == null) {
			this.aaChallenge = null;
		} else {
			this.aaChallenge = new byte[aaChallenge.length];
			System.arraycopy(aaChallenge, 0, this.aaChallenge, 0, aaChallenge.length);
		}
	}
	
	void setSFIEnabled(boolean sfiEnabled) {
		this.sfiEnabled = sfiEnabled;
	}

	void setMaxTranceiveSize(int maxTranceiveSize) {
		this.maxTranceiveSize = maxTranceiveSize;
	}

	void setMaxBufferBlockSize(int maxBufferBlockSize) {
		this.maxBufferBlockSize = maxBufferBlockSize;
	}

	void setProgressReportingChunkSize(int progressReportingChunkSize) {
		this.progressReportingChunkSize = progressReportingChunkSize;
	}

	void setShouldCheckMAC(boolean checkMAC) {
		this.checkMAC = checkMAC;
	}

	void setAllowedFileList(final List<Short> allowedFileList) {
	  // Copies into a new ArrayList so the caller's list and this config stay independent.
	  this.allowedFileList = allowedFileList == null ? null : new ArrayList<>(allowedFileList);
	}

	void setEarlyEACCA(boolean earlyEACCA) {
		this.earlyEACCA = earlyEACCA;
	}

	void setShouldPreferEACCAOverAAIfAARequiresExtendedLength(
			boolean preferEACCAOverAA) {
		this.preferEACCAOverAA = preferEACCAOverAA;
	}
	
	/**
	 * A null argument selects PREFER_AES_OVER_DESEDE, so this field never holds null; the three
	 * setters below follow the same rule with their own defaults.
	 */
	void setEACCASymmetricCipherPreferredOrder(
			SymmetricCipherPreferredOrder eaccaSymmetricCipherPreferredOrder) {
		if (eaccaSymmetricCipherPreferredOrder == null) {
			this.eaccaSymmetricCipherPreferredOrder = defaultSymmetricCipherPreferredOrder;
		} else {
			this.eaccaSymmetricCipherPreferredOrder = eaccaSymmetricCipherPreferredOrder;
		}
	}

	void setEACCAAgreementTypePreferredOrder(
			AgreementTypePreferredOrder eaccaAgreementTypePreferredOrder) {
		if (eaccaAgreementTypePreferredOrder == null) {
			this.eaccaAgreementTypePreferredOrder = defaultEACCAAgreementTypePreferredOrder;
		} else {
			this.eaccaAgreementTypePreferredOrder = eaccaAgreementTypePreferredOrder;
		}
	}

	void setPACEAgreementTypePreferredOrder(
			AgreementTypePreferredOrder paceAgreementTypePreferredOrder) {
		if (paceAgreementTypePreferredOrder == null) {
			this.paceAgreementTypePreferredOrder = defaultPACEAgreementTypePreferredOrder;
		} else {
			this.paceAgreementTypePreferredOrder = paceAgreementTypePreferredOrder;
		}
	}

	void setPACEMappingPreferredOrder(
			PACEMappingPreferredOrder paceMappingPreferredOrder) {
		if (paceMappingPreferredOrder == null) {
			this.paceMappingPreferredOrder = defaultPACEMappingPreferredOrder;
		} else {
			this.paceMappingPreferredOrder = paceMappingPreferredOrder;
		}
	}

	/**
	 * Mixes the same 11 fields that equals compares, so equal configs get equal hashes. Booleans
	 * contribute 1231 or 1237 as Boolean.hashCode does, and null references contribute 0. The int
	 * multiplication may overflow and wrap, which is harmless for a hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((allowedFileList == null) ? 0 : allowedFileList.hashCode());
		result = prime * result + (earlyEACCA ? 1231 : 1237);
		result = prime * result + ((documentType == null) ? 0 : documentType.hashCode());
		result = prime * result + (aaEnabled ? 1231 : 1237);
		result = prime * result + (bacByDefaultEnabled ? 1231 : 1237);
		result = prime * result + (eaccaEnabled ? 1231 : 1237);
		result = prime * result + (eactaEnabled ? 1231 : 1237);
		result = prime * result + (paceEnabled ? 1231 : 1237);
		result = prime * result + ((paceAgreementTypePreferredOrder == null) ? 0 : paceAgreementTypePreferredOrder.hashCode());
		result = prime * result + ((paceMappingPreferredOrder == null) ? 0 : paceMappingPreferredOrder.hashCode());
		result = prime * result + (sfiEnabled ? 1231 : 1237);
		return result;
	}

	/**
	 * Compares only the allowed-file list, earlyEACCA, documentType, aa, bacByDefault, eacca,
	 * eacta, pace, the PACE agreement and mapping orders, and sfi. Two configs differing only in
	 * bacEnabled, primaryAccessControlFallback, preferEACCAOverAA, the EAC-CA cipher or agreement
	 * order, the challenge, the sizes or checkMAC compare equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ReaderConfig other = (ReaderConfig) obj;
		if (allowedFileList == null) {
			if (other.allowedFileList != null)
				return false;
		} else if (!allowedFileList.equals(other.allowedFileList))
			return false;
		if (earlyEACCA != other.earlyEACCA)
			return false;
		// documentType is compared by reference.
		if (documentType != other.documentType)
			return false;
		if (aaEnabled != other.aaEnabled)
			return false;
		if (bacByDefaultEnabled != other.bacByDefaultEnabled)
			return false;
		if (eaccaEnabled != other.eaccaEnabled)
			return false;
		if (eactaEnabled != other.eactaEnabled)
			return false;
		if (paceEnabled != other.paceEnabled)
			return false;
		if (paceAgreementTypePreferredOrder != other.paceAgreementTypePreferredOrder)
			return false;
		if (paceMappingPreferredOrder != other.paceMappingPreferredOrder)
			return false;
		if (sfiEnabled != other.sfiEnabled)
			return false;
		return true;
	}
	
}
