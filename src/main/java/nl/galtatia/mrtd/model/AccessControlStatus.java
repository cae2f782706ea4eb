package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.spec.KeySpec;
import java.util.List;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Snapshot of access control protocol result.
 */
public class AccessControlStatus implements Serializable {
	private static final long serialVersionUID = 1223379260619466063L;

	/**
	 * Each constant fixes two flags: present is true for every PRESENT_* value and succeeded only
	 * for PRESENT_SUCCEEDED, so UNKNOWN and NOT_PRESENT both report false for both.
	 */
	public enum Verdict {
		UNKNOWN(false, false),
		NOT_PRESENT(false, false),
		PRESENT_NOT_PERFORMED(true, false),
		PRESENT_FAILED(true, false),
		PRESENT_SUCCEEDED(true, true);

		private final boolean isPresent;
		private final boolean isSucceeded;

		Verdict(boolean isPresent, boolean isSucceeded) {
			this.isPresent = isPresent;
			this.isSucceeded = isSucceeded;
		}

		/**
		 * Whether the protocol was present on the document
		 * @return
		 */
		public boolean isPresent() {
			return isPresent;
		}

		/**
		 * Whether the protocol was present and succeeded
		 * @return
		 */
		public boolean isSucceeded() {
			return isSucceeded;
		}
	};

	public enum ReasonCode {
		UNKNOWN,

		/** The protocol succeeded */
		SUCCEEDED,

		/** We know the protocol is supported */
		PRESENCE_DETECTED,

		/** The protocol was not supported */
		NOT_SUPPORTED,

		/** Unexpected exception */
		UNEXPECTED_EXCEPTION_FAILURE,

		/** unsupported key type */
		UNSUPPORTED_KEY_TYPE_FAILURE,

		/** Error reading the configuration */
		READ_ERROR_CONFIG_FAILURE,

		/** using alternative method */
		USING_ALTERNATIVE_CONTROL,

		/** insufficient credentials */
		INSUFFICIENT_CREDENTIALS
	}

	/**
	 * The credential types that can be used for access control.
	 */
	public enum AccessCredentialType {
		NONE,
		UNKNOWN,
		BAC,
		BAP,
		CAN
	}

	/**
	 * Each protocol is described by a verdict plus a reason code; the tried key, info and result
	 * stay null unless a setter supplied them.
	 */
	private Verdict pace;
	private ReasonCode paceReason;
	private AccessKeySpec triedPACEKey;
	private PACEInfo paceInfo;
	private PACEResult paceResult;

	private Verdict bac;
	private ReasonCode bacReason;
	private AccessKeySpec triedBACKey;
	private BACResult bacResult;

	private Verdict eacTA;
	private ReasonCode eacTAReason;
	private EACTAResult eacTAResult;

	private List<AccessCredentialType> credentialTypesUsed;

	/**
	 * Constructor
	 */
	public AccessControlStatus() {
		// Starts every verdict at UNKNOWN with a null reason, so the isXxxPresent and
		// isXxxSucceeded methods work on a new instance without a null check.
		setAll(Verdict.UNKNOWN, null);

	}

	public AccessControlStatus(Verdict pace, ReasonCode paceReason,
			AccessKeySpec triedPACEKey, PACEInfo paceInfo,
			PACEResult paceResult, Verdict bac, ReasonCode bacReason,
			AccessKeySpec triedBACKey, BACResult bacResult,
			Verdict eacTA, ReasonCode eacTAReason,
			EACTAResult eacTAResult, List<AccessCredentialType> credentialTypes) {

		setPACE(pace, paceReason, triedPACEKey, paceInfo, paceResult);
		setBAC(bac, bacReason, triedBACKey, bacResult);
		setEACTA(eacTA, eacTAReason, eacTAResult);
		setCredentialTypesUsed(credentialTypes);
	}

	public AccessControlStatus(Verdict pace, ReasonCode paceReason,
			AccessKeySpec triedPACEKey, PACEInfo paceInfo,
			PACEResult paceResult, Verdict bac, ReasonCode bacReason,
			AccessKeySpec triedBACKey, BACResult bacResult,
			Verdict eacTA, ReasonCode eacTAReason,
			EACTAResult eacTAResult) {
		// Delegates with a null credential list, so getCredentialTypesUsed returns null for
		// objects built this way.
		this(pace, paceReason,
				triedPACEKey, paceInfo,
				paceResult, bac, bacReason,
				triedBACKey, bacResult,
				eacTA, eacTAReason,
				eacTAResult, null);
	}

