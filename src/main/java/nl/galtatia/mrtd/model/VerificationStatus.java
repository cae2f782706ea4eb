/*
 * Holds, for each check, a verdict, a reason code and any details that check produces. The AA,
 * EACCA and HT checks have one detail object each, CS has its certificate chain, NMA has two
 * access keys, and DS has none. Each check's fields are replaced together by a single setter. All
 * getters and setters are synchronized on the instance, so no single getter call overlaps a
 * setter. The isXPresent and isXSucceeded methods read only the verdict and take their answer from
 * its flags. Lists, maps and keys are stored and returned as given.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import org.jmrtd.AccessKeySpec;

/**
 * Snapshot of the verification results: Active Authentication (AA), EAC Chip Authentication
 * (EACCA), the data group hash table (HT), the document signer (DS), the country signer (CS) and
 * the non-match alert (NMA).
 */
public class VerificationStatus implements Serializable {
	private static final long serialVersionUID = -7136744290414543347L;

	/**
	 * Present is true for every PRESENT_* value, succeeded only for PRESENT_SUCCEEDED.
	 */
	public enum Verdict {
		/**
		 * UNKNOWN is where every check starts; NOT_PRESENT is the only other value with both flags
		 * false.
		 */
		UNKNOWN(false, false),
		NOT_PRESENT(false, false),
		PRESENT_NOT_CHECKED(true, false),
		PRESENT_FAILED(true, false),
		PRESENT_SUCCEEDED(true, true);

		private final boolean isPresent;
		private final boolean isSucceeded;

		Verdict(boolean isPresent, boolean isSucceeded) {
			this.isPresent = isPresent;
			this.isSucceeded = isSucceeded;
		}

		public boolean isPresent() {
			return isPresent;
		}

		public boolean isSucceeded() {
			return isSucceeded;
		}
	}

	/**
	 * Reasons are shared by all checks, and nothing here ties a reason to a particular check or
	 * verdict.
	 */
	public enum ReasonCode {
		UNKNOWN,
		SUCCEEDED,
		PRESENCE_DETECTED,
		NOT_SUPPORTED,
		NO_VERIFIER,
		UNEXPECTED_EXCEPTION_FAILURE,
		UNSUPPORTED_KEY_TYPE_FAILURE,
		UNSUPPORTED_SIGNATURE_ALGORITHM_FAILURE,
		UNSUPPORTED_DIGEST_ALGORITHM_FAILURE,
		SIGNATURE_CHECKED,
		SIGNATURE_FAILURE,
		READ_ERROR_SOD_FAILURE,
		READ_ERROR_CONFIGURATION_FAILURE,
		FOUND_A_CHAIN_SUCCEEDED,
		COULD_NOT_BUILD_CHAIN_FAILURE,
		NO_CSCA_TRUST_ANCHORS_FOUND_FAILURE,
		CERTIFICATE_EXPIRED,
		ALL_HASHES_MATCH,
		STORED_HASH_NOT_FOUND_FAILURE,
		HASH_MISMATCH_FAILURE,
		NON_MATCH_ALERT
	}

	private Verdict aa;
	private ReasonCode aaReason;
	private ActiveAuthenticationResult aaResult;

	private Verdict eacCA;
	private ReasonCode eacCAReason;
	private CAResult eacCAResult;

	private Verdict ht;
	private ReasonCode htReason;
	/**
	 * Keyed by data group number, with the stored and computed hash for each.
	 */
	private Map<Integer, HashMatchResult> hashResults;

	private Verdict ds;
	private ReasonCode dsReason;

	private Verdict cs;
	private ReasonCode csReason;
	private List<Certificate> certificateChain;

	private Verdict nma;
	private ReasonCode nmaReason;
	/**
	 * The formal key and the actual key of the non-match alert, kept together with its verdict.
	 */
	private AccessKeySpec nmaFormalKey;
	private AccessKeySpec nmaActualKey;

	/**
	 * Starts every verdict at UNKNOWN with a null reason.
	 */
	public VerificationStatus() {
		// Reasons and details start null, so their getters return null until set. The verdicts
		// start non-null, so the is methods work at once; a setter given a null verdict would make
		// the matching is methods throw NullPointerException.
		setAA(Verdict.UNKNOWN, null, null);
		setEACCA(Verdict.UNKNOWN, null, null);
		setHT(Verdict.UNKNOWN, null, null);
		setDS(Verdict.UNKNOWN, null);
		setCS(Verdict.UNKNOWN, null, null);
		setNMA(Verdict.UNKNOWN, null, null, null);
	}

	public synchronized Verdict getAA() {
		return aa;
	}

	public synchronized ReasonCode getAAReason() {
		return aaReason;
	}

