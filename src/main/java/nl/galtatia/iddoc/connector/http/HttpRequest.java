package nl.galtatia.iddoc.connector.http;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.api.OAuthTokenFactory;
import nl.galtatia.iddoc.connector.http.request.MimeRequestPart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A HTTPS request to a connector client.
 */
public class HttpRequest {
    /**
     * HTTP method
     */
    public static final String HTTP_METHOD_POST = "POST";
    /**
     * HTTP method
     */
    public static final String HTTP_METHOD_PUT = "PUT";
    /**
     * HTTP method
     */
    public static final String HTTP_METHOD_GET = "GET";
    /**
     * HTTP protocol version
     */
    public static final String HTTP_VERSION = "HTTP/1.1";

    /**
     * Http header value
     */
    public static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Http header value
     */
    public static final String HTTP_HEADER_ACCEPT = "Accept";
    /**
     * Http header value
     */
    public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_MULTIPART_MIXED = "multipart/mixed";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_JSON = "application/json";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_HTTP = "application/http";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_JPEG2000 = "image/jp2";
    /**
     * HTTP content type, alternative notation used by some certain applications
     */
    public static final String CONTENT_TYPE_JPEG2000_ALT = "image/jpeg2000";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_JPG = "image/jpeg";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_PNG = "image/png";
    /**
     * HTTP content type
     */
    public static final String CONTENT_TYPE_BINARY = "application/octet-stream";

    /**
     * HTTP newline CR-LF
     */
    public static final String HTTP_NEWLINE = "\r\n";

    /**
     * Vendor specific http header entry for posting date
     */
    public static final String HTTP_HEADER_GALTATIA_DATE = "X-Galtatia-Date";


    /**
     * Tag for every log line written by this class.
     */
    private static final String logTag = HttpRequest.class.getName();
    /**
     * Shared by all requests and replaced by setupPinning; only connections opened after that call
     * use the pinned trust.
     */
    private static SSLSocketFactory socketFactory;

    /**
     * A cached pool has no upper bound on threads; every execute() call runs on it.
     */
    private static final ExecutorService executor;

    static {
        // If this fails the error is only logged, so the class still loads.
        try {
            socketFactory = new TlsSocketFactory();
        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
            Log.e(logTag, "Exception setting up TLS socket factory", ex);
        }
        
        // Installed once per process as the default cookie handler, so session cookies are shared
        // by all HttpURLConnection users.
        executor = Executors.newCachedThreadPool();

        // Use CookieManager to work with session cookies etc.
        CookieHandler.setDefault(new CookieManager());
    }

    private final HttpURLConnection connection;
    private final MimeRequestPart requestPart;

    /**
     * Runs one request on the executor: writes the body, checks the status, wraps the response and
     * always disconnects afterwards.
     */
    private class ResponseCallable implements Callable<MimeResponsePart> {

