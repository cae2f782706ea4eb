/*
 * Packages the client-side data of an identity document read as a JSON session and commits it to a
 * server as one multipart `$batch` request, then builds a new session object from the server's
 * reply. `commit` asks `buildRequestParts` for a POST of this object as the body, written by
 * `writeContent`. It also adds optional PUTs of image streams, chosen by the `SessionConfig`
 * flags. `buildBatchRequest` aims the request at the configured base URL, and
 * `handleBatchResponse` reads only the first wrapped HTTP response, turning JSON content into a
 * new instance through `sessionFromJson`. The static `*ToJson` helpers each map one model object
 * to a `JSONObject` or `JSONArray` and return null for absent input, which the parent hands to
 * `JsonHelper`. `commitStatus` is shared by `commit`, its callbacks, `handleBatchResponse` and
 * `isExpired`.
 */
package nl.galtatia.iddoc.connector.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.Committable;
import nl.galtatia.iddoc.connector.api.CompletionHandler;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.FacialCallback;
import nl.galtatia.iddoc.connector.api.VerifyOnfidoCallback;
import nl.galtatia.iddoc.connector.data.VerifyToken;
import nl.galtatia.iddoc.connector.http.HttpException;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.request.BinaryMimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.HttpRequestPart;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.request.MultipartMimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.HttpResponsePart;
import nl.galtatia.iddoc.connector.http.response.JsonResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.response.MultipartMimeResponsePart;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.Dimension;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.Feature;
import nl.galtatia.mrtd.model.Features;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfiguration;
import nl.galtatia.mrtd.model.MRTDConfigurationPreferences;
import nl.galtatia.mrtd.model.MRZType;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRConfiguration;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.QualityCriteria;
import nl.galtatia.mrtd.model.QualityCriterion;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.Rect;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VIZ;
import nl.galtatia.mrtd.model.VIZCapture;
import nl.galtatia.mrtd.model.VIZCaptureRequest;
import nl.galtatia.mrtd.model.VIZCaptureResult;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZOCRSession;
import nl.galtatia.mrtd.model.VIZQRCodeSession;
import nl.galtatia.mrtd.model.VIZSession;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Special version of {@link ReadIDSession} that will communicate to a server that builds a
 * ReadIDSession for you, based on the supplied client info
 */
public class ClientServerReadIDSession extends ReadIDSession implements MimeRequestPart, Committable {
    /**
     * Shared by the static serializers and the instance methods; logs to the "nl.galtatia"
     * logger, not a per-class one.
     */
    private static final Logger LOG = Logger.getLogger("nl.galtatia");

    /**
     * Supplies the base URL for the batch request and is passed to `HttpRequest`, the token and
     * verification clients and the `DocumentFactory` builders. Its URL, retry and wait settings
     * are also serialized into `mrtdConfiguration`, and it is copied into every session built from
     * a response.
     */
    private final ConnectorConfiguration configuration;
    /**
     * Moves from UNCOMMITTED to SENDING in `commit`, then to COMMITTED when the transport
     * succeeds. It goes back to UNCOMMITTED on a transport error, on an `IOException` or on a
     * non-2xx status, so only those paths allow another `commit`.
     */
    private Committable.CommitStatus commitStatus;
    /**
     * Its flags decide what is sent. `getVizCommit` gates every VIZ image PUT, and `getOcrCommit`
     * gates both the `ocrSession` JSON and the MRZ image PUT. It also supplies the session type
     * and DG filter at construction.
     */
    private final SessionConfig options;

    /**
     * The NFC session is built first because this session takes its ID from it, so both share one
     * session ID. Instance, client and device IDs come from the app's preferences, package name
     * and ANDROID_ID, so they stay the same across sessions on one install.
     */
    ClientServerReadIDSession(Context context, ConnectorConfiguration configuration,
                              ActiveAuthenticationChallenge challenge, SessionConfig options) {
        // The challenge and the DG filter are handed to the NFC session, and `isExpired` later
        // reads that challenge back from it.
        ClientServerNFCSession nfcSession =
                new ClientServerNFCSession(challenge, configuration, options.getDgsFilter());

        this.configuration = configuration;
        this.commitStatus = Committable.CommitStatus.UNCOMMITTED;
        this.options = options;

        // Depends on `nfcSession` having been created above; reordering this before the NFC
        // session exists would leave no ID to copy.
        setSessionId(nfcSession.getSessionId());
        setInstanceId(getOrCreateInstanceId(context));
        setClientId(context.getApplicationContext().getPackageName());
        setDeviceId(readAndroidId(context));
        setNFCSession(nfcSession);
        setSessionType(options.getSessionType());
        setIcaoDgsFilter(options.getDgsFilter());
    }

    /**
     * Generates a random UUID on the first call only and stores it under "instanceId" in the
     * private "identifier" preferences file. Later calls return the stored value, so the ID stays
     * the same until the app's data is cleared.
     */
    private static String getOrCreateInstanceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("identifier", Context.MODE_PRIVATE);
        if (!prefs.contains("instanceId")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("instanceId", UUID.randomUUID().toString());
            editor.apply();
        }

