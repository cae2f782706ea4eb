/*
 * Decides, from the document type, the data-group numbers and the parsed security infos, how PACE,
 * EAC-TA, EAC-CA and Active Authentication are recorded in the access-control and verification
 * builders. It often leaves a verdict that is already known in place. It also builds an AAConfig
 * from the raw bytes of the AA public-key data group, choosing digest and signature algorithms
 * from the key type and any ActiveAuthenticationInfo. Finally, it tells whether an RSA AA key
 * needs extended-length APDUs. For that check it uses one RSA cipher, created in the constructor
 * and reinitialised on each call.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.PublicKey;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.Util;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG15File;

public class FeatureDetector {
    private static final Logger logger = Logger.getLogger("nl.galtatia");
    private static final Provider provider =
            JMRTDSecurityProvider.getBouncyCastleProvider();

    /**
     * Raw RSA with no padding, created once per detector. If the provider cannot supply it, the
     * failure is only logged and the field stays null.
     */
    private Cipher rsaCipher;

    public FeatureDetector() {
        try {
            rsaCipher = Cipher.getInstance("RSA/NONE/NoPadding", provider);
        } catch (GeneralSecurityException gse) {
            logger.log(Level.WARNING, "Could not construct AA RSA Cipher", gse);
        }
    }

    public void detectAccessControlFeatures(
            DocumentType documentType,
            Collection<Integer> dgNumbers,
            Collection<SecurityInfo> securityInfos,
            AccessControlStatusBuilder builder) {
        // Only PACE and EAC-TA are handled here. dgNumbers is passed on as the collection of data
        // groups that were read.
        detectAccessControlInfos(documentType, dgNumbers, securityInfos, builder);
    }

    public void detectVerificationFeatures(
            DocumentType documentType,
            Collection<Integer> dgRead,
            Collection<Integer> dgPresent,
            Collection<SecurityInfo> securityInfos,
            VerificationStatusBuilder builder) {
        // CA and AA each write their own builder entry, so running CA first does not change what
        // AA records. dgRead is the collection that the AA check examines.
        detectChipAuthentication(
                documentType,
                dgRead,
                dgPresent,
                securityInfos,
                builder);
        detectActiveAuthentication(
                documentType,
                dgRead,
                builder);
    }

    public AAConfig determineAAConfig(
            DocumentType documentType,
            Map<Integer, byte[]> dataGroups,
            Collection<SecurityInfo> securityInfos) {
        // readAAPublicKey returns null when the data group is missing, cannot be parsed, or the
        // document type is unsupported. createAAConfig then returns null, so a null result means
        // no usable AA key.
        PublicKey publicKey = readAAPublicKey(documentType, dataGroups);
        return createAAConfig(publicKey, securityInfos);
    }

    private static PublicKey readAAPublicKey(
            DocumentType documentType,
            Map<Integer, byte[]> dataGroups) {
        try {
            // An unsupported document type arrives as NumberFormatException from
            // getAADataGroupNumber and is caught below.
            int dataGroupNumber = getAADataGroupNumber(documentType);
            byte[] dgBytes = dataGroups.get(dataGroupNumber);
            if (dgBytes == null) {
                return null;
            }
            // The DG15File parser is used for the bytes of both the ICAO data group 15 and the EU
            // eDL data group 13.
            return new DG15File(new ByteArrayInputStream(dgBytes)).getPublicKey();
        } catch (NumberFormatException nfe) {
            logger.log(Level.WARNING, "Could not determine data-group number for AA", nfe);
            return null;
        } catch (IOException ioe) {
            logger.log(Level.FINE, "Could not read data-group for AA", ioe);
            return null;
        }
    }

    /**
     * Returns the data-group number where the public key for AA resides.
     * 
     * @param documentType
     *            the type of document for which we wish to determine the data-group number
     * 
     * @return the data-group number
     * 
     * @throws NumberFormatException
     *             when the data-group number cannot be determined for the document type.
     */
    private static int getAADataGroupNumber(DocumentType documentType) {
        switch(documentType) {
        case ICAO_MRTD: return 15;
        case EU_EDL: return 13;
        default:
            throw new NumberFormatException("Unsupported document type: " + documentType);
        }
    }

    private static void detectAccessControlInfos(DocumentType documentType, Collection<Integer> dgRead, Collection<SecurityInfo> infos4SecurityInfos, AccessControlStatusBuilder builder) {
        // With no PACE infos, NOT_PRESENT is written even over an earlier verdict. With PACE infos
        // present, PRESENT_NOT_PERFORMED is written only if the builder has not yet recorded PACE,
        // so a result from an actual PACE run is kept.
        if (SecurityInfoUtil.getPACEInfos(infos4SecurityInfos).isEmpty()) {
            builder.withPACE(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null, null, null);
        } else if (!builder.getPACE().isPresent()) {
            builder.withPACE(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, null, null, null);
        }

        switch (documentType) {
        case ICAO_MRTD:
            // Terminal Authentication infos live in DG14, so if DG14 was not read, TA is marked
            // not present without looking at the infos.
            if (!dgRead.contains(14)) {
                builder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
                return;
            }
            if (SecurityInfoUtil.getTerminalAuthenticationInfos(infos4SecurityInfos).isEmpty()) {
                builder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
            } else if (builder.getEACTA() == AccessControlStatus.Verdict.UNKNOWN) { // See if EAC-TA was already detected...
                builder.withEACTA(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED, AccessControlStatus.ReasonCode.PRESENCE_DETECTED, null);
            }
            return;

        case EU_EDL:
            builder.withEACTA(AccessControlStatus.Verdict.NOT_PRESENT, AccessControlStatus.ReasonCode.NOT_SUPPORTED, null);
            return;

        default:
            // Document types other than ICAO_MRTD and EU_EDL get an UNKNOWN TA verdict.
            builder.withEACTA(AccessControlStatus.Verdict.UNKNOWN, AccessControlStatus.ReasonCode.UNKNOWN, null);
        }
    }

    private static void detectChipAuthentication(
            DocumentType documentType,
            Collection<Integer> dgRead,
            Collection<Integer> dgPresent,
            Collection<SecurityInfo> infos,
            VerificationStatusBuilder builder) {
        // The checks run in order. DG14 not read gives NOT_PRESENT. DG14 read but not in dgPresent
        // gives UNKNOWN. No CA public-key infos gives NOT_PRESENT. Otherwise the verdict moves
        // from UNKNOWN to PRESENT_NOT_CHECKED, and any other existing verdict is left alone.
        if (!dgRead.contains(14)) {
            builder.withEACCA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            return;
        }
        if (!dgPresent.contains(14)) {
            builder.withEACCA(VerificationStatus.Verdict.UNKNOWN, VerificationStatus.ReasonCode.UNKNOWN, null);
            return;
        }
        if (SecurityInfoUtil.getChipAuthenticationPublicKeyInfos(infos).isEmpty()) {
            builder.withEACCA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            return;
        }
        if (builder.getEACCA() == VerificationStatus.Verdict.UNKNOWN) { // See if EAC-CA was already detected...
            builder.withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
        }
    }

    private static void detectActiveAuthentication(
            DocumentType documentType,
            Collection<Integer> dgPresent,
            VerificationStatusBuilder builder) {
        // AA presence is judged only by whether the key's data group is listed: 15 for ICAO_MRTD,
        // 13 for EU_EDL. Unlike CA, an existing AA verdict is always overwritten.
        switch(documentType) {
        case ICAO_MRTD:
            if (dgPresent.contains(15)) {
                builder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
            } else {
                builder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            }
            return;

        case EU_EDL:
            if (dgPresent.contains(13)) {
                builder.withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED, VerificationStatus.ReasonCode.PRESENCE_DETECTED, null);
            } else {
                builder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
            }
            return;
        }
        // Reached only for document types other than the two cases above, because both cases
        // return.
        builder.withAA(VerificationStatus.Verdict.NOT_PRESENT, VerificationStatus.ReasonCode.NOT_SUPPORTED, null);
    }

    private static AAConfig createAAConfig(PublicKey publicKey, Collection<SecurityInfo> infos) {
        // A null key gives no config at all, so the caller cannot run AA.
        if (publicKey == null) {
            logger.info("Public key is null");
            return null;
        }

        try {
            String keyAlg = publicKey.getAlgorithm();
            if ("RSA".equals(keyAlg)) {
                // RSA keys always get SHA1 with ISO 9796-2 signatures, regardless of the security
                // infos.
                return new AAConfig(publicKey, "SHA1", "SHA1WithRSA/ISO9796-2");
            } else if ("EC".equals(keyAlg) || "ECDSA".equals(keyAlg)) {
                // A null infos collection yields no config. When infos exist but contain no AA
                // info, the key is still returned with null digest and signature algorithms.
                if (infos == null) { return null; }
                List<ActiveAuthenticationInfo> aaInfos = SecurityInfoUtil.getActiveAuthenticationInfos(infos);
                if (aaInfos == null || aaInfos.isEmpty()) {
                    return new AAConfig(publicKey, null, null);
                }
                // Only the first ActiveAuthenticationInfo is used. Any extra ones are just logged.
                if (aaInfos.size() > 1) {
                    logger.warning("Found " + aaInfos.size() + " in EF.DG14, expected 1.");
                }
                ActiveAuthenticationInfo aaInfo = aaInfos.get(0);
                // The signature algorithm OID becomes a mnemonic, and the digest is inferred from
                // that mnemonic.
                String signatureAlg = ActiveAuthenticationInfo.lookupMnemonicByOID(aaInfo.getSignatureAlgorithmOID());
                String digestAlg = Util.inferDigestAlgorithmFromSignatureAlgorithm(signatureAlg);
                return new AAConfig(publicKey, digestAlg, signatureAlg);
            } else {
                logger.log(Level.WARNING, "Unsupported public key algorithm " + keyAlg);
                return null;
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Unexpected exception", ex);
            return null;
        }
    }

    public boolean aaRequiresExtendedLength(AAConfig aaConfig) {
        PublicKey publicKey = aaConfig.getPublicKey();        

        try {
            String keyAlg = publicKey.getAlgorithm();
            if ("RSA".equals(keyAlg)) {
                // The shared cipher is reinitialised with this key on every call, so calls on one
                // detector must not overlap.
                rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
                int blockSize = rsaCipher.getBlockSize();

                // Extended length is needed when the RSA block or the output for a 20-byte input
                // reaches the 255/256-byte range that short APDUs cannot carry. For example, a
                // 2048-bit modulus gives 256-byte outputs and returns true, while a 1024-bit key
                // gives 128 bytes and falls through to false.
                if ((blockSize >= 255) || (rsaCipher.getOutputSize(20) >= 256)) {
                    return true;
                }
            } else {
                // Non-RSA keys always report false.
                return false;
            }
        } catch (GeneralSecurityException ex) {
            logger.log(Level.WARNING, "Unexpected security exception", ex);
            return false;
        }

        return false;
    }

}
