/*
 * Serves a document read as an NFC session whose Active Authentication challenge and session id
 * come from a server-issued ActiveAuthenticationChallenge, and whose Chip Authentication challenge
 * is fetched over HTTP from the configured connector. requestCAChallenge keeps at most one live
 * request, held in pendingCaRequest, and getCAChallenge waits on that same task, starting one
 * first if none exists. populateJSONObject writes the document type, access control status,
 * verification status, the permitted data files and the features into a JSON object the caller
 * supplies, and isFileIncluded decides which files appear. copy() builds a new session on top of
 * the base class copy and keeps the challenge, configuration and file filter.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DGsEnum;
import nl.galtatia.mrtd.model.NFCFile;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.PACEInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NFC session that takes its Active Authentication and Chip Authentication challenges from the server.
 */
public class ClientServerNFCSession extends NFCSession implements ActiveAuthenticationChallengeProvider, ChipAuthenticationChallengeProvider {

    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * The one Chip Authentication request in flight or last finished; it stays null until
     * requestCAChallenge first manages to build one. Being transient, it is left out of any Java
     * serialization of the session.
     */
    private transient FutureTask<MimeResponsePart> pendingCaRequest = null;

    /**
     * File ids the caller allowed; null means no restriction, so isFileIncluded admits every fid
     * that has content.
     */
    private final Set<Integer> allowedFileIds;

    private final ConnectorConfiguration connectorConfiguration;

    /**
     * Server-issued challenge that supplies both the Active Authentication bytes and the session
     * id sent with Chip Authentication requests.
     */
    ActiveAuthenticationChallenge challenge;

    protected ClientServerNFCSession(final ActiveAuthenticationChallenge challenge,
                                     final ConnectorConfiguration configuration,
                                     final Set<DGsEnum> allowedDataGroups) {
        // A null data-group set stays null rather than becoming an empty set, so every file stays
        // allowed instead of only the always-included ones.
        this(challenge, configuration, allowedDataGroups == null ? null : DGsEnum.convertToIdSet(allowedDataGroups), null);
    }

    /**
     * Shared by the protected constructor and copy(); previousSession goes to the base class, and
     * the id set is copied into a fresh HashSet so later changes to the caller's set do not alter
     * this session's filter.
     */
    private ClientServerNFCSession(final ActiveAuthenticationChallenge challenge,
                                   final ConnectorConfiguration configuration,
                                   final Set<Integer> allowedFileIds, final NFCSession previousSession) {
        super(previousSession);
        this.challenge = challenge;
        this.connectorConfiguration = configuration;
        this.allowedFileIds = allowedFileIds == null ? null : new HashSet<Integer>(allowedFileIds);

        // Only a fresh session resets the base session data; a copy built from previousSession
        // skips the reset.
        if (previousSession == null) {
            resetNFCSessionData();
        }
    }

    private JSONArray buildDataFiles() throws JSONException {
        final JSONArray jsonFiles = new JSONArray();
        // Files come out in getData() order; each included one becomes an object with its fid and
        // its content Base64-encoded with NO_WRAP, so the string has no line breaks.
        for (NFCFile file : getData()) {
            if (isFileIncluded(file)) {
                byte[] content = file.getContent();
                String dataBase64 = Base64.encodeToString(content, Base64.NO_WRAP);
                JSONObject fileObj = new JSONObject();
                fileObj.put("fid", file.getFid());
                fileObj.put("data", dataBase64);
                jsonFiles.put(fileObj);
            }
        }
        return jsonFiles;
    }

    private static JSONObject buildCAResult(VerificationStatus status) throws JSONException {
        final JSONObject jsonCAResult = new JSONObject();
        // With no CA result the method returns an empty object. A null value passed to put leaves
        // its key absent, so a missing key id, PCD public key or encrypted response simply drops
        // out of the JSON.
        final CAResult caResult = status.getEACCAResult();
        if (caResult != null) {
            String keyIdBase64 = caResult.getKeyId() == null ? null : Base64.encodeToString(caResult.getKeyId().toByteArray(), Base64.NO_WRAP);
            jsonCAResult.put("keyId", keyIdBase64);
            String pcdPublicKeyBase64 = caResult.getPcdPublicKey() == null ? null : Base64.encodeToString(caResult.getPcdPublicKey().getEncoded(), Base64.NO_WRAP);
            jsonCAResult.put("pcdPublicKeyBytes", pcdPublicKeyBase64);
            jsonCAResult.put("oid", caResult.getOid());
            String encryptedResponseBase64 = caResult.getEncryptedResponse() != null ? Base64.encodeToString(caResult.getEncryptedResponse().getBytes(), Base64.NO_WRAP) : null;
            jsonCAResult.put("encryptedResponseBytes", encryptedResponseBase64);
        }
        return jsonCAResult;
    }

