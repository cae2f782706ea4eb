/*
 * Prepares and then replays blinded Chip Authentication. The static generateParameters overloads
 * pick a chip public key from the security infos and generate an ephemeral key pair on its domain
 * parameters. From these they derive new secure messaging keys and wrap a READ BINARY command with
 * them, returning the public parts as BlindedCAParameters together with the ephemeral private key.
 * An instance replays those parameters on a card: it sends the ephemeral public key under the
 * current session, then transmits the prewrapped challenge.
 */
package nl.galtatia.mrtd;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.interfaces.DHPublicKey;

import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.APDULevelEACCACapable;
import org.jmrtd.Util;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.EACCAProtocol;
import org.jmrtd.protocol.SecureMessagingWrapper;

/**
 * Handles protocol to perform so called "blinded" Chip Authentication (blinded CA for short).
 * This is performed similar to the regular CA procedure by sending a public key to the eMRTD,
 * after which a prepared, already wrapped challenge command is transmitted.
 */
public class BlindedCAProtocol {
    /**
     * Cipher and agreement orders used when callers pass none; the one-argument and deprecated
     * DG14 overloads rely on them.
     */
    public static final ReaderConfig.SymmetricCipherPreferredOrder DEFAULT_SYMMETRIC_CIPHER_PREFERRED_ORDER = ReaderConfig.SymmetricCipherPreferredOrder.PREFER_DESEDE_OVER_AES;
    public static final ReaderConfig.AgreementTypePreferredOrder DEFAULT_AGREEMENT_TYPE_PREFERRED_ORDER = ReaderConfig.AgreementTypePreferredOrder.PREFER_ECDH_OVER_DH;

    private static final Provider bouncyCastleProvider = Util.getBouncyCastleProvider();

    private static final Logger logger = Logger.getLogger("nl.galtatia.reader");

    private CardService cardService;
    private APDULevelEACCACapable apduCapable;
    private SecureMessagingWrapper secureMessaging;

    public BlindedCAProtocol(CardService cardService, APDULevelEACCACapable apduCapable, SecureMessagingWrapper secureMessaging) {
        this.cardService = cardService;
        this.apduCapable = apduCapable;
        this.secureMessaging = secureMessaging;
    }

    public ResponseAPDU doBlindedCA(BlindedCAParameters parameters) throws CardServiceException {
        return doBlindedCA(parameters.getKeyId(), parameters.getOid(), parameters.getEphemeralPublicKey(), parameters.getChallenge());
    }

    /**
     * The public key must be sent first: sendPublicKey does the key exchange step under the
     * existing wrapper, and the challenge was wrapped with the keys that follow from that
     * exchange. The challenge goes through cardService directly rather than secureMessaging
     * because it is already wrapped.
     */
    public ResponseAPDU doBlindedCA(BigInteger keyId, String oid, PublicKey ephemeralPublicKey,  CommandAPDU challenge) throws CardServiceException {
        EACCAProtocol.sendPublicKey(apduCapable, secureMessaging, oid, keyId, ephemeralPublicKey);
        return cardService.transmit(challenge);
    }