        @Override
        public MimeResponsePart call() throws IOException {
            OutputStream out = null;
            BufferedOutputStream bufOut = null;
            try {
                // Only requests with a body write output; setDoOutput must come before
                // getOutputStream.
                if (requestPart != null) {
                    connection.setDoOutput(true);
                    out = connection.getOutputStream();
                    bufOut = new BufferedOutputStream(out);
                    requestPart.writeContent(bufOut);
                    // Flushes the buffer before the status is read, because getResponseCode sends
                    // the request.
                    bufOut.flush();
                    out.flush();
                }
                int resultCode = connection.getResponseCode();
                // Only 200 and 201 count as success; any other status becomes an HttpException
                // that carries its code and message.
                if (resultCode != HttpURLConnection.HTTP_OK
                        && resultCode != HttpURLConnection.HTTP_CREATED) {
                    throw new HttpException(resultCode,
                            connection.getResponseMessage());
                }
                // The response stream is handed to MimeResponsePart, but the finally block
                // disconnects before returning, so the part must read what it needs inside this
                // call.
                return MimeResponsePart.partWithContentTypeFromStream(
                        connection.getHeaderFields(),
                        new BufferedInputStream(connection.getInputStream()));
            } finally {
                // Clean up resources.
                if (out != null) {
                    out.close();
                }
                if (bufOut != null) {
                    bufOut.close();
                }
                // Runs on success and on error, so one HttpRequest can be executed only once.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

    }

    /**
     * Set up the pinning of certificates.
     *
     * <p>The {@link InputStream} should contain one or more X.509 certificates
     * in the same format as the raw entry in a {@link KeyStore}.</p>
     *
     * <p>Note that if this method is not called, the default security provider
     * of your system will take place. Moreover, if you have a custom truststore when
     * pinning is enabled, it will not be used.</p>
     * @param keystoreStream the stream containing the keystore
     * @throws CertificateException if setting up the pinning failed
     */
    public static final void setupPinning(
            InputStream keystoreStream)
            throws CertificateException {
        // Holds every certificate in the input; each one becomes a trusted entry.
        Collection<? extends Certificate> certs;

        CertificateFactory certificateFactory =
                CertificateFactory.getInstance("X.509");
        certs = certificateFactory.generateCertificates(keystoreStream);

        try {
            // The stream is closed here, so callers must not reuse it; a failed close is only
            // logged.
            keystoreStream.close();
        } catch (IOException e) {
            Log.w(logTag, "Unable to close certificate stream", e);
        }

        // With no certificates the trust store would trust nothing, so empty input is rejected.
        if (certs.isEmpty()) {
            throw new CertificateException(
                    "Input does not contain any certificates");
        }

        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(keyStoreType);
        } catch (KeyStoreException e) {
            Log.wtf(logTag, "Error getting instance of default keystore type, should never happen", e);
            throw new CertificateException("Error getting instance of default keystore type", e);
        }
        try {
            // Loading with a null stream creates an empty in-memory key store.
            keyStore.load(null, null);
        } catch (NoSuchAlgorithmException | IOException e) {
            Log.wtf(logTag, "Error initializing keystore, should never happen", e);
            throw new CertificateException("Error initializing keystore", e);
        }

        int index = 0;
        for (Certificate cert : certs) {
            try {
                // Gives aliases "ca0", "ca1" and so on, in input order, so no two entries share an
                // alias.
                String certAlias = "ca" + (index++);
                keyStore.setCertificateEntry(certAlias, cert);
            } catch (KeyStoreException e) {
                Log.wtf(logTag, "Error initializing keystore, should never happen", e);
                throw new CertificateException("Error initializing keystore", e);
            }
        }

        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            Log.wtf(logTag, "Error initializing TrustManagerFactory with default algorithm, should never happen", e);
            throw new CertificateException("Error initializing TrustManagerFactory with default algorithm", e);
        }

        try {
            // Builds trust managers that accept only chains ending in the certificates loaded
            // above, not the system trust store.
            tmf.init(keyStore);
        } catch (KeyStoreException e) {
            Log.e(logTag, "Error initializing TrustManagerFactory with keystore", e);
            throw new CertificateException("Error initializing TrustManagerFactory with keystore", e);
        }

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            Log.e(logTag, "Error acquiring SSL context", e);
            throw new CertificateException("Error acquiring SSL context", e);
        }
        try {
            sslContext.init(null, tmf.getTrustManagers(), null);
        } catch (KeyManagementException e) {
            Log.e(logTag, "Error initializing SSL context", e);
            throw new CertificateException("Error initializing SSL context", e);
        }