    private JSONObject buildVerificationStatus() throws JSONException {
        final JSONObject jsonVerificationStatus = new JSONObject();
        final VerificationStatus status = getVerificationStatus();
        // No verification status yields an empty object; otherwise each check and its reason are
        // written by enum name, followed by the nested AA and CA result objects.
        if (status != null) {
            jsonVerificationStatus.put("AA", status.getAA().name());
            jsonVerificationStatus.put("AAReason", status.getAAReason().name());
            jsonVerificationStatus.put("DS", status.getDS().name());
            jsonVerificationStatus.put("DSReason", status.getDSReason().name());
            jsonVerificationStatus.put("CS", status.getCS().name());
            jsonVerificationStatus.put("CSReason", status.getCSReason().name());
            jsonVerificationStatus.put("HT", status.getHT().name());
            jsonVerificationStatus.put("HTReason", status.getHTReason().name());
            jsonVerificationStatus.put("AAResult", buildAAResult(status));
            jsonVerificationStatus.put("CAResult", buildCAResult(status));
        }
        return jsonVerificationStatus;
    }

    private static JSONObject buildAAResult(VerificationStatus status) throws JSONException {
        final JSONObject jsonAAResult = new JSONObject();
        final ActiveAuthenticationResult aaResult = status.getAAResult();
        // Only a present response is written, Base64 without line breaks; anything else yields an
        // empty object.
        if (aaResult != null && aaResult.getResponse() != null) {
            String responseBase64 = Base64.encodeToString(aaResult.getResponse(), Base64.NO_WRAP);
            jsonAAResult.put("response", responseBase64);
        }
        return jsonAAResult;
    }

    @Override
    protected NFCSession copy() {
        // The challenge and configuration objects are shared with the copy, while the constructor
        // gives it its own copy of the allowed id set.
        return new ClientServerNFCSession(challenge, connectorConfiguration, allowedFileIds, super.copy());
    }

    @Override
    public byte[] getAAChallenge() {
        return challenge.getChallenge();
    }

    public String getSessionId() {
        return challenge.getSessionId();
    }

    protected void populateJSONObject(final JSONObject container) throws JSONException {
        // Only the two listed document types are written; any other type, or none, leaves
        // documentType out.
        if (getDocumentType() != null) {
            switch (getDocumentType()) {
                case EU_EDL:
                    container.put("documentType", "EU_EDL");
                    break;
                case ICAO_MRTD:
                    container.put("documentType", "ICAO_MRTD");
                    break;
                default:
                    break;
            }
        }
        AccessControlStatus acStatus = getAccessControlStatus();
        // accessControlStatus is always put, empty when there is no status, and inside it each
        // field is written only when non-null.
        final JSONObject jsonAccessControlStatus = new JSONObject();
        if (acStatus != null) {
            if (acStatus.getBAC() != null) {
                jsonAccessControlStatus.put("BAC", acStatus.getBAC().name());
            }
            if (acStatus.getBACReason() != null) {
                jsonAccessControlStatus.put("BACReason", acStatus.getBACReason().name());
            }
            if (acStatus.getPACE() != null) {
                jsonAccessControlStatus.put("PACE", acStatus.getPACE().name());
            }
            if (acStatus.getPACEReason() != null) {
                jsonAccessControlStatus.put("PACEReason", acStatus.getPACEReason().name());
            }
            if (acStatus.getEACTA() != null) {
                jsonAccessControlStatus.put("EACTA", acStatus.getEACTA().name());
            }
            if (acStatus.getEACTAReason() != null) {
                jsonAccessControlStatus.put("EACTAReason", acStatus.getEACTAReason());
            }
            PACEInfo paceInfo = acStatus.getPACEInfo();
            if (paceInfo != null) {
                String oid = paceInfo.getObjectIdentifier();
                if (oid != null && !oid.isEmpty()) {
                    jsonAccessControlStatus.put("usedPACEAlgorithmOID", oid);
                }
                BigInteger parameterId = paceInfo.getParameterId();
                BigInteger maxInt = BigInteger.valueOf(Integer.MAX_VALUE);
                // Only parameter ids strictly below Integer.MAX_VALUE are written, so intValue()
                // cannot wrap; an id of 13 is written as 13, while a larger id leaves
                // usedPACEDomainParametersID out.
                if (parameterId.compareTo(maxInt) < 0) {
                    int pid = parameterId.intValue();
                    jsonAccessControlStatus.put("usedPACEDomainParametersID", pid);
                }
            }
            List<AccessControlStatus.AccessCredentialType> credentialTypesUsed = acStatus.getCredentialTypesUsed();
            // An absent or empty list leaves credentialTypesUsed out; null entries inside a
            // non-empty list are skipped, so the array can still come out empty.
            if (credentialTypesUsed != null && !credentialTypesUsed.isEmpty()) {
                final JSONArray jsonCredentialsUsed = new JSONArray();
                for (AccessControlStatus.AccessCredentialType type : credentialTypesUsed) {
                    if (type != null) {
                        jsonCredentialsUsed.put(type.toString());
                    }
                }
                jsonAccessControlStatus.put("credentialTypesUsed", jsonCredentialsUsed);
            }
        }
        container.put("accessControlStatus", jsonAccessControlStatus);
        container.put("verificationStatus", buildVerificationStatus());

        container.put("data", buildDataFiles());
        // features is written only when the base session has a list, and the list order is kept.
        if (getFeatures() != null) {
            final JSONArray jsonFeatures = new JSONArray();
            for(String feature : getFeatures()) {
                jsonFeatures.put(feature);
            }
            container.put("features", jsonFeatures);
        }
    }

