/*
 * Fallback verifier that performs no checks. Each check it handles is written into the status as
 * PRESENT_NOT_CHECKED with reason NO_VERIFIER. Its boolean checks return false, so callers still
 * get a filled status without a real verifier.
 */
package nl.galtatia.mrtd;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.model.VerificationStatus.ReasonCode;
import nl.galtatia.mrtd.model.VerificationStatus.Verdict;

import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.protocol.PACECAMResult;

public class DefaultMRTDVerifier implements MRTDVerifier {
	@Override
	public VerificationStatus verify(DocumentType documentType, VerifierConfig entity, Object eacCvcaId, Map<Integer, byte[]> dataGroups, SODFile sod, ActiveAuthenticationResult aaResult, CAResult eacCaResult) {
		// Builds all five entries regardless of config or input; AA and EACCA keep the given
		// results, which may be null.
		return new VerificationStatusBuilder()
				.withHT(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, null) // No information on which DGs do and do not match hashes.
				.withDS(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER)
				.withCS(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, null)
				.withAA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, aaResult)
				.withEACCA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, eacCaResult)
				.build();
	}

	@Override
	public boolean verifyAA(DocumentType documentType, ActiveAuthenticationResult active, VerificationStatusBuilder statusBuilder) {
		statusBuilder.withAA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, active);
		// false reports that the check did not pass, since nothing was verified.
		return false;
	}

	@Override
	public void verifyDS(SODFile sod, VerificationStatusBuilder statusBuilder) {
		statusBuilder.withDS(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER);
	}

	@Override
	public void verifyCS(SODFile sod, VerificationStatusBuilder statusBuilder) {
		statusBuilder.withCS(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, null);
	}

	@Override
	public void verifyHT(Map<Integer, byte[]> dataGroups, SODFile sod, VerificationStatusBuilder statusBuilder) {
		statusBuilder.withHT(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, null);
	}

	@Override
	public Collection<TrustedCertStore> getTrustedCertStores() {
		// No trust stores are available, so the result is empty.
		return Collections.emptyList();
	}

	@Override
	public boolean verifyEACCA(DocumentType documentType, CAResult caResult, byte[] dg14Bytes, VerificationStatusBuilder statusBuilder) {
		statusBuilder.withEACCA(Verdict.PRESENT_NOT_CHECKED, ReasonCode.NO_VERIFIER, caResult);
		return false;
	}

	/**
	 * Unlike the other checks, PACE-CAM leaves the builder untouched and only returns false.
	 */
	@Override
	public boolean verifyPACECAM(CardSecurityFile cardSecurityFile, PACECAMResult camResult, VerificationStatusBuilder statusBuilder) {
		return false;
	}
}
