/*
 * Converts the security object and a VerificationStatus from the mrtd model into logging data
 * classes. Verdicts and reasons become enum names. The AA and CA results become logging objects.
 * Each certificate is reduced to its class name and, for X.509, its issuer, validity dates, serial
 * number, signature algorithm, subject and version. projectSOD returns a new EFSOD, while
 * projectVerificationStatus writes into a target that the caller passes in. The class holds no
 * fields, and create returns one shared instance.
 */
package nl.galtatia.logging;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nl.galtatia.logging.data.ActiveAuthenticationResult;
import nl.galtatia.logging.data.Certificate;
import nl.galtatia.logging.data.EACCAResult;
import nl.galtatia.logging.data.VerificationStatus;
import nl.galtatia.logging.data.lds.datagroups.EFSOD;
import nl.galtatia.mrtd.model.CAResult;

import org.jmrtd.lds.SODFile;

/**
 * Maps the security object and the verification results of a read onto logging data.
 */
public class VerificationProjector {

    public static VerificationProjector create() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns empty only when sod is null; input and roles may be null and are stored as null.
     */
    Optional<EFSOD> projectSOD(final byte[] input, final SODFile sod, final Set<String> roles) {
        if (sod == null) {
            return Optional.empty();
        }
        final EFSOD result = new EFSOD();
        result.setRawData(input);
        result.setDigestAlgorithm(sod.getDigestAlgorithm());
        result.setDigestEncryptionAlgorithm(sod.getDigestEncryptionAlgorithm());
        result.setLDSVersion(sod.getLDSVersion());
        result.setUnicodeVersion(sod.getUnicodeVersion());
        // The data group numbers are sorted ascending with duplicates removed: hashes stored for
        // groups 14, 1 and 2 are logged as [1, 2, 14].
        result.setDataGroupNumbers(new ArrayList<>(new TreeSet<>(sod.getDataGroupHashes().keySet())));
        result.setDocumentSigningCertificate(projectCertificate(sod.getDocSigningCertificate()).unwrap());
        // Roles are sorted alphabetically so the log does not depend on the set's iteration order;
        // null stays null.
        result.setRoles(roles == null ? null : new ArrayList<>(new TreeSet<>(roles)));
        return Optional.of(result);
    }

    /**
     * Writes the verdicts, reasons and results into the target; a null verdict or reason is written as null.
     */
    void projectVerificationStatus(final nl.galtatia.mrtd.model.VerificationStatus status, final VerificationStatus target) {
        // If either argument is null, nothing is written.
        if (status == null || target == null) {
            return;
        }
        // Each verdict and reason is replaced on every call, including with null.
        target.setAAVerdict(nameOf(status.getAA()));
        target.setAAReason(nameOf(status.getAAReason()));
        target.setEACCAVerdict(nameOf(status.getEACCA()));
        target.setEACCAReason(nameOf(status.getEACCAReason()));
        target.setHTVerdict(nameOf(status.getHT()));
        target.setHTReason(nameOf(status.getHTReason()));
        target.setDSVerdict(nameOf(status.getDS()));
        target.setDSReason(nameOf(status.getDSReason()));
        target.setCSVerdict(nameOf(status.getCS()));
        target.setCSReason(nameOf(status.getCSReason()));

        final nl.galtatia.mrtd.model.ActiveAuthenticationResult aaResult = status.getAAResult();
        // The AA result, CA result and chain are set only when present, so a null value in status
        // leaves whatever the target already held.
        if (aaResult != null) {
            final ActiveAuthenticationResult aa = new ActiveAuthenticationResult();
            aa.setChallenge(aaResult.getChallenge());
            aa.setResponse(aaResult.getResponse());
            target.setAAResult(aa);
        }

        final CAResult caResult = status.getEACCAResult();
        if (caResult != null) {
            final EACCAResult ca = new EACCAResult();
            // The key id is logged by its toString value, or null when it is missing.
            ca.setKeyId(caResult.getKeyId() == null ? null : caResult.getKeyId().toString());
            ca.setOID(caResult.getOid());
            target.setEACCAResult(ca);
        }

        final List<java.security.cert.Certificate> chain = status.getCertificateChain();
        // projectCertificate is empty only for a null entry, so null entries in the chain are
        // dropped and the array can be shorter than the chain.
        if (chain != null) {
            final List<Certificate> certificates = new ArrayList<>(chain.size());
            for (final java.security.cert.Certificate certificate : chain) {
                final Certificate projected = projectCertificate(certificate).unwrap();
                if (projected != null) {
                    certificates.add(projected);
                }
            }
            // The array is sized to the kept certificates, so it has no trailing nulls.
            target.setCertificateChain(certificates.toArray(new Certificate[certificates.size()]));
        }
    }

    Optional<Certificate> projectCertificate(final java.security.cert.Certificate certificate) {
        if (certificate == null) {
            return Optional.empty();
        }
        // A certificate that is not X.509 keeps only its class name, with the final flag false to
        // mark the missing details.
        if (!(certificate instanceof X509Certificate)) {
            return Optional.of(Certificate.of(certificate.getClass().getName(), null, null, null, null, null, null, null, false));
        }
        final X509Certificate x509 = (X509Certificate) certificate;
        // Issuer and subject use the RFC 2253 form of getName, and the serial number is its
        // decimal string.
        return Optional.of(Certificate.of(certificate.getClass().getName(),
                x509.getIssuerX500Principal().getName(),
                x509.getNotAfter(),
                x509.getNotBefore(),
                x509.getSerialNumber().toString(),
                x509.getSigAlgName(),
                x509.getSubjectX500Principal().getName(),
                x509.getVersion(),
                true));
    }

    /**
     * Maps null to null, so an unset verdict or reason is logged as null rather than throwing.
     */
    private static String nameOf(final Enum<?> value) {
        return value == null ? null : value.name();
    }

    private static class InstanceHolder {
        final static VerificationProjector INSTANCE = new VerificationProjector();
    }
}
