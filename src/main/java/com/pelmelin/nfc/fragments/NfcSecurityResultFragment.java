/*
 * Builds a read-only result page that reports the security verification of a document chip from
 * the session held in ReadIDData. onCreateView inflates the layout and calls initViews, which adds
 * sections in a fixed order: chip information, verification verdicts, one section per X.509
 * certificate in the chain, and data group hashes. Each section is a TableLayout obtained from
 * getH2Section, filled with addText rows, optionally flagged with setWarning, and handed to
 * addSectionIfHasContent. The verification, certificate and hash sections are skipped when there
 * is no NFC session or the session type is LIGHT.
 */
package com.pelmelin.nfc.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;

import androidx.fragment.app.Fragment;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.fragments.BaseResultFragment;
import com.pelmelin.core.utils.LogUtils;
import com.pelmelin.nfc.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.scuba.util.Hex;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.HashMatchResult;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * The fragment to display the security verification result.
 */
public class NfcSecurityResultFragment extends BaseResultFragment {

    /**
     * Serves both as the tag for log output and as the screen name returned by getScreenName.
     */
    private static final String LOG_TAG = "nfc_security_result";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.readid_fragment_nfc_result_page, container, false);
        initViews(view, 0);
        return view;
    }

    @Override
    protected String getScreenName() {
        return LOG_TAG;
    }

    @Override
    protected void initViews(View view, int resultHeaderViewId) {
        super.initViews(view, resultHeaderViewId);

        // When there is no session, none of the sections are built, and only the fallback call
        // below runs.
        ReadIDSession session = ReadIDData.getReadIDSession();
        if (session != null) {
            addChipInformation(session);
            addVerificationSection(session);
            addCertificateSections(session);
            addDataGroupHashes(session);
        }

        // Called after all the section builders so that it runs once every section above has had
        // its chance to be added.
        addNoDocumentInformationSectionIfEmpty(R.string.readid_no_document_information, R.string.readid_no_document_information_message);
    }

    @Override
    public Class<? extends Fragment> getNextFragmentClass() {
        // Returns null: this page names no next fragment.
        return null;
    }

    @Override
    public Bundle getNextFragmentArguments() {
        // Returns null, matching the absence of a next fragment.
        return null;
    }

    @Override
    public Class<? extends Fragment> getBackFragmentClass() {
        // Returns null: this page names no back fragment.
        return null;
    }

    @Override
    public void onResume() {
        // The started event is tracked before the superclass resume logic runs.
        trackFragmentStartedEvent();
        super.onResume();
    }

    /**
     * Lists the LDS version, the chip features and the data group numbers. It needs only document
     * content, so unlike the later sections it also runs for LIGHT sessions. The features row is
     * added only when an NFC session exists.
     */
    private void addChipInformation(ReadIDSession session) {
        DocumentContent content = session.getDocumentContent();
        if (content != null) {
            TableLayout table = getH2Section(R.string.readid_chip_information);
            addText(table, R.string.readid_chip_lds_version, content.getLDSVersion(), false, false);
            NFCSession s = session.getNFCSession();
            if (s != null) {
                addText(table, R.string.readid_chip_features, join(s.getFeatures()));
            }
            addText(table, R.string.readid_chip_data_groups, join(content.getDataGroupNumbers()));
            addSectionIfHasContent(table);
        }
    }

    /**
     * Shows the access control type and the five verification verdicts. Each verdict row pairs a
     * verdict text with a reason text, and a verdict of PRESENT_FAILED flags its row.
     */
    private void addVerificationSection(ReadIDSession session) {
        NFCSession nfcSession = session.getNFCSession();
        if (nfcSession == null) {
            return;
        }

        if (session.getSessionType() == SessionType.LIGHT) {
            return;
        }

        TableLayout table = getH2Section(R.string.readid_validity_information);

        AccessControlStatus acs = nfcSession.getAccessControlStatus();
        // The access control row is shown only when BAC or PACE status exists. Its value falls
        // back to the unknown-reason text when neither succeeded.
        if (acs != null && (acs.getBAC() != null || acs.getPACE() != null)) {
            String type = getString(R.string.readid_verification_reason_unknown);
            // PACE is reported whenever it succeeded, even if BAC also succeeded; otherwise the
            // successful protocol must be BAC. For example, a failed PACE with a successful BAC
            // yields "BAC".
            if ((acs.getBAC() != null && acs.isBACSucceeded()) || (acs.getPACE() != null && acs.isPACESucceeded())) {
                if (acs.isPACESucceeded()) {
                    type = "PACE";
                } else {
                    type = "BAC";
                }
            }
            addText(table, R.string.readid_type_access_control, type, false, false);
        }

        VerificationStatus status = nfcSession.getVerificationStatus();
        if (status != null) {
            // Collects the result of every row's setWarning call, so the whole table is flagged if
            // any of the five verdicts failed.
            boolean warning = false;
            ViewGroup row;

            row = addText(table, R.string.readid_active_authentication, describeVerdict(status.getAA()), describeReason(status.getAAReason()));
            // addText can return null here, so the row is checked before it is flagged.
            if (row != null) {
                warning |= setWarning(row, status.getAA() == VerificationStatus.Verdict.PRESENT_FAILED);
            }

            row = addText(table, R.string.readid_chip_authentication, describeVerdict(status.getEACCA()), describeReason(status.getEACCAReason()));
            if (row != null) {
                warning |= setWarning(row, status.getEACCA() == VerificationStatus.Verdict.PRESENT_FAILED);
            }

            row = addText(table, R.string.readid_data_group_hashes, describeVerdict(status.getHT()), describeReason(status.getHTReason()));
            if (row != null) {
                warning |= setWarning(row, status.getHT() == VerificationStatus.Verdict.PRESENT_FAILED);
            }

            row = addText(table, R.string.readid_document_signer, describeVerdict(status.getDS()), describeReason(status.getDSReason()));
            if (row != null) {
                warning |= setWarning(row, status.getDS() == VerificationStatus.Verdict.PRESENT_FAILED);
            }

            row = addText(table, R.string.readid_country_signer, describeVerdict(status.getCS()), describeReason(status.getCSReason()));
            if (row != null) {
                warning |= setWarning(row, status.getCS() == VerificationStatus.Verdict.PRESENT_FAILED);
            }

            // Flags the table itself when at least one verdict row was flagged.
            setWarning(table, warning);
        }

        addSectionIfHasContent(table);
    }

    /**
     * Maps a verdict to display text. It returns null for a null verdict and uses the unknown text
     * for any value without its own case.
     */
    private String describeVerdict(VerificationStatus.Verdict verdict) {
        if (verdict == null) {
            return null;
        }

        switch (verdict) {
            case PRESENT_SUCCEEDED:
                return getString(R.string.readid_verification_verdict_success);

            case PRESENT_FAILED:
                return getString(R.string.readid_verification_verdict_failed);

            case PRESENT_NOT_CHECKED:
                return getString(R.string.readid_verification_verdict_not_checked);

            case NOT_PRESENT:
                return getString(R.string.readid_verification_verdict_not_present);

            default:
                return getString(R.string.readid_verification_verdict_unknown);
        }
    }

    /**
     * Maps a reason code to its display string one to one. It returns null for a null code and
     * uses the unknown-reason text for any code without a case.
     */
    private String describeReason(VerificationStatus.ReasonCode code) {
        if (code == null) {
            return null;
        }

        switch (code) {
            case SUCCEEDED:
                return getString(R.string.readid_verification_reason_succeeded);

            case NOT_SUPPORTED:
                return getString(R.string.readid_verification_reason_not_supported);

            case UNEXPECTED_EXCEPTION_FAILURE:
                return getString(R.string.readid_verification_reason_unexpected_exception_failure);

            case UNSUPPORTED_KEY_TYPE_FAILURE:
                return getString(R.string.readid_verification_reason_unsupported_key_type_failure);

            case UNSUPPORTED_SIGNATURE_ALGORITHM_FAILURE:
                return getString(R.string.readid_verification_reason_unsupported_signature_algorithm_failure);

            case UNSUPPORTED_DIGEST_ALGORITHM_FAILURE:
                return getString(R.string.readid_verification_reason_unsupported_digest_algorithm_failure);

            case SIGNATURE_CHECKED:
                return getString(R.string.readid_verification_reason_signature_checked);

            case SIGNATURE_FAILURE:
                return getString(R.string.readid_verification_reason_signature_failure);

            case READ_ERROR_SOD_FAILURE:
                return getString(R.string.readid_verification_reason_read_error_sod_failure);

            case FOUND_A_CHAIN_SUCCEEDED:
                return getString(R.string.readid_verification_reason_found_a_chain_succeeded);

            case COULD_NOT_BUILD_CHAIN_FAILURE:
                return getString(R.string.readid_verification_reason_could_not_build_chain_failure);

            case NO_CSCA_TRUST_ANCHORS_FOUND_FAILURE:
                return getString(R.string.readid_verification_reason_no_trust_anchors_found_failure);

            case ALL_HASHES_MATCH:
                return getString(R.string.readid_verification_reason_all_hashes_match);

            case STORED_HASH_NOT_FOUND_FAILURE:
                return getString(R.string.readid_verification_reason_stored_hash_not_found_failure);

            case HASH_MISMATCH_FAILURE:
                return getString(R.string.readid_verification_reason_hash_mismatch_failure);

            case READ_ERROR_CONFIGURATION_FAILURE:
                return getString(R.string.readid_verification_reason_read_error_configuration);

            case CERTIFICATE_EXPIRED:
                return getString(R.string.readid_verification_reason_certificate_expired);

            case PRESENCE_DETECTED:
                return getString(R.string.readid_verification_reason_presence_detected);

            case NON_MATCH_ALERT:
                return getString(R.string.readid_verification_reason_non_match_alert);

            case NO_VERIFIER:
                return getString(R.string.readid_verification_reason_no_verifier);

            default:
                return getString(R.string.readid_verification_reason_unknown);
        }
    }

    /**
     * Adds one section per X.509 certificate in the verification status's chain, listing its
     * serial number, algorithms, thumbprint, issuer, subject and validity dates.
     */
    private void addCertificateSections(ReadIDSession session) {
        NFCSession nfcSession = session.getNFCSession();
        if (nfcSession == null) {
            return;
        }

        if (session.getSessionType() == SessionType.LIGHT) {
            return;
        }

        VerificationStatus verificationStatus = nfcSession.getVerificationStatus();
        if (verificationStatus == null) {
            return;
        }

        List<Certificate> certs = verificationStatus.getCertificateChain();
        if (certs != null) {
            // The position in the list picks the title. Index 0 is the document signing
            // certificate. The last index is the country signing certificate only if CS is present
            // and the certificate is self-issued. Any other index is a link certificate. For a
            // three-entry chain with a self-issued last entry and CS present, the titles are
            // document signing, link, country signing. Entries that are not X.509 are skipped but
            // still count toward the index.
            for (int i = 0; i < certs.size(); i++) {
                if (!(certs.get(i) instanceof X509Certificate)) {
                    continue;
                }

                X509Certificate cert = (X509Certificate) certs.get(i);
                // No certificate sections are built while the CS verdict is null.
                if (cert != null && verificationStatus.getCS() != null) {
                    TableLayout table = null;
                    if (i == 0) {
                        table = getH2Section(R.string.readid_document_signing_certificate);
                    } else if (i == certs.size() - 1 && verificationStatus.isCSPresent() && cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal())) {
                        table = getH2Section(R.string.readid_country_signing_certificate);
                    } else {
                        table = getH2Section(R.string.readid_link_certificate);
                    }

                    boolean warning = false;

                    addText(table, R.string.readid_cert_serial_number, cert.getSerialNumber().toString(), false, false);
                    addText(table, R.string.readid_cert_signature_alg, cert.getSigAlgName());
                    addText(table, R.string.readid_cert_pubkey_alg, cert.getPublicKey().getAlgorithm());
                    addText(table, R.string.readid_cert_thumbprint, getThumbprint(cert));
                    addText(table, R.string.readid_cert_issuer, cert.getIssuerX500Principal().toString());
                    addText(table, R.string.readid_cert_subject, cert.getSubjectX500Principal().toString());

                    // Validity is judged against the current time, taken once per certificate.
                    Date now = new Date();

                    Date validFrom = cert.getNotBefore();
                    if (validFrom != null) {
                        ViewGroup row = addText(table, R.string.readid_cert_valid_from, validFrom.toString());
                        // Flags a certificate whose validity has not yet started.
                        warning |= setWarning(row, validFrom.after(now));
                    }

                    Date validTill = cert.getNotAfter();
                    if (validTill != null) {
                        ViewGroup row = addText(table, R.string.readid_cert_valid_to, validTill.toString());
                        // Flags a certificate that has already expired.
                        warning |= setWarning(row, validTill.before(now));
                    }

                    setWarning(table, warning);
                    addSectionIfHasContent(table);
                }
            }
        }
    }

    /**
     * Adds a section with one group of rows per data group hash result. Each group holds the match
     * state, the stored hash and the computed hash in spaced hex. The section is skipped for an
     * empty or null result map.
     */
    private void addDataGroupHashes(ReadIDSession session) {
        NFCSession nfcSession = session.getNFCSession();
        if (nfcSession == null) {
            return;
        }

        if (session.getSessionType() == SessionType.LIGHT) {
            return;
        }

        VerificationStatus verificationStatus = nfcSession.getVerificationStatus();
        if (verificationStatus == null) {
            return;
        }

        Map<Integer, HashMatchResult> hashes = verificationStatus.getHashResults();
        if (hashes == null || hashes.size() <= 0) {
            return;
        }

        boolean warningFound = false;
        int splitterCounter = 0;

        TableLayout table = getH2Section(R.string.readid_data_group_hashes_information);
        for (Map.Entry<Integer, HashMatchResult> entry : hashes.entrySet()) {
            HashMatchResult hash = entry.getValue();
            // Results without a stored hash are left out entirely.
            if (hash == null || hash.getStoredHash() == null) {
                continue;
            }

            // A match gives "match". A non-match with no computed hash gives "not computed". A
            // non-match with a computed hash gives "mismatch".
            String hashState = getString(R.string.readid_hash_match);
            if (!hash.isMatch() && hash.getComputedHash() == null) {
                hashState = getString(R.string.readid_hash_not_computed);
            } else if (!hash.isMatch()) {
                hashState = getString(R.string.readid_hash_mismatch);
            }

            // The data group number from the map key is formatted into the row label. The
            // post-incremented counter makes the last argument false for the first listed group
            // and true for each later one.
            ViewGroup row = addText(table, getString(R.string.readid_data_group_hash, entry.getKey()), hashState, splitterCounter++ > 0);
            // Only a real mismatch, where a computed hash exists and differs, raises a warning. A
            // hash that was not computed is shown but not flagged.
            warningFound |= setWarning(row, !hash.isMatch() && hash.getComputedHash() != null);
            if (hash.getStoredHash() != null) {
                addText(table, R.string.readid_stored_hash, Hex.bytesToSpacedHexString(hash.getStoredHash()));
            }
            else {
                addText(table, R.string.readid_stored_hash, getString(R.string.readid_not_available));
            }
            if (hash.getComputedHash() != null) {
                addText(table, R.string.readid_computed_hash, Hex.bytesToSpacedHexString(hash.getComputedHash()));
            }
            else {
                addText(table, R.string.readid_computed_hash, getString(R.string.readid_not_available));
            }
        }
        // Flags the whole hash table if any group had a mismatch.
        setWarning(table, warningFound);

        addSectionIfHasContent(table);
    }

    /**
     * Computes a SHA-1 digest over the certificate's encoded form and returns it as a hex string.
     * It returns null when encoding or the digest algorithm fails, after logging the error.
     */
    private String getThumbprint(X509Certificate cert) {
        String thumbprint = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.update(cert.getEncoded());
            byte[] bytes = md.digest();
            if (bytes != null) {
                thumbprint = Hex.bytesToHexString(bytes);
            }
        } catch (CertificateEncodingException e) {
            LogUtils.e(LOG_TAG, "Certificate encoding not supported", e);
        } catch (NoSuchAlgorithmException e) {
            LogUtils.e(LOG_TAG, "Digest algorithm not supported", e);
        }

        return thumbprint;
    }
}
