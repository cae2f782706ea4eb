package nl.galtatia.mrtd;

import java.util.Collection;
import java.util.Map;

import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.protocol.PACECAMResult;

/**
 * Checks chip data against the document signer and trusted certificate stores. verify runs the
 * steps in the order listed below, each writing into a VerificationStatusBuilder, and the DS codes
 * name the check each step covers.
 */
public interface MRTDVerifier {

    /**
     * Verify the passport data.
     *
     * Verification happen in the following sequence:
     *
     * - CheckDataGroupIntegrity: all reported DG must be parsed + content hash verified (DS1/DS2)
     * - VerifyDS: the SOD signature must verify (DS3/DS4)
     * - VerifyCS: the CardSecurity hash must verify (DS5/DS6)
     * - VerifyEACCA: the CA should be succesful if supported/requested (DS8)
     * - VerifyPACECAM: the chip authentication mapping should be succesful if supported/requested (DS9/DS10)
     * - Verify AA: the AA should be succesful if supported/requested (DS7a/DS7b)
     *
     * @param documentType document type
     * @param conf verifier config
     * @param ldsData lds data
     * @param dataGroupBytes data group bytes
     * @param sod sod file
     * @param aaResult aa result
     * @param caResult ca result
     * @return verification status
     */
    VerificationStatus verify(DocumentType documentType, VerifierConfig conf, Object ldsData,
            Map<Integer, byte[]> dataGroupBytes, SODFile sod, ActiveAuthenticationResult aaResult,
            CAResult caResult);

    /**
     * Verifies that the DG bytes hashes to the hashes as provided in the SOD.
     *
     * DS1: "content of the LDS is complete, i.e. it contains the hashes of all used and encoded datagroups, except
     * EF.COM, EF.SOD and EF.CardSecurity (if present)."
     *
     * DS2: "The optional data groups DG3 and DG4 shall not be part of the LDS"
     *
     * @param dataGroupBytes the datagroups
     * @param sOD the sod file
     * @param statusBuilder status builer
     */
    void verifyHT(Map<Integer, byte[]> dataGroupBytes, SODFile sOD, VerificationStatusBuilder statusBuilder);

    /**
     * Verifies the signature on the SOD stored on the MRTD.
     *
     * DS3/DS4
     *
     * @param sOD the sod stored on the MRTD.
     * @param statusBuilder status builder
     */
    void verifyDS(SODFile sOD, VerificationStatusBuilder statusBuilder);

    /**
     * Verify the CardSecurity content against the CardSecurity file (if present).
     *
     * DS5/DS6
     *
     * @param sOD     the SOD on the document
     * @param builder status builder
     */
    void verifyCS(SODFile sOD, VerificationStatusBuilder builder);

    /**
     * Verify that the PACE CAM results is successful.
     *
     * DS9/DS10
     *
     * @param cardSecurityFile        the card security file
     * @param paceCAMResult           result of PACE CAM
     * @param verificationStatusBuilder status builder
     * @return whether the verification has been performed
     */
    boolean verifyPACECAM(CardSecurityFile cardSecurityFile, PACECAMResult paceCAMResult,
            VerificationStatusBuilder verificationStatusBuilder);

    /**
     * Verify that a EAC-CA result indicates CA is successful.
     *
     * DS8
     *
     * @param documentType document type
     * @param caResult result
     * @param documentFingerprint fingerprint
     * @param builder status builder
     * @return whether CA has been executed
     */
    boolean verifyEACCA(DocumentType documentType, CAResult caResult, byte[] documentFingerprint,
            VerificationStatusBuilder builder);

    /**
     * Verify the Active Authentication signature.
     *
     * DS7a/DS7b
     *
     * @param documentType document type
     * @param aaResponse the signed response
     * @param verificationStatusBuilder the verification status builder
     * @return whether the verification has been performed (i.e. no error occurred during verification).
     */
    boolean verifyAA(DocumentType documentType, ActiveAuthenticationResult aaResponse,
            VerificationStatusBuilder verificationStatusBuilder);

    /**
     * The certificate stores this verifier checks document signatures against.
     */
    Collection<TrustedCertStore> getTrustedCertStores();

}