    /**
     * Same as passing the file's security infos with the default orders.
     */
    @Deprecated
    public static CAParameters generateParameters(DG14File dg14File) {
        return generateParameters(dg14File.getSecurityInfos());
    }

    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos) {
        return generateParameters(securityInfos, DEFAULT_SYMMETRIC_CIPHER_PREFERRED_ORDER, DEFAULT_AGREEMENT_TYPE_PREFERRED_ORDER);
    }

    /**
     * Returns null when no usable chip public key is found or the key agreement fails; throws
     * IllegalArgumentException when the resolved OID names no ECDH or DH agreement.
     */
    public static CAParameters generateParameters(Collection<SecurityInfo> securityInfos,
                                                  ReaderConfig.SymmetricCipherPreferredOrder symmetricCipherPreferredOrder,
                                                  ReaderConfig.AgreementTypePreferredOrder agreementTypePreferredOrder) {
        ChipAuthenticationInfo chipAuthInfo = SecurityInfoUtil.getPreferredChipAuthenticationInfo(securityInfos, symmetricCipherPreferredOrder, agreementTypePreferredOrder);

        // With a ChipAuthenticationInfo found, the public key info is looked up by that info's key
        // id, and the info's OID is used as the protocol.
        if (chipAuthInfo != null) {
            ChipAuthenticationPublicKeyInfo pkInfo = SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(chipAuthInfo.getKeyId(), securityInfos);
            return buildCAParameters(chipAuthInfo, pkInfo);
        } else {
            // Without a ChipAuthenticationInfo, the public key info is picked on its own, and its
            // OID later chooses the protocol.
            ChipAuthenticationPublicKeyInfo pkInfo = SecurityInfoUtil.getPreferredChipAuthenticationPublicKeyInfo(securityInfos, DEFAULT_AGREEMENT_TYPE_PREFERRED_ORDER);
            return buildCAParameters(null, pkInfo);
        }
    }

    private static CAParameters buildCAParameters(ChipAuthenticationInfo chipAuthInfo, ChipAuthenticationPublicKeyInfo pkInfo) {
        if (pkInfo == null) {
            return null;
        } else {
            PublicKey chipPublicKey = pkInfo.getSubjectPublicKey();
            if (chipPublicKey == null)
                return null;

            String oid = chipAuthInfo == null ? null : chipAuthInfo.getObjectIdentifier();
            String chipAuthInfoPkOid = pkInfo.getObjectIdentifier();
            // With no CA info, the OID is inferred from the public key type: an ECDH key gives the
            // ECDH 3DES variant and a DH key the DH 3DES variant; any other key type leaves oid
            // null for the lookup below.
            if (oid == null && SecurityInfo.ID_PK_ECDH.equals(chipAuthInfoPkOid)) {
                oid = SecurityInfo.ID_CA_ECDH_3DES_CBC_CBC;
            } else if (oid == null && SecurityInfo.ID_PK_DH.equals(chipAuthInfoPkOid)) {
                oid = SecurityInfo.ID_CA_DH_3DES_CBC_CBC;
            }

            String agreementAlg = ChipAuthenticationInfo.toKeyAgreementAlgorithm(oid);
            if (agreementAlg == null) {
                throw new IllegalArgumentException("Unknown agreement algorithm");
            }
            if (!"ECDH".equals(agreementAlg) && !"DH".equals(agreementAlg)) {
                throw new IllegalArgumentException("Unsupported agreement algorithm, expected ECDH or DH, found " + agreementAlg);
            }

            // The ephemeral pair is generated on the chip key's own group or curve, which the key
            // agreement requires; a chip key whose class does not match the agreement algorithm
            // fails the cast with ClassCastException.
            AlgorithmParameterSpec params = null;
            if ("DH".equals(agreementAlg)) {
                params = ((DHPublicKey)chipPublicKey).getParams();
            } else if ("ECDH".equals(agreementAlg)) {
                params = ((ECPublicKey)chipPublicKey).getParams();
            }
            KeyPairGenerator kpg;
            try {
                kpg = KeyPairGenerator.getInstance(agreementAlg, bouncyCastleProvider);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException("Cannot create create EC or DH keypair generator", e);
            }
            try {
                kpg.initialize(params);
            } catch (InvalidAlgorithmParameterException e) {
                throw new IllegalStateException("Cannot initialize keypair generator with controlled parameters", e);
            }
            KeyPair ephemeralKeyPair = kpg.generateKeyPair();
            PrivateKey privateKey = ephemeralKeyPair.getPrivate();
            PublicKey publicKey = ephemeralKeyPair.getPublic();

            SecureMessagingWrapper wrapper = null;
            try {
                // The shared secret from the chip's static public key and the ephemeral private
                // key seeds the new session keys; any GeneralSecurityException here makes the
                // whole result null instead of throwing.
                byte[] keySeed = EACCAProtocol.computeSharedSecret(agreementAlg, chipPublicKey, privateKey);
                // Set up secure messaging using a restart
                wrapper = EACCAProtocol.restartSecureMessaging(oid, keySeed, 256, true);
            } catch (GeneralSecurityException e) {
                logger.log(Level.WARNING, "Exception", e);
                return null;
            }

            // READ BINARY command, wrapped with the new session keys
            CommandAPDU challenge = wrapper.wrap(new CommandAPDU(0x00, 0xB0, 0x8E, 0x00, 0xC8));
            BigInteger keyId = pkInfo.getKeyId();
            // The ephemeral private key is returned beside the parameters, not inside them, so
            // BlindedCAParameters carries only public values.
            return new CAParameters(new BlindedCAParameters(keyId, oid, publicKey, challenge), privateKey);
        }
    }

    /**
     * Pairs the replayable parameters with the ephemeral private key they were generated with.
     */
    public static class CAParameters {
        private BlindedCAParameters blindedCAParameters;
        private PrivateKey ephemeralPrivateKey;

        public CAParameters(BlindedCAParameters blindedCAParameters, PrivateKey ephemeralPrivateKey) {
            this.blindedCAParameters = blindedCAParameters;
            this.ephemeralPrivateKey = ephemeralPrivateKey;
        }

        public BlindedCAParameters getBlindedCAParameters() {
            return blindedCAParameters;
        }

        public PrivateKey getEphemeralPrivateKey() {
            return ephemeralPrivateKey;
        }
    }
}