    @Override
    public void requestCAChallenge(final byte[] caChallenge) {
        // Starts true whenever a request exists and is cleared only when that request finished by
        // throwing, so a pending or successful request blocks a new one while a failed one is
        // replaced. An interrupt while reading a finished task keeps the early return.
        boolean earlyReturn = false;
        if (pendingCaRequest != null) {
            earlyReturn = true;
            if (pendingCaRequest.isDone()) {
                try {
                    pendingCaRequest.get();
                } catch (ExecutionException e) {
                    // A failed request may be replaced by a new one
                    earlyReturn = false;
                } catch (InterruptedException e) {
                    // Ignored
                }
            }
        }
        if (earlyReturn) {
            logger.info("Ignoring request for EAC-CA parameters. Request is already pending.");
        } else {
            try {
                // Only a request that was built and executed replaces pendingCaRequest; if
                // building throws IOException, the previous task, possibly a failed one, stays in
                // place.
                FutureTask<MimeResponsePart> httpRequest = ChipAuthenticationChallengeImpl.createHttpRequest(connectorConfiguration, getSessionId(), caChallenge)
                        .execute();
                pendingCaRequest = httpRequest;
            } catch (IOException e) {
                logger.info("Ignoring request for EAC-CA parameters. Request could not be constructed!");
            }
        }
    }

    @Override
    public ChipAuthenticationChallengeImpl getCAChallenge(byte[] chipBytesNonce) {
        // With nothing pending, the chip nonce is itself sent as the CA challenge before waiting.
        if (pendingCaRequest == null) {
            requestCAChallenge(chipBytesNonce);
        }
        if (pendingCaRequest != null) {
            try {
                // Waits at most 2000 ms. On timeout the task stays pending, so a later call waits
                // on the same request, and requestCAChallenge starts no other until it completes.
                final MimeResponsePart responsePart = pendingCaRequest.get(2000, TimeUnit.MILLISECONDS);
                return ChipAuthenticationChallengeImpl.fromMimeResponsePart(responsePart);
            } catch (InterruptedException e) {
                ClientServerNFCSession.logger.log(Level.WARNING, "Request for BlindedCAParameters was interrupted!", e);
            } catch (TimeoutException e) {
                ClientServerNFCSession.logger.log(Level.WARNING, "Request for BlindedCAParameters timed out!", e);
            } catch (ExecutionException e) {
                ClientServerNFCSession.logger.log(Level.WARNING, "Request for BlindedCAParameters has thrown an exception!", e);
            }
        }
        // Null means no challenge could be obtained: the request could not be built, was
        // interrupted, timed out or failed.
        return null;
    }

    /**
     * Predicate telling whether a certain file should be included in this session (a file that was
     * not included should not appear in the session).
     *
     * @param file the file to check
     * @return whether <code>file</code> should be included
     */
    private boolean isFileIncluded(NFCFile file) {
        // A null file, or one whose content is null, is never included, whatever its fid.
        if (file != null && file.getContent() != null) {
            short fid = file.getFid();
            // These file ids are always included
            if (fid == 270 ||
                    fid == 271 ||
                    fid == EF_SOD ||
                    fid == EF_COM) {
                return true;
            }
            // If file ids specified we only accept those (otherwise any fid is allowed).
            return allowedFileIds == null || allowedFileIds.contains((int) fid);
        }
        return false;
    }


}