        // Reads back through the preferences rather than returning the new UUID directly.
        // `apply()` updates the in-memory map at once, so the value just stored is visible here
        // even before it reaches disk.
        return prefs.getString("instanceId", null);
    }

    /**
     * Formats as width, "x", height: width 1920 and height 1080 give "1920x1080". If the dimension
     * is null, or its width or height is null, it logs at SEVERE and returns null instead of
     * throwing.
     */
    public static String dimensionAsString(Dimension d) {
        if (d != null) {
            Integer width = d.getWidth();
            Integer height = d.getHeight();
            if (width != null && height != null) {
                return d.getWidth() + "x" + d.getHeight();
            } else {
                LOG.log(Level.SEVERE, "Invalid dimension, width or height is null");
            }
        } else {
            LOG.log(Level.SEVERE, "Dimension is null");
        }
        return null;
    }

    /**
     * Commit this session to the server
     *
     * @param handler We get called here when the commit is done
     * @param errorHandler We get called here if a commit error occurs.
     */
    @Override
    public void commit(final CompletionHandler handler, final ErrorHandler errorHandler) {

        // Only SENDING and COMMITTED are rejected, so a session whose earlier commit failed and
        // was reset to UNCOMMITTED can be committed again.
        if (commitStatus == Committable.CommitStatus.SENDING || commitStatus == Committable.CommitStatus.COMMITTED) {
            throw new IllegalStateException("Session has already been committed!");
        }

        // Set before the request is built, so a second `commit` made while this one is in flight
        // hits the check above and throws.
        commitStatus = Committable.CommitStatus.SENDING;
        try {
            // Builds the parts (POST first, then PUTs), wraps them in the `$batch` request and
            // executes it. The two handlers passed to `andThen` receive the outcome, and the catch
            // below covers an `IOException` thrown while building or starting the request.
            buildBatchRequest(buildRequestParts()).execute().andThen(
                    new SuccessHandler<MimeResponsePart>() {
                        @Override
                        public void onSuccess(MimeResponsePart response) {
                            // Marked COMMITTED as soon as the transport succeeds, before the body
                            // is inspected. `handleBatchResponse` drops it back to UNCOMMITTED if
                            // the wrapped status is not 2xx.
                            commitStatus = Committable.CommitStatus.COMMITTED;
                            handleBatchResponse(response, handler, errorHandler);
                        }
                    },
                    new ErrorHandler() {
                        @Override
                        public void onError(Throwable error) {
                            // A transport failure re-opens the session for another `commit` before
                            // the caller's error handler runs.
                            commitStatus = Committable.CommitStatus.UNCOMMITTED;
                            errorHandler.onError(error);
                        }
                    });
        } catch (IOException e) {
            // Same reset for a failure thrown before the asynchronous handlers were reached, so
            // the caller sees one error path either way.
            commitStatus = Committable.CommitStatus.UNCOMMITTED;
            errorHandler.onError(e);
        }
    }

    @Override
    public Committable.CommitStatus getCommitStatus() {
        return commitStatus;
    }

    /**
     * Used when this object is the body of the POST `newSession` part; `writeContent` writes the
     * JSON that this content type announces. A new map is returned on each call.
     */
    @Override
    public Map<String, String> getHeaders() {
        Map<String,String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        return headers;
    }


    /**
     * Starts at true and only asks the challenge when three things hold: the NFC session is a
     * `ClientServerNFCSession`, the session is not committed, and its challenge is an
     * `ActiveAuthenticationChallengeImpl`. In every other case, including after a successful
     * commit, the session reports itself expired.
     */
    public boolean isExpired() {
        boolean result = true;
        if (getNFCSession() instanceof ClientServerNFCSession) {
            ClientServerNFCSession session = (ClientServerNFCSession) getNFCSession();
            // A committed session counts as expired regardless of the challenge's own expiry.
            if (commitStatus != Committable.CommitStatus.COMMITTED) {
                if (session.challenge instanceof ActiveAuthenticationChallengeImpl) {
                    ActiveAuthenticationChallengeImpl impl =
                            (ActiveAuthenticationChallengeImpl) session.challenge;
                    result = impl.isExpired();
                }
            }
        }
        return result;
    }

    /**
     * Hands this session and the connector configuration to `VerifyTokenClient` to poll for a
     * verify token, and the callback receives the outcome.
     */
    public void retrieveVerifyToken(final FacialCallback callback) {
        VerifyTokenClient.startVerifyTokenPolling(callback, this, configuration);
    }

    /**
     * Passes an existing token to `VerifyTokenClient` for validation, using the same configuration
     * as the commit.
     */
    public void validateVerifyToken(final FacialCallback callback, final VerifyToken verifyToken) {
        VerifyTokenClient.startVerifyTokenValidation(callback, verifyToken, configuration);
    }

    /**
     * Delegates to `OnfidoVerificationClient` with this session and configuration, and reports
     * through the callback.
     */
    public void verifyOnfido(VerifyOnfidoCallback callback) {
        OnfidoVerificationClient.verifyOnfido(callback, this, configuration);
    }

    /**
     * Writes this session as the JSON body of the `newSession` part. The writer is flushed but not
     * closed, because closing it would also close `output`, which the surrounding multipart writer
     * still owns. The platform default charset applies, which is UTF-8 on Android.
     */
    @Override
    public void writeContent(OutputStream output) throws IOException {
        try {
            OutputStreamWriter outputWriter = new OutputStreamWriter(output);
            outputWriter.write(readIdSessionToJson(this, options, configuration).toString());
            outputWriter.flush();
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, "Unable to serialize to JSON", e);
            throw new IOException("Error writing JSON", e);
        }
    }

    /**
     * Reads the platform's ANDROID_ID secure setting, which is sent as `deviceId`.
     */
    private static String readAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Null input gives null. Performance metrics, the tag-lost and tag-found timestamps and the
     * status-code counts go through the "IfNotEmpty" helpers. `tagTechnology` is always passed to
     * `putArray`, even when empty.
     */
    static JSONObject nfcToJson(NFC target) throws JSONException {
        if (target == null) {
            return null;
        }
        JSONObject result = new JSONObject();
        JsonHelper.putLong(result, "findTime", target.getFindTime());
        JsonHelper.putInteger(result, "readAttempts", target.getReadAttempts());
        JsonHelper.putObjectIfNotEmpty(result, "nfcPerformanceMetrics", performanceMetricsToJson(target.getNfcPerformanceMetrics()));
        JsonHelper.putBoolean(result, "NFCTypeA", target.getNFCTypeA());
        JsonHelper.putBoolean(result, "NFCTypeB", target.getNFCTypeB());
        JsonHelper.putLong(result, "readTime", target.getReadTime());
        JsonHelper.putArrayIfNotEmpty(result, "tagLostTimestamps", JsonHelper.toJsonArray(target.getTagLostTimestamps()));
        JsonHelper.putArrayIfNotEmpty(result, "tagFoundTimestamps", JsonHelper.toJsonArray(target.getTagFoundTimestamps()));
        JsonHelper.putArray(result, "tagTechnology", JsonHelper.toJsonArray(target.getTagTechnology()));
        JsonHelper.putBoolean(result, "extendedLengthFallBackTriggered", target.isExtendedLengthFallbackTriggered());
        JsonHelper.putObjectIfNotEmpty(result, "nfcCommunicationStatusCodeCounts", statusCodeCountsToJson(target.getNfcCommunicationStatusCodeCounts()));
        return result;
    }

    /**
     * Used only by `sessionFromJson`. It copies the connector state and the current commit status
     * but needs no `Context` and creates no NFC session, so every ID and part must be filled in by
     * the caller through setters.
     */
    private ClientServerReadIDSession(ConnectorConfiguration configuration, SessionConfig options, CommitStatus commitStatus) {
        this.configuration = configuration;
        this.options = options;
        this.commitStatus = commitStatus;
    }

    /**
     * Serializes the four NFC phases (access control, document, LDS buffering, verification) one
     * by one. A missing phase becomes a null value handed to `putObject`.
     */
    static JSONObject performanceMetricsToJson(NFCPerformanceMetrics target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putObject(result, "accessControl", performanceMetricToJson(target.getAccessControl()));
        JsonHelper.putObject(result, "document", performanceMetricToJson(target.getDocument()));
        JsonHelper.putObject(result, "ldsBuffering", performanceMetricToJson(target.getLdsBuffering()));
        JsonHelper.putObject(result, "verification", performanceMetricToJson(target.getVerification()));

        return result;
    }

    /**
     * Integer counters and sizes for one phase; `readerStatus` is written through its string form
     * by `putToString`.
     */
    static JSONObject performanceMetricToJson(NFCPerformanceMetric target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putInteger(result, "apduEventCount", target.getApduEventCount());
        JsonHelper.putInteger(result, "bytesReceived", target.getBytesReceived());
        JsonHelper.putInteger(result, "bytesSent", target.getBytesSent());
        JsonHelper.putInteger(result, "duration", target.getDuration());
        JsonHelper.putInteger(result, "maxCommandAPDUSize", target.getMaxCommandAPDUSize());
        JsonHelper.putInteger(result, "maxResponseAPDUSize", target.getMaxResponseAPDUSize());
        JsonHelper.putToString(result, "readerStatus", target.getReaderStatus());

        return result;
    }

    /**
     * Converts all four phases first so it can return null when none has content. The parent uses
     * `putObjectIfNotEmpty` for this value, so an NFC read with no recorded status codes leaves
     * out the key instead of sending an empty object.
     */
    static JSONObject statusCodeCountsToJson(NFCCommunicationStatusCodeCounts target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONArray accessControl = statusCodeCountsArrayToJson(target.getAccessControl());
        JSONArray ldsBuffering = statusCodeCountsArrayToJson(target.getLdsBuffering());
        JSONArray verification = statusCodeCountsArrayToJson(target.getVerification());
        JSONArray document = statusCodeCountsArrayToJson(target.getDocument());

        if (JsonHelper.isEmptyArray(accessControl)
            && JsonHelper.isEmptyArray(ldsBuffering)
            && JsonHelper.isEmptyArray(verification)
            && JsonHelper.isEmptyArray(document)) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putArrayIfNotEmpty(result, "accessControl", accessControl);
        JsonHelper.putArrayIfNotEmpty(result, "ldsBuffering", ldsBuffering);
        JsonHelper.putArrayIfNotEmpty(result, "verification", verification);

        // The value returned by this last put is what the caller receives, with the `document`
        // array added only when it has entries.
        return JsonHelper.putArrayIfNotEmpty(result, "document", document);
    }

    /**
     * Returns null for a null or empty collection, and also when every item converts to an empty
     * object. For example, two items that both yield empty objects produce null rather than `[]`,
     * which lets `statusCodeCountsToJson` treat that phase as absent.
     */
    static JSONArray statusCodeCountsArrayToJson(Collection<NFCCommunicationStatusCodeCount> target) throws JSONException {
        if (target == null || target.isEmpty()) {
            return null;
        }

        JSONArray result = new JSONArray();

        JSONObject current;
        for (NFCCommunicationStatusCodeCount item : target) {
            current = statusCodeCountToJson(item);
            if (!JsonHelper.isEmptyObject(current)) {
                result.put(current);
            }
        }

        if (result.length() == 0) {
            return null;
        }

        return result;
    }

    /**
     * Writes the count and then the status code; the status code's put supplies the return value.
     */
    static JSONObject statusCodeCountToJson(NFCCommunicationStatusCodeCount target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putInteger(result, "count", target.getCount());

        return JsonHelper.putString(result, "statusCode", target.getStatusCode());
    }

    /**
     * One JSON object per log entry, in list order. Level and category are written by their string
     * form, and the timestamp as a long. Each item is dereferenced without a null check, so the
     * list must not contain null entries.
     */
    static JSONArray exceptionLogToJson(List<ExceptionLogItem> target) throws JSONException {
        if (target == null || target.isEmpty()) {
            return null;
        }

        JSONArray result = new JSONArray();

        JSONObject current;
        for (ExceptionLogItem item : target) {
            current = new JSONObject();
            JsonHelper.putToString(current, "level", item.getLevel());
            JsonHelper.putToString(current, "category", item.getCategory());
            JsonHelper.putString(current, "message", item.getMessage());
            JsonHelper.putString(current, "stackTrace", item.getStackTrace());
            JsonHelper.putLong(current, "timestamp", item.getTimestamp());
            result.put(current);
        }

        return result;
    }

    /**
     * Null input and metadata with all four fields unset both give null, so an empty object is
     * never sent. Enum fields are written by constant name through `enumName`.
     */
    static JSONObject documentMetadataToJson(DocumentMetadata target) throws JSONException {
        if (target == null) {
            return null;
        }

        // If no values are provided, just return null
        if (target.getAccessControlLimitation() == null
                && target.getExtendedLengthAPDUFallbackSupport() == null
                && target.getNfcReadLocation() == null
                && target.getNfcChipSupport() == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putBoolean(result, "extendedLengthAPDUFallbackSupport", target.getExtendedLengthAPDUFallbackSupport());
        JsonHelper.putString(result, "accessControlLimitation", enumName(target.getAccessControlLimitation()));
        JsonHelper.putString(result, "nfcReadLocation", enumName(target.getNfcReadLocation()));
        JsonHelper.putString(result, "nfcChipSupport", enumName(target.getNfcChipSupport()));

        return result;
    }

    /**
     * Allowed sizes become "WxH" strings through `dimensionAsString`, skipping null entries. The
     * key is left out only when the set itself is null; an empty set produces an empty array.
     */
    static JSONObject ocrConfigurationToJson(OCRConfiguration target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putToString(result, "diligence", target.getDiligence());
        JsonHelper.putToString(result, "focusMode", target.getFocusMode());
        JsonHelper.putToString(result, "scaleMode", target.getScaleMode());
        JsonHelper.putBoolean(result, "defaultCorrectnessCriterionUsed", target.getDefaultCorrectnessCriterionUsed());

        Set<Dimension> allowedSizes = target.getAllowedSizes();
        if (allowedSizes != null) {
            JSONArray convertedSizes = new JSONArray();
            for (Dimension size : allowedSizes) {
                if (size != null) {
                    convertedSizes.put(dimensionAsString(size));
                }
            }
            JsonHelper.putArray(result, "allowedSizes", convertedSizes);
        }

        return result;
    }

    /**
     * Uses `name()` rather than `toString()`, so the output is the declared constant identifier
     * even if the enum overrides `toString`.
     */
    static <E extends Enum<E>> String enumName(Enum<E> target) {
        if (target == null) {
            return null;
        }
        return target.name();
    }

    /**
     * Builds a flat object from the session's identifiers and each sub-part, then wraps it as
     * {"session": {...}}, which is the body of the POST `newSession` part. `options` affects only
     * `ocrSession`, and `configuration` reaches only `lib.mrtdConfiguration`.
     */
    static JSONObject readIdSessionToJson(ReadIDSession target, SessionConfig options, ConnectorConfiguration configuration) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "clientId", target.getClientId());
        JsonHelper.putString(result, "deviceId", target.getDeviceId());
        JsonHelper.putString(result, "instanceId", target.getInstanceId());
        JsonHelper.putString(result, "sessionId", target.getSessionId());
        JsonHelper.putString(result, "opaqueId", target.getOpaqueId());
        JsonHelper.putObject(result, "nfcSession", nfcSessionToJson(target.getNFCSession()));
        JsonHelper.putObject(result, "ocrSession", ocrSessionToJson(target.getOCRSession(), options));
        JsonHelper.putObject(result, "app", appToJson(target.getApp()));
        JsonHelper.putObject(result, "chip", chipToJson(target.getChip()));
        JsonHelper.putObject(result, "deviceInfo", deviceInfoToJson(target.getDeviceInfo()));
        JsonHelper.putObject(result, "lib", libToJson(target.getLib(), configuration));
        JsonHelper.putObject(result, "NFC", nfcToJson(target.getNFC()));
        JsonHelper.putArray(result, "exceptions", exceptionLogToJson(target.getExceptions()));
        JsonHelper.putObject(result, "documentMetadata", documentMetadataToJson(target.getDocumentMetadata()));
        JsonHelper.putObject(result, "viz", vizToJson(target.getViz()));
        JsonHelper.putObject(result, "vizImages", vizImagesToJson(target.getVIZImages()));

        // The outer wrapper is what the caller receives, not the flat object built above.
        JSONObject session = new JSONObject();
        session.put("session", result);

        return session;
    }

    /**
     * Only a `ClientServerNFCSession` is serialized, by letting it fill a fresh object through
     * `populateJSONObject`. Any other `NFCSession` implementation gives null, the same as having
     * no NFC session.
     */
    static JSONObject nfcSessionToJson(NFCSession target) throws JSONException {
        if (target == null) {
            return null;
        }

        if(!( target instanceof ClientServerNFCSession )) {
            return null;
        }

        ClientServerNFCSession converted = (ClientServerNFCSession) target;

        JSONObject result = new JSONObject();

        converted.populateJSONObject(result);

        return result;
    }

    /**
     * Device make, model, OS and transceive capabilities are copied field by field.
     */
    static JSONObject deviceInfoToJson(DeviceInfo target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "brand", target.getBrand());
        JsonHelper.putBoolean(result, "extendedLengthApduSupported", target.getExtendedLengthApduSupported());
        JsonHelper.putString(result, "manufacturer", target.getManufacturer());
        JsonHelper.putInteger(result, "maxTransceiveLength", target.getMaxTransceiveLength());
        JsonHelper.putString(result, "model", target.getModel());
        JsonHelper.putString(result, "OSVersion", target.getOSVersion());
        JsonHelper.putString(result, "platform", target.getPlatform());

        return result;
    }

    /**
     * Chip types are written through `toString()`, skipping null entries. The array is left out
     * only when the collection itself is null.
     */
    static JSONObject chipToJson(Chip target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        if (target.getChipTypes() != null) {
            JSONArray convertedChipTypes = new JSONArray();
            for (ChipType chipType : target.getChipTypes()) {
                if (chipType != null) {
                    convertedChipTypes.put(chipType.toString());
                }
            }
            JsonHelper.putArray(result, "chipTypes", convertedChipTypes);
        }

        JsonHelper.putBoolean(result, "chipRead", target.getChipRead());
        JsonHelper.putBoolean(result, "extendedLengthAPDUSupported", target.getExtendedLengthAPDUSupported());

        return result;
    }

    /**
     * App identity fields, each written as a string.
     */
    static JSONObject appToJson(App target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "appVersion", target.getAppVersion());
        JsonHelper.putString(result, "customerName", target.getCustomerName());
        JsonHelper.putString(result, "packageName", target.getPackageName());

        return result;
    }

    /**
     * Returns null when OCR commit is turned off. A null `options` counts as enabled. The same
     * flag gates the MRZ image PUT in `buildRequestParts`, so the MRZ text and its image are
     * either sent together or left out together.
     */
    static JSONObject ocrSessionToJson(OCRSession target, SessionConfig options) throws JSONException {
        if (target == null) {
            return null;
        } else if (options != null && !options.getOcrCommit()) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "mrz", target.getMRZ());

        // The MRZ type is written through `toString()` and left out when null.
        MRZType mrzType = target.getMRZType();
        if (mrzType != null) {
            JsonHelper.putString(result, "mrzType", mrzType.toString());
        }

        return result;
    }

    /**
     * Collects library version strings, the OCR configuration, the MRTD configuration (extended
     * with connector settings) and the MRTD preferences into one object.
     */
    static JSONObject libToJson(Lib target, ConnectorConfiguration configuration) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "coreVersion", target.getCoreVersion());
        JsonHelper.putString(result, "mobileCountryCode", target.getMobileCountryCode());
        JsonHelper.putString(result, "ocrVersion", target.getOCRVersion());
        JsonHelper.putString(result, "nfcVersion", target.getNFCVersion());
        JsonHelper.putObject(result, "ocrConfiguration", ocrConfigurationToJson(target.getOCRConfiguration()));
        JsonHelper.putString(result, "mobileCountryCode", target.getMobileCountryCode());
        JsonHelper.putString(result, "ocrVersion", target.getOCRVersion());
        JsonHelper.putString(result, "nfcVersion", target.getNFCVersion());
        JsonHelper.putObject(result, "mrtdConfiguration", mrtdConfigurationToJson(target.getMRTDConfiguration(), configuration));
        JsonHelper.putObject(result, "mrtdConfigurationPreferences", mrtdPreferencesToJson(target.getMRTDConfigurationPreferences()));

        return result;
    }

    /**
     * Null when both preferences are unset. Otherwise each is written by enum constant name, and
     * an unset one is passed through as null.
     */
    static JSONObject mrtdPreferencesToJson(MRTDConfigurationPreferences target) throws JSONException {
        if (target == null) {
            return null;
        }

        // If no values are provided, just return null
        if (target.getExtendedLengthAPDUPreference() == null
                && target.getAccessControlPreference() == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "extendedLengthAPDUPreference", enumName(target.getExtendedLengthAPDUPreference()));
        JsonHelper.putString(result, "accessControlPreference", enumName(target.getAccessControlPreference()));

        return result;
    }

    /**
     * Copies the MRTD reader settings. Connector settings (base URL as a string, HTTP retries and
     * wait period) are added only when a configuration is passed.
     */
    static JSONObject mrtdConfigurationToJson(MRTDConfiguration target, ConnectorConfiguration configuration) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        if (target.getAllowedFIDs() != null) {
            JSONArray convertedFIDs = new JSONArray();
            // Each `short` widens to `int` on `put`, so file IDs appear as plain JSON numbers.
            for (short fid : target.getAllowedFIDs()) {
                convertedFIDs.put(fid);
            }
            JsonHelper.putArray(result, "allowedFids", convertedFIDs);
        }

        JsonHelper.putBoolean(result, "AAEnabled", target.getAAEnabled());
        JsonHelper.putBoolean(result, "BACByDefaultEnabled", target.getBACByDefaultEnabled());

        // The base URL goes through `putToString`, so the server receives its string form.
        if (configuration != null) {
            JsonHelper.putToString(result, "clientServerBaseURL", configuration.getBaseURL());
            JsonHelper.putInteger(result, "clientServerHttpRetries", configuration.getHttpRetries());
            JsonHelper.putLong(result, "clientServerHttpWaitPeriod", configuration.getHttpWaitPeriod());
        }

        JsonHelper.putString(result, "CSCAKeyStoreTypeName", target.getCSCAKeyStoreTypeName());
        JsonHelper.putBoolean(result, "debugModeEnabled", target.getDebugModeEnabled());
        JsonHelper.putBoolean(result, "extendedLengthAPDUEnabled", target.getExtendedLengthAPDUEnabled());
        JsonHelper.putBoolean(result, "DSCSEnabled", target.getDSCSEnabled());
        JsonHelper.putBoolean(result, "EACCAEnabled", target.getEACCAEnabled());
        JsonHelper.putString(result, "documentType", target.getDocumentType() != null ? target.getDocumentType().toString() : null);
        JsonHelper.putInteger(result, "extendedLengthMaxBufferBlockSize", target.getExtendedLengthMaxBufferBlockSize());
        JsonHelper.putInteger(result, "NFCReaderModePresenceCheckDelay", target.getNFCReaderModePresenceCheckDelay());
        JsonHelper.putBoolean(result, "PACEEnabled", target.getPACEEnabled());
        JsonHelper.putInteger(result, "NFCMinimalIsoDepTimeout", target.getNFCMinimalIsoDepTimeout());
        JsonHelper.putToString(result, "accessControlPriority", target.getAccessControlPriority());

        return result;
    }

    /**
     * Serializes the three capture slots (front, back, custom). An unused slot becomes a null
     * value handed to `putObject`.
     */
    static JSONObject vizToJson(VIZ target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putObject(result, "front", vizCaptureToJson(target.getFront()));
        JsonHelper.putObject(result, "back", vizCaptureToJson(target.getBack()));
        JsonHelper.putObject(result, "custom", vizCaptureToJson(target.getCustom()));

        return result;
    }

    /**
     * Copies the allowed page configuration names as they are and writes the completion state by
     * enum name. The request and the result are serialized as nested objects.
     */
    static JSONObject vizCaptureToJson(VIZCapture target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        if (target.getAllowedPageConfigurations() != null) {
            JSONArray convertedConfigurations = new JSONArray();
            for (String configuration : target.getAllowedPageConfigurations()) {
                convertedConfigurations.put(configuration);
            }
            JsonHelper.putArray(result, "allowedPageConfigurations", convertedConfigurations);
        }

        JsonHelper.putString(result, "failureCase", target.getFailureCause());
        JsonHelper.putLong(result, "cancelledAfter", target.getCancelledAfter());
        JsonHelper.putString(result, "completion", enumName(target.getCompletion()));
        JsonHelper.putObject(result, "request", vizCaptureRequestToJson(target.getRequest()));
        JsonHelper.putObject(result, "result", vizCaptureResultToJson(target.getResult()));

        return result;
    }

    /**
     * The requirement and relaxation flags the capture was started with, plus the manual-capture
     * delay and the MRZ validation mode as a string.
     */
    static JSONObject vizCaptureRequestToJson(VIZCaptureRequest target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "description", target.getDescription());
        JsonHelper.putBoolean(result, "requireSharpImage", target.getRequireSharpImage());
        JsonHelper.putBoolean(result, "requireNoGlareOnDocument", target.getRequireNoGlareOnDocument());
        JsonHelper.putBoolean(result, "requireNoFingerOnDocument", target.getRequireNoFingerOnDocument());
        JsonHelper.putBoolean(result, "requireMRZ", target.getRequireMRZ());
        JsonHelper.putBoolean(result, "requireQRCode", target.getRequireQRCode());
        JsonHelper.putBoolean(result, "requireFaceImage", target.getRequireFaceImage());
        JsonHelper.putBoolean(result, "allowLoweringQualityRequirements", target.getAllowLoweringQualityRequirements());
        JsonHelper.putBoolean(result, "allowDisregardingMRZRequirement", target.getAllowDisregardingMRZRequirement());
        JsonHelper.putBoolean(result, "allowDisregardingQRCodeRequirement", target.getAllowDisregardingQRCodeRequirement());
        JsonHelper.putBoolean(result, "allowDisregardingFaceImageRequirement", target.getAllowDisregardingFaceImageRequirement());
        JsonHelper.putLong(result, "allowManualCaptureAfter", target.getAllowManualCaptureAfter());
        JsonHelper.putToString(result, "mrzValidation", target.getMrzValidation());

        return result;
    }

    /**
     * Timing and attempt counts from a finished capture, alongside the name of the page
     * configuration that matched.
     */
    static JSONObject vizCaptureResultToJson(VIZCaptureResult target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "pageCaptureConfigurationName", target.getPageCaptureConfigurationName());
        JsonHelper.putLong(result, "documentFirstSeenAfter", target.getDocumentFirstSeenAfter());
        JsonHelper.putLong(result, "documentCapturedAfter", target.getDocumentCapturedAfter());
        JsonHelper.putInteger(result, "numberOfFullResAttempts", target.getNumberOfFullResAttempts());

        return result;
    }

    /**
     * Only descriptive metadata per image goes into the JSON. The pixel data of the front and back
     * images is sent separately as PUT parts in `buildRequestParts`.
     */
    private static JSONObject vizImagesToJson(VIZImages target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putObject(result, "vizFront", vizImageToJson(target.getFrontVizImage()));
        JsonHelper.putObject(result, "vizBack", vizImageToJson(target.getBackVizImage()));
        JsonHelper.putObject(result, "vizCustom", vizImageToJson(target.getCustomVizImage()));

        return result;
    }

    /**
     * Serializes the description, the capture mode, the quality checks, the detected features and
     * any MRZ or QR results read from this image. The `Image` itself is not included.
     */
    private static JSONObject vizImageToJson(VIZImage target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "description", target.getDescription());
        JsonHelper.putString(result, "captureMode", enumName(target.getCaptureMode()));
        JsonHelper.putObject(result, "qualityCriteria", qualityCriteriaToJson(target.getQualityCriteria()));
        JsonHelper.putObject(result, "features", featuresToJson(target.getFeatures()));
        JsonHelper.putObject(result, "ocrSession", vizOcrSessionToJson(target.getVIZOCRSession()));
        JsonHelper.putObject(result, "qrCodeSession", vizQrCodeSessionToJson(target.getVIZQRCodeSession()));

        return result;
    }

    /**
     * Serializes the three quality checks (finger, glare, sharpness) as nested objects.
     */
    private static JSONObject qualityCriteriaToJson(QualityCriteria target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putObject(result, "noFinger", qualityCriterionToJson(target.getNoFinger()));
        JsonHelper.putObject(result, "noGlare", qualityCriterionToJson(target.getNoGlare()));
        JsonHelper.putObject(result, "sharpImage", qualityCriterionToJson(target.getSharpImage()));

        return result;
    }

    /**
     * Records whether the check was required and its outcome by enum name.
     */
    private static JSONObject qualityCriterionToJson(QualityCriterion target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putBoolean(result, "required", target.isRequired());
        JsonHelper.putString(result, "result", enumName(target.getResult()));

        return result;
    }

    /**
     * Serializes one entry per detectable feature: face image, MRZ, QR code and the document
     * itself.
     */
    private static JSONObject featuresToJson(Features target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putObject(result, "faceImage", featureToJson(target.getFaceImage()));
        JsonHelper.putObject(result, "mrz", featureToJson(target.getMrz()));
        JsonHelper.putObject(result, "qrCode", featureToJson(target.getQRCode()));
        JsonHelper.putObject(result, "document", featureToJson(target.getDocument()));

        return result;
    }

    /**
     * The feature's location on the image, if any, together with its outcome and whether it was
     * required.
     */
    private static JSONObject featureToJson(Feature target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putObject(result, "coordinates", rectToJson(target.getCoordinates()));
        JsonHelper.putString(result, "result", enumName(target.getResult()));
        JsonHelper.putBoolean(result, "required", target.isRequired());

        return result;
    }

    /**
     * Pixel rectangle written as four integer fields.
     */
    private static JSONObject rectToJson(Rect target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putInteger(result, "x", target.getX());
        JsonHelper.putInteger(result, "y", target.getY());
        JsonHelper.putInteger(result, "width", target.getWidth());
        JsonHelper.putInteger(result, "height", target.getHeight());

        return result;
    }

    /**
     * MRZ text and type as read from a VIZ image; the type is written by enum name.
     */
    private static JSONObject vizOcrSessionToJson(VIZOCRSession target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "mrz", target.getMRZ());
        JsonHelper.putString(result, "mrzType", enumName(target.getMrzType()));

        return result;
    }

    /**
     * Decoded QR payload and its type by enum name.
     */
    private static JSONObject vizQrCodeSessionToJson(VIZQRCodeSession target) throws JSONException {
        if (target == null) {
            return null;
        }

        JSONObject result = new JSONObject();

        JsonHelper.putString(result, "qrResult", target.getQRResult());
        JsonHelper.putString(result, "qrCodeType", enumName(target.getQRCodeType()));

        return result;
    }

    /**
     * Only the first part of the multipart reply is examined, which answers the first request
     * part, the POST `newSession`. A 201 with no content succeeds with a null session, and any 2xx
     * with JSON content is parsed into a new session. Anything else is an `HttpException`, for
     * example a 404 also resets the status to UNCOMMITTED.
     */
    private void handleBatchResponse(MimeResponsePart response,
                                     CompletionHandler handler,
                                     ErrorHandler errorHandler) {
        if (response instanceof MultipartMimeResponsePart) {
            MultipartMimeResponsePart multipartResponsePart =
                    (MultipartMimeResponsePart) response;
            List<MimeResponsePart> parts = multipartResponsePart.getContent();
            if (parts.size() > 0) {
                // Responses to the image PUT parts, if any, follow this one and are not checked.
                MimeResponsePart headParts = parts.get(0);
                if (headParts instanceof HttpResponsePart) {
                    HttpResponsePart httpResponse = (HttpResponsePart) headParts;
                    MimeResponsePart content = httpResponse.getContent();
                    // Created with an empty body: the caller is told the commit succeeded but gets
                    // no server-built session.
                    if (content == null && httpResponse.getStatusCode() == 201) {
                        handler.requestSucceeded(null);
                    } else if (content instanceof JsonResponsePart
                            && httpResponse.getStatusCode() / 100 == 2) {
                        // A 201 with a JSON body also lands here, because 201 / 100 == 2.
                        JsonResponsePart jsonResponse = (JsonResponsePart) content;
                        try {
                            ClientServerReadIDSession rv =
                                    sessionFromJson(jsonResponse.getContent());
                            handler.requestSucceeded(rv);
                        } catch (JSONException | IllegalArgumentException e) {
                            // A parse failure goes to the error handler, while `commitStatus`
                            // keeps the COMMITTED value set on transport success.
                            LOG.log(Level.SEVERE, "Error parsing response: " + e.getMessage(), e);
                            errorHandler.onError(e);
                        }
                    } else {
                        // Only a non-2xx status re-opens the session for another commit; a 2xx
                        // status without usable content keeps it COMMITTED.
                        if (httpResponse.getStatusCode() / 100 != 2) {
                            commitStatus = Committable.CommitStatus.UNCOMMITTED;
                        }
                        errorHandler.onError(
                                new HttpException(httpResponse.getStatusCode(),
                                        httpResponse.getResponseMessage()));
                    }
                } else {
                    errorHandler.onError(
                            new IllegalArgumentException(
                                    "Unexpected content in multipart response, expected " +
                                            "wrapped HTTP response"));
                }
            } else {
                errorHandler.onError(
                        new IllegalArgumentException(
                                "MultipartMimeResponsePart does not contain any MIME parts"));
            }
        } else {
            errorHandler.onError(
                    new IllegalArgumentException(
                            "Response is not a MultipartMimeResponsePart"));
        }
    }

    /**
     * Builds a new object rather than updating this one, so the caller's session keeps its own
     * data. Plain IDs are read as strings, and each nested part is parsed only when its key holds
     * a JSON object. The connector configuration, options and current status (COMMITTED at this
     * point) are carried over.
     */
    private ClientServerReadIDSession sessionFromJson(JSONObject session) throws JSONException {
        ClientServerReadIDSession rv = new ClientServerReadIDSession(configuration, options, commitStatus);
        rv.setSessionId(DocumentFactory.readString(session, "sessionId"));
        rv.setInstanceId(DocumentFactory.readString(session, "instanceId"));
        rv.setClientId(DocumentFactory.readString(session, "clientId"));
        rv.setDeviceId(DocumentFactory.readString(session, "deviceId"));
        rv.setOpaqueId(DocumentFactory.readString(session, "opaqueId"));
        rv.setCustomerApplicationReference(DocumentFactory.readString(session, "customerApplicationReference"));
        // A missing or unknown `sessionType` falls back to STANDARD. A null name makes
        // `Enum.valueOf` throw `NullPointerException`, and an unknown one such as "FOO" throws
        // `IllegalArgumentException`; both are caught here.
        try {
            rv.setSessionType(SessionType.valueOf(DocumentFactory.readString(session, "sessionType")));
        } catch (IllegalArgumentException | NullPointerException e) {
            rv.setSessionType(SessionType.STANDARD);
        }
        // `optBoolean` gives false when the key is missing, so the DG filter is read only when the
        // server says it is enabled.
        if (session.optBoolean("dgsFilterEnabled")) {
            rv.setIcaoDgsFilter(JsonHelper.parseDgFilter(session, "icaoDgsFilter"));
        }
        // Each date is set only when `parseDate` yields a value, so a missing or unparsable date
        // keeps the new object's default.
        Date creationDate = JsonHelper.parseDate(session, "creationDate");
        if (creationDate != null) {
            rv.setCreationDate(creationDate);
        }
        Date expiryDate = JsonHelper.parseDate(session, "expiryDate");
        if (expiryDate != null) {
            rv.setExpiryDate(expiryDate);
        }
        // The nested builders below receive the connector configuration and a session ID so they
        // can build their own content.
        JSONObject documentContent = session.optJSONObject("documentContent");
        if (documentContent != null) {
            rv.setDocumentContent(DocumentFactory.buildDocumentContent(configuration, documentContent));
        }
        JSONObject consolidatedIdentityData =
                session.optJSONObject("consolidatedIdentityData");
        if (consolidatedIdentityData != null) {
            rv.setConsolidatedIdentityData(
                    DocumentFactory.parseConsolidatedIdentityData(consolidatedIdentityData));
        }
        JSONObject vizSession = session.optJSONObject("vizSession");
        if (vizSession != null) {
            rv.setVIZSession(DocumentFactory.buildVizSession(configuration, getSessionId(), vizSession));
        }

        JSONObject ocrSession = session.optJSONObject("ocrSession");
        if (ocrSession != null) {
            rv.setOCRSession(DocumentFactory.buildOcrSession(configuration,getSessionId(), ocrSession));
        }
        JSONObject vizImages = session.optJSONObject("vizImages");
        if (vizImages != null) {
            rv.setVIZImages(DocumentFactory.buildVizImages(configuration, getSessionId(), vizImages));
        }
        JSONObject nfcSession = session.optJSONObject("nfcSession");
        if (nfcSession != null) {
            rv.setNFCSession(DocumentFactory.parseNfcSession(nfcSession));
        }
        JSONObject app = session.optJSONObject("app");
        if (app != null) {
            rv.setApp(DocumentFactory.parseApp(app));
        }
        JSONObject chip = session.optJSONObject("chip");
        if (chip != null) {
            rv.setChip(DocumentFactory.parseChip(chip));
        }
        JSONObject deviceInfo = session.optJSONObject("deviceInfo");
        if (deviceInfo != null) {
            rv.setDeviceInfo(DocumentFactory.parseDeviceInfo(deviceInfo));
        }
        JSONObject lib = session.optJSONObject("lib");
        if (lib != null) {
            rv.setLib(DocumentFactory.parseLib(lib));
        }
        return rv;
    }

    /**
     * Resolves "$batch" against the base URL using `java.net.URL` rules. If the base path ends in
     * "/", the segment is appended; otherwise the last path segment is replaced by "$batch".
     */
    private HttpRequest buildBatchRequest(MimeRequestPart parts) throws IOException {
        URL url = configuration.getBaseURL();
        try {
            url = new URL(url, "$batch");
        } catch (MalformedURLException e) {
            // If resolving fails, the request falls back to the unchanged base URL after this log
            // entry.
            LOG.log(Level.SEVERE, "We should not be able to reach this point with a bad base " +
                    "URL", e);
        }
        return new HttpRequest(url, configuration, parts);
    }

    /**
     * The POST of this session must stay the first part, because `handleBatchResponse` reads only
     * the first reply. After it come, only when VIZ commit is enabled, PUTs for the VIZ session
     * front and back images and the VIZ front and back images. Last comes the MRZ image when OCR
     * commit is enabled. Each PUT is added only when every link in its chain is non-null.
     */
    private MimeRequestPart buildRequestParts() {
        MultipartMimeRequestPart requestParts = new MultipartMimeRequestPart();
        String url = "newSession";
        // Passing `this` as the body means `getHeaders` and `writeContent` of this object supply
        // the part's headers and JSON.
        requestParts.append(new HttpRequestPart("POST", url, this));
        if (options.getVizCommit()) {
            VIZSession vizSession = getVIZSession();
            if (vizSession != null) {
                Image frontImage = vizSession.getFrontImage();
                if (frontImage != null) {
                    InputStream imageData = frontImage.getImageData();
                    if (imageData != null) {
                        // The placeholder is replaced with this session's ID: an ID of "abc" gives
                        // "Sessions('abc')/vizSession/frontImage/image". The same ID is sent in
                        // the POST body, so the paths point at the session that part creates.
                        url = "Sessions('%sessionId%')/vizSession/frontImage/image"
                                .replace("%sessionId%", getSessionId());
                        // The stream is only wrapped here; its bytes are read when the batch body
                        // is written.
                        MimeRequestPart body = new BinaryMimeRequestPart(imageData);
                        requestParts.append(new HttpRequestPart("PUT", url, body));
                    }
                }
                Image backImage = vizSession.getBackImage();
                if (backImage != null) {
                    InputStream imageData = backImage.getImageData();
                    if (imageData != null) {
                        url = "Sessions('%sessionId%')/vizSession/backImage/image"
                                .replace("%sessionId%", getSessionId());
                        MimeRequestPart body = new BinaryMimeRequestPart(imageData);
                        requestParts.append(new HttpRequestPart("PUT", url, body));
                    }
                }
            }
            // Checked separately from the VIZ session, so either group of images can be sent
            // without the other.
            VIZImages vizImages = getVIZImages();
            if (vizImages != null) {
                VIZImage vizImage = vizImages.getFrontVizImage();
                if (vizImage != null) {
                    Image frontVizImage = vizImage.getImage();
                    if (frontVizImage != null) {
                        InputStream imageData = frontVizImage.getImageData();
                        if (imageData != null) {
                            url = "Sessions('%sessionId%')/vizImages/vizFront/image/image"
                                    .replace("%sessionId%", getSessionId());
                            MimeRequestPart body = new BinaryMimeRequestPart(imageData);
                            requestParts.append(new HttpRequestPart("PUT", url, body));
                        }
                    }
                }
                vizImage = vizImages.getBackVizImage();
                if (vizImage != null) {
                    Image backVizImage = vizImage.getImage();
                    if (backVizImage != null) {
                        InputStream imageData = backVizImage.getImageData();
                        if (imageData != null) {
                            url = "Sessions('%sessionId%')/vizImages/vizBack/image/image"
                                    .replace("%sessionId%", getSessionId());
                            MimeRequestPart body = new BinaryMimeRequestPart(imageData);
                            requestParts.append(new HttpRequestPart("PUT", url, body));
                        }
                    }
                }
            }
        }

        // Gated by the same `getOcrCommit` flag that `ocrSessionToJson` uses, and independent of
        // the VIZ flag.
        OCRSession ocrSession = getOCRSession();
        if (ocrSession != null && options.getOcrCommit()) {
            Image mrzImage = ocrSession.getMRZImage();
            if (mrzImage != null) {
                InputStream imageData = mrzImage.getImageData();
                if (imageData != null) {
                    url = "Sessions('%sessionId%')/ocrSession/mrzImage/image"
                            .replace("%sessionId%", getSessionId());
                    MimeRequestPart body = new BinaryMimeRequestPart(imageData);
                    requestParts.append(new HttpRequestPart("PUT", url, body));
                }
            }
        }
        return requestParts;
    }
}