	public synchronized Verdict getBAC() {
		return bac;
	}

	public synchronized ReasonCode getBACReason() {
		return bacReason;
	}

	/**
	 * Gets the key that has been tried for BAC.
	 *
	 * @return
	 */
	public synchronized KeySpec getTriedBACEntry() {
		return this.triedBACKey;
	}

	/**
	 * Gets the key that has been tried for PACE.
	 *
	 * @return
	 */
	public synchronized KeySpec getTriedPACEKey() {
		return this.triedPACEKey;
	}

    /**
     * Sets the BAC info
     *
	 * @param bac
     * @param bacReason
     * @param key
     *  @param bacResult    @see BACResult
     */
	public synchronized void setBAC(Verdict bac, ReasonCode bacReason,
			KeySpec key, BACResult bacResult) {
		// The tried key is stored as an AccessKeySpec, so any other KeySpec is rejected before a
		// field changes; null is accepted and clears the stored key.
		if (key != null && !(key instanceof AccessKeySpec)) {
			throw new IllegalArgumentException("Was expecting an access key spec (BAC)");
		}
		this.bac = bac;
		this.bacReason = bacReason;
		this.triedBACKey = (AccessKeySpec)key;
		this.bacResult = bacResult;
	}

	/**
	 * Gets the access control result.
	 *
	 * @return access control result, or {@code null} if BAC was not tried
	 */
	public synchronized BACResult getBACResult() {
		return bacResult;
	}

	/**
	 * Gets the PACE verdict
	 *
	 * @return
	 */
	public synchronized Verdict getPACE() {
		return pace;
	}

	/**
	 * Gets the PACE reason code.
	 *
	 * @return
	 */
	public synchronized ReasonCode getPACEReason() {
		return paceReason;
	}

	/**
	 * Gets the PACE info if any.
	 *
	 * @return
	 */
	public synchronized PACEInfo getPACEInfo() {
		return paceInfo;
	}

	/**
	 * Gets the PACE result if any.
	 *
	 * @return
	 */
	public synchronized PACEResult getPACEResult() {
		return paceResult;
	}

	/**
	 * Sets the PACE status information
	 *
	 * @param pace
	 * @param paceReason
	 * @param key
	 * @param paceInfo
	 * @param paceResult
	 */
	public synchronized void setPACE(Verdict pace, ReasonCode paceReason, 
			KeySpec key, PACEInfo paceInfo, PACEResult paceResult) {
		// Same check as in setBAC, made before any field is written, so a rejected call leaves the
		// earlier PACE state unchanged.
		if (key != null && !(key instanceof AccessKeySpec)) {
			throw new IllegalArgumentException("Was expecting an access key spec (PACE)");
		}
		this.pace = pace;
		this.paceReason = paceReason;
		this.triedPACEKey = (AccessKeySpec)key;
		this.paceInfo = paceInfo;
		this.paceResult = paceResult;
	}
	
	public synchronized Verdict getEACTA() {
		return eacTA;
	}

	public synchronized ReasonCode getEACTAReason() {
		return this.eacTAReason;
	}

	public synchronized EACTAResult getEACTAResult() {
		return eacTAResult;
	}

	public synchronized void setEACTA(Verdict eacTA, ReasonCode eacTAReason, EACTAResult eacTAResult) {
		this.eacTA = eacTA;
		this.eacTAReason = eacTAReason;
		this.eacTAResult = eacTAResult;
	}

	/**
	 * Not synchronized, unlike the getters, and throws NullPointerException if a null verdict was
	 * passed to setBAC or the constructor.
	 */
	public boolean isBACPresent() {
		return bac.isPresent();
	}

	public boolean isBACSucceeded() {
		return bac.isSucceeded();
	}

	public boolean isEACTAPresent() {
		return this.eacTA.isPresent();
	}

	public boolean isEACTASucceeded() {
		return this.eacTA.isSucceeded();
	}
	
	public boolean isPACEPresent() {
		return pace.isPresent();
	}
	
	public boolean isPACESucceeded() {
		return pace.isSucceeded();
	}

