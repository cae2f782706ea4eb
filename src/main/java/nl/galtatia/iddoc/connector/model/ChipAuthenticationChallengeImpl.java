/*
 * Builds the request for the server's blinded chip authentication parameters and turns the reply
 * into a holder of them. createHttpRequest posts the session ID and the chip's DG14 in base64 to
 * the getBlindedCAParameters endpoint through RequestFactory. fromMimeResponsePart reads four
 * string fields from a JSON reply, base64-decodes the challenge, the ephemeral public key and the
 * key ID, and turns the key ID bytes into a BigInteger with Util.os2i, while the OID stays text.
 */
package nl.galtatia.iddoc.connector.model;

import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;

import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;

import org.jmrtd.Util;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The blinded EAC-CA parameters the server makes for a session from the chip's DG14: asked with a
 * POST of {"sessionId", "dg14" (base64)} to getBlindedCAParameters, answered with "keyId",
 * "ephemeralPublicKey" and "challenge" (base64) and "oid".
 */
public class ChipAuthenticationChallengeImpl extends RequestFactory implements ChipAuthenticationChallenge {
    private final byte[] challenge;
    private final byte[] ephemeralPublicKey;
    /**
     * Sent as base64 bytes read as a big-endian number, e.g. "AQ==" decodes to the single byte
     * 0x01 and gives key ID 1.
     */
    private final BigInteger keyId;
    private final String oid;

    ChipAuthenticationChallengeImpl(byte[] challenge, byte[] ephemeralPublicKey, BigInteger keyId, String oid) {
        this.challenge = challenge;
        this.ephemeralPublicKey = ephemeralPublicKey;
        this.keyId = keyId;
        this.oid = oid;
    }

    static HttpRequest createHttpRequest(ConnectorConfiguration configuration, String sessionId, byte[] dg14)
            throws IOException {
        JSONObject body = new JSONObject();
        // A JSONException from put is turned into an IOException, the one checked exception this
        // method declares.
        try {
            body.put("sessionId", sessionId);
            // NO_WRAP keeps the base64 text free of line breaks inside the JSON string.
            body.put("dg14", Base64.encodeToString(dg14, Base64.NO_WRAP));
        } catch (JSONException e) {
            throw new IOException("Could not build request", e);
        }
        return buildRequest("getBlindedCAParameters", body, configuration);
    }

    /**
     * @return the parameters, or {@code null} if the reply is not JSON or lacks one of them
     */
    static ChipAuthenticationChallengeImpl fromMimeResponsePart(MimeResponsePart responsePart) {
        // A reply of any other part type gives null rather than an exception.
        if (!(responsePart instanceof JsonResponsePart)) {
            return null;
        }
        JSONObject json = ((JsonResponsePart) responsePart).getContent();
        String keyId = DocumentFactory.readString(json, "keyId");
        String oid = DocumentFactory.readString(json, "oid");
        String ephemeralPublicKey = DocumentFactory.readString(json, "ephemeralPublicKey");
        String challenge = DocumentFactory.readString(json, "challenge");
        // All four fields are needed; if any one is missing the whole reply gives null.
        if (keyId == null || oid == null || ephemeralPublicKey == null || challenge == null) {
            return null;
        }
        // Base64.decode throws IllegalArgumentException on text that is not base64; it is not
        // caught here, so it reaches the caller.
        return new ChipAuthenticationChallengeImpl(Base64.decode(challenge, Base64.NO_WRAP),
                Base64.decode(ephemeralPublicKey, Base64.NO_WRAP),
                Util.os2i(Base64.decode(keyId, Base64.NO_WRAP)), oid);
    }

    @Override
    public byte[] getChallenge() {
        return challenge;
    }

    @Override
    public byte[] getEphemeralPublicKey() {
        return ephemeralPublicKey;
    }

    @Override
    public BigInteger getKeyId() {
        return keyId;
    }

    @Override
    public String getOid() {
        return oid;
    }
}