	public synchronized ActiveAuthenticationResult getAAResult() {
		return aaResult;
	}

	/**
	 * All three fields are replaced at once, so passing a null result clears one set earlier.
	 */
	public synchronized void setAA(Verdict aa, ReasonCode aaReason, ActiveAuthenticationResult aaResult) {
		this.aa = aa;
		this.aaReason = aaReason;
		this.aaResult = aaResult;
	}

	public synchronized Verdict getEACCA() {
		return eacCA;
	}

	public synchronized ReasonCode getEACCAReason() {
		return eacCAReason;
	}

	public synchronized CAResult getEACCAResult() {
		return eacCAResult;
	}

	public synchronized void setEACCA(Verdict eacCA, ReasonCode eacCAReason, CAResult eacCAResult) {
		this.eacCA = eacCA;
		this.eacCAReason = eacCAReason;
		this.eacCAResult = eacCAResult;
	}

	public synchronized Verdict getHT() {
		return ht;
	}

	public synchronized ReasonCode getHTReason() {
		return htReason;
	}

	/**
	 * Gets the hash match results per data group number.
	 *
	 * @return the results, or {@code null} if no hashes were compared
	 */
	public synchronized Map<Integer, HashMatchResult> getHashResults() {
		return hashResults;
	}

	/**
	 * The map is stored by reference, so later changes to it show through getHashResults.
	 */
	public synchronized void setHT(Verdict ht, ReasonCode htReason, Map<Integer, HashMatchResult> hashResults) {
		this.ht = ht;
		this.htReason = htReason;
		this.hashResults = hashResults;
	}

	public synchronized Verdict getDS() {
		return ds;
	}

	public synchronized ReasonCode getDSReason() {
		return dsReason;
	}

	/**
	 * The document signer check has no detail object, which is why this setter takes only two
	 * arguments.
	 */
	public synchronized void setDS(Verdict ds, ReasonCode dsReason) {
		this.ds = ds;
		this.dsReason = dsReason;
	}

	public synchronized Verdict getCS() {
		return cs;
	}

	public synchronized ReasonCode getCSReason() {
		return csReason;
	}

	/**
	 * Gets the certificate chain from the document signer up to the trust anchor.
	 *
	 * @return the chain, or {@code null} if none was found
	 */
	public synchronized List<Certificate> getCertificateChain() {
		return certificateChain;
	}

	/**
	 * The chain is kept with the country signer check, not with the document signer check.
	 */
	public synchronized void setCS(Verdict cs, ReasonCode csReason, List<Certificate> certificateChain) {
		this.cs = cs;
		this.csReason = csReason;
		this.certificateChain = certificateChain;
	}

	public synchronized Verdict getNMA() {
		return nma;
	}

	public synchronized ReasonCode getNMAReason() {
		return nmaReason;
	}

	public synchronized AccessKeySpec getNMAFormalKey() {
		return nmaFormalKey;
	}

	public synchronized AccessKeySpec getNMAActualKey() {
		return nmaActualKey;
	}

	public synchronized void setNMA(Verdict nma, ReasonCode nmaReason,
			AccessKeySpec nmaFormalKey, AccessKeySpec nmaActualKey) {
		this.nma = nma;
		this.nmaReason = nmaReason;
		this.nmaFormalKey = nmaFormalKey;
		this.nmaActualKey = nmaActualKey;
	}

	/**
	 * Example: PRESENT_FAILED gives true here but false from isAASucceeded.
	 */
	public boolean isAAPresent() {
		return aa.isPresent();
	}

	public boolean isAASucceeded() {
		return aa.isSucceeded();
	}

	public boolean isEACCAPresent() {
		return eacCA.isPresent();
	}

	public boolean isEACCASucceeded() {
		return eacCA.isSucceeded();
	}

	public boolean isHTPresent() {
		return ht.isPresent();
	}

	public boolean isHTSucceeded() {
		return ht.isSucceeded();
	}

	public boolean isDSPresent() {
		return ds.isPresent();
	}

	public boolean isDSSucceeded() {
		return ds.isSucceeded();
	}

	public boolean isCSPresent() {
		return cs.isPresent();
	}

	public boolean isCSSucceeded() {
		return cs.isSucceeded();
	}

	public boolean isNMAPresent() {
		return nma.isPresent();
	}

	public boolean isNMASucceeded() {
		return nma.isSucceeded();
	}

	@Override
	public String toString() {
		// Only the verdicts are printed, not the reasons or details.
		return "aa: " + aa + ", eacCA: " + eacCA + ", ht: " + ht + ", ds: " + ds + ", cs: " + cs + ", nma: " + nma;
	}
}