	@Deprecated
	public synchronized void setAll(Verdict v, ReasonCode reason) {
		// Writes the same verdict and reason to all three protocols and clears every key, info and
		// result they held.
		this.setBAC(v, reason, null, null);
		this.setEACTA(v, reason, null);
		this.setPACE(v, reason, null, null, null);
	}
	
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("bac: " + this.bac);
		res.append(", pace: " + this.pace);
		res.append(", eacTA: " + this.eacTA);
		res.append(", credentialTypesUsed: " + toString(
				this.credentialTypesUsed));
		// Closes with a bracket that has no opening one; output looks like "bac: UNKNOWN, pace:
		// UNKNOWN, eacTA: UNKNOWN, credentialTypesUsed: ]".
		res.append("]");
		return res.toString();
	}

	private static String toString(List<AccessCredentialType> credentialTypes) {
		// Null and empty lists both print as an empty string, so toString cannot tell them apart.
		if (credentialTypes == null || credentialTypes.isEmpty()) {
			return "";
		}

		// Joins the names with commas and no spaces, for example "BAC,CAN".
		StringBuilder res = new StringBuilder();
		boolean firstItem = true;
		for (AccessCredentialType current : credentialTypes) {
			if (firstItem) {
				firstItem = false;
			} else {
				res.append(',');
			}

			res.append(current.toString());
		}

		return res.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 333667;
		int result = 12345679;
		// Fields are mixed in a fixed order; int overflow just wraps around. paceInfo is left out,
		// so objects that differ only in it hash the same.
		result = result + ((bac == null) ? 0 : bac.hashCode());
		result = prime * result + ((bacReason == null) ? 0 : bacReason.hashCode());
		result = prime * result + ((eacTAReason == null) ? 0 : eacTAReason.hashCode());
		result = prime * result + ((eacTAResult == null) ? 0 : eacTAResult.hashCode());
		result = prime * result + ((eacTA == null) ? 0 : eacTA.hashCode());
		result = prime * result + ((pace == null) ? 0 : pace.hashCode());
		result = prime * result + ((paceReason == null) ? 0 : paceReason.hashCode());
		result = prime * result + ((triedBACKey == null) ? 0 : triedBACKey
				.hashCode());
		result = prime * result + ((bacResult == null) ? 0 : bacResult.hashCode());
		result = prime * result + ((triedPACEKey == null) ? 0 : triedPACEKey.hashCode());
		result = prime * result + ((paceResult == null) ? 0 :
			paceResult.hashCode());
		result = (prime * result + ((credentialTypesUsed == null) ? 0 : 
			credentialTypesUsed.hashCode()));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		AccessControlStatus other = (AccessControlStatus) obj;
		// Enums are singletons, so comparing with != is enough. paceInfo is not compared here.
		if (this.bac != other.bac) {
			return false;
		}
		if (this.bacReason != other.bacReason) {
			return false;
		}
		if (this.eacTAReason != other.eacTAReason) {
			return false;
		}
		if (this.eacTAResult == null) {
			if (other.eacTAResult != null) {
				return false;
			}
		} else if (!this.eacTAResult.equals(other.eacTAResult)) {
			return false;
		}
		if (this.eacTA != other.eacTA) {
			return false;
		}
		if (this.pace != other.pace) {
			return false;
		}
		if (this.paceReason != other.paceReason) {
			return false;
		}
		if (this.triedBACKey == null) {
			if (other.triedBACKey != null) {
				return false;
			}
		} else if (!this.triedBACKey.equals(other.triedBACKey)) {
			return false;
		}
		if (this.bacResult == null) {
			if (other.bacResult != null) {
				return false;
			}
		} else if (!this.bacResult.equals(other.bacResult)) {
			return false;
		}
		if (this.triedPACEKey == null) {
			if (other.triedPACEKey != null) {
				return false;
			}
		} else if (!this.triedPACEKey.equals(other.triedPACEKey)) {
			return false;
		}
		if (this.paceResult == null) {
			if (other.paceResult != null) {
				return false;
			}
		} else if (!this.paceResult.equals(other.paceResult)) {
			return false;
		}
		if (this.credentialTypesUsed == null) {
			if (other.credentialTypesUsed != null) {
				return false;
			}
		} else if (!this.credentialTypesUsed.equals(other.credentialTypesUsed)) {
			return false;
		}		
		return true;
	}

	/**
	 * @return the credential types that were used for access control.
	 */
	public List<AccessCredentialType> getCredentialTypesUsed() {
		return this.credentialTypesUsed;
	}

	/**
	 * Sets the credential types that were used for access control.
	 * @param credentialTypesUsed, the credential types that were used.
	 */
	public void setCredentialTypesUsed(List<AccessCredentialType> credentialTypesUsed) {
		// Keeps the list passed in without copying it, so later changes by the caller show up in
		// this object.
		this.credentialTypesUsed = credentialTypesUsed;
	}
}