        // Set up pinning by constructing socketFactory.
        try {
            // Replaces the shared factory; connections that are already open keep the old one.
            socketFactory = new TlsSocketFactory(sslContext);
        } catch (KeyManagementException | NoSuchAlgorithmException e) {
            Log.e(logTag, "Error initializing SSL socket factory", e);
            throw new CertificateException("Error initializing SSL socket factory", e);
        }
    }

    /**
     * Set up the pinning of certificates.
     *
     * <p>The {@link InputStream} should contain one or more X.509 certificates
     * in the same format as the raw entry in a {@link KeyStore}.</p>
     *
     * <p>Note that if this method is not called, the default security provider
     * of your system will take place. Moreover, if you have a custom truststore when
     * pinning is enabled, it will not be used.</p>
     * @param pemKeys the keys, in PEM format
     * @throws CertificateException if setting up the pinning failed
     */
    public static final void setupPinning(
            String pemKeys)
            throws CertificateException {
        // Uses the platform default charset; PEM text is ASCII, so this gives the same bytes under
        // UTF-8.
        setupPinning(new ByteArrayInputStream(pemKeys.getBytes()));
    }

    /**
     * Set up the pinning of certificates.
     *
     * <p>The <tt>keystoreResourceId</tt> refers to a resource id of in the
     * raw folder of your application's resources. Put the PEM or binary
     * certificates in this file. See below for an explanation of the
     * format of this resource.</p>
     *
     * <p>The {@link InputStream} should contain one or more X.509 certificates
     * in the same format as the raw entry in a {@link KeyStore}.</p>
     *
     * <p>Note that if this method is not called, the default security provider
     * of your system will take place. Moreover, if you have a custom truststore when
     * pinning is enabled, it will not be used.</p>
     * @param context   the context in order to get the resource
     * @param keystoreResourceId the rawresource containing the keystore
     * @throws CertificateException if setting up the pinning failed
     */
    public static final void setupPinning(
            Context context,
            int keystoreResourceId)
            throws CertificateException {
        // The raw resource stream is closed by the InputStream overload.
        InputStream keyStoreStream = context.getResources().openRawResource(
                keystoreResourceId);

        setupPinning(keyStoreStream);
    }

    /**
     * Construct a new http request.
     *
     * @param url               URL to connect to
     * @param config            the iddoc connector configuration instance containing
     *                          all required parameters for this connection. The config
     *                          object may change from this call onwards due to token refreshes.
     * @throws IOException      iff a connection cannot be made
     */
    public HttpRequest
            (URL url,
             ConnectorConfiguration config)
            throws IOException {
        this(url,
                config,
                (MimeRequestPart) null);
    }

    /**
     * Construct a new http request.
     *
     * @param url               URL to connect to
     * @param config            the connector configuration
     * @param requestPart       the post data
     * @throws IOException      iff a connection cannot be made
     */
    public HttpRequest
            (URL url,
             ConnectorConfiguration config,
             MimeRequestPart requestPart)
            throws IOException {
        this(url,
                config,
                requestPart,
                null);
    }

    /**
     * Checks only the structure and the "exp" claim of a JWT; the signature is not verified.
     */
    static boolean isValidJwt(String accessToken) {
        if (accessToken == null) {
            return false;
        }
        // A JWT has exactly three dot-separated parts: header, payload, signature.
        String[] fields = accessToken.split("\\.");
        if (fields.length != 3) {
            return false;
        }
        JSONObject payload;
        try {
            // The payload is base64url without padding, for example "eyJleHAiOjF9" decodes to
            // {"exp":1}.
            byte[] decodedPayload = Base64.decode(fields[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            payload = new JSONObject(new String(decodedPayload, StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            Log.w(logTag, "Unable to decode token: no base64", e);
            return false;
        } catch (JSONException e) {
            Log.w(logTag, "Unable to decode token: no json", e);
            return false;
        }

        // Tokens without an expiry are treated as invalid, which forces a refresh.
        if (!payload.has("exp")) {
            Log.w(logTag, "Refusing jwt without expiry field");
            return false;
        }

        long expiry;
        try {
            expiry = payload.getLong("exp");
        } catch (JSONException e) {
            Log.w(logTag, "Expiry field in JWT is not a timestamp", e);
            return false;
        }

        // "exp" is in seconds, so the current time in milliseconds is divided by 1000; a token
        // expiring in the current second still counts as valid.
        if (expiry < System.currentTimeMillis() / 1000L) {
            Log.i(logTag, "JWT Token is expired");
            return false;
        }
        return true;
    }

    /**
     * Construct a new http request.
     *
     * @param url               URL to connect to
     * @param config            the connector configuration
     * @param acceptedContentTypes supported return types
     * @throws IOException      iff a connection cannot be made
     */
    public HttpRequest
            (URL url,
             ConnectorConfiguration config,
             String[] acceptedContentTypes)
            throws IOException {
        this(url,
                config,
                null,
                acceptedContentTypes);
    }

    /**
     * Construct a new http request.
     *
     * @param url               URL to connect to
     * @param config            the connector configuration
     * @param acceptedContentTypes supported return types
     * @param requestPart               the post data
     * @throws IOException      iff a connection cannot be made
     */
    private HttpRequest
    (URL url,
     ConnectorConfiguration config,
     MimeRequestPart requestPart,
     String[] acceptedContentTypes)
            throws IOException {
        this.requestPart = requestPart;
        // Opening a connection does not contact the server yet.
        URLConnection uc = url.openConnection();
        boolean https = uc instanceof HttpsURLConnection;
        // Any URL scheme other than https is rejected before any header is set.
        if (!https) {
            throw new IllegalArgumentException("Only HTTPS allowed");
        }

        if (https) {
            ((HttpsURLConnection) uc).setSSLSocketFactory(socketFactory);
        }

        HttpURLConnection httpConnection = (HttpURLConnection) uc;
        connection = httpConnection;
        // Ten seconds to connect and thirty seconds between reads.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);

        // The method follows from the body: POST with a body, GET without; PUT is never chosen
        // here.
        if (requestPart != null) {
            connection.setRequestMethod(HTTP_METHOD_POST);
        } else {
            connection.setRequestMethod(HTTP_METHOD_GET);
        }

        switch (config.getAuthMethod()) {
            case BASIC:
                // Expects a user name at index 0 and a password at index 1.
                String[] credentials = config.getBasicAuthCredentials();
                String authorizationCredentials = credentials[0] + ":" + credentials[1];
                // NO_WRAP keeps the encoded value on one line, as a header needs.
                String encodedCredentials = Base64.encodeToString(authorizationCredentials.getBytes(), Base64.NO_WRAP);
                connection.setRequestProperty("Authorization", "Basic " + encodedCredentials);
                break;
            case ACCESSKEY:
                connection.setRequestProperty("X-Galtatia-Authorization", config.getAccessKey());
                break;
            case READY_TOKEN:
                connection.setRequestProperty("Galtatia-SaaS-Authorization", config.getReadyToken());
                break;
            case OAUTH:
                OAuthTokenFactory authorizationService = config.getOAuthTokenFactory();
                if (authorizationService != null) {
                    String token = config.getOAuthToken();
                    // The token is refreshed only when it is missing, malformed or expired.
                    if (!isValidJwt(token)) {
                        // Locks the shared config so the token fetch and store happen as one step;
                        // another thread may already have refreshed meanwhile.
                        synchronized (config) {
                            try {
                                token = authorizationService.getOAuthToken();
                                config.setOAuthToken(token);
                                connection.setRequestProperty("Authorization", "Bearer " + token);
                            } catch (Throwable e) {
                                Log.w(logTag, "Error requesting new OAuth token!", e);
                                // Any failure from the token factory is reported as HTTP 401.
                                throw new HttpException(HttpURLConnection.HTTP_UNAUTHORIZED, "Unauthorized");
                            }
                        }
                    } else  {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                } else {
                    // Without a factory the stored token is sent as is, even if it is null or
                    // expired.
                    connection.setRequestProperty("Authorization", "Bearer " + config.getOAuthToken());
                }
                break;
            default:
                throw new IOException("Unknown authorization method!");
        }

        // Defaults to JSON; otherwise the types are joined by ", ", for example
        // {"image/png","image/jpeg"} becomes "image/png, image/jpeg".
        if (acceptedContentTypes == null) {
            connection.setRequestProperty(HTTP_HEADER_ACCEPT, CONTENT_TYPE_JSON);
        } else {
            StringBuilder contentTypes = new StringBuilder();
            for (int i = 0; i < acceptedContentTypes.length; i++) {
                String contentType = acceptedContentTypes[i];
                contentTypes.append(contentType);
                if (i != acceptedContentTypes.length -1) {
                    contentTypes.append(", ");
                }
            }
            connection.setRequestProperty(HTTP_HEADER_ACCEPT, contentTypes.toString());
        }
        connection.setRequestProperty("OData-Version", "4.0");
        connection.setRequestProperty("Connector-api-version", "2");

        // Part headers are set last, so they overwrite any header of the same name set above.
        if (requestPart != null) {
            Map<String, String> requestPartHeaders = requestPart.getHeaders();
            for (Map.Entry<String, String> headerEntry : requestPartHeaders.entrySet()) {
                // Add to the list of HTTP headers.
                connection.setRequestProperty(headerEntry.getKey(), headerEntry.getValue());
            }
        }
    }

    /**
     * Starts the request on the shared pool at once and returns a future for the response part.
     */
    public CompletableFutureTask<MimeResponsePart> execute() {
        CompletableFutureTask<MimeResponsePart> task
                = new CompletableFutureTask<>(new ResponseCallable());
        executor.execute(task);
        return task;
    }
}
