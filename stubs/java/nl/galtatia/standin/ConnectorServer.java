/*
 * Stand-in for the verification server's chip-reading connector (the real server can't be had):
 * the endpoints that the reading screens call under idscanenterprisesvc/odata/v1/ODataServlet/,
 * served in front of the enterprise server stand-in (EnterpriseServer starts it with the enterprise
 * server's certificate and hands out its port as its base URL), so that both share one origin as the
 * journey expects; every other path goes on to the enterprise server, and its answer comes back as
 * it is. It answers getConfig(), getChallenges(number=N), the $batch whose first
 * part posts newSession with the chip's files, and the face image of a session. Each request must
 * carry an access key "journeyId:token" that the run allowed. For newSession it parses EF.SOD and
 * the data groups with jmrtd (a licence's DG1 with the project's euedl classes), checks each data
 * group's hash against EF.SOD, EF.SOD's signature against its document signer and that signer
 * against the country signing certificates it trusts, and answers with the session JSON that
 * DocumentFactory parses (document content, verification status, access control status).
 * It serves its replies itself, byte for byte: the connector looks its headers up by their exact
 * names ("Content-Type"), which the JDK's HTTP server would rewrite ("Content-type").
 */
package nl.galtatia.standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocketFactory;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import nl.galtatia.euedl.lds.CategoryInfo;
import nl.galtatia.euedl.lds.DocumentInfo;
import nl.galtatia.mrtd.InterpreterUtil;

import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.MRZInfo;
import org.jmrtd.lds.iso19794.FaceImageInfo;

/**
 * Runs on a cached thread pool: start() queues the accept loop, and each accepted TLS connection
 * is served for one request on its own task and then closed. A request under SERVLET passes only
 * when its x-galtatia-authorization header equals a key given to allow(); otherwise it gets 401.
 * route() then picks the endpoint, and any RuntimeException on the way becomes 400. newSession
 * fills two shared stores: the sessions list that sessions() copies, and the faceImages map that a
 * later GET of Sessions('id')/faceImage is served from, so that image is found only after the
 * session that carried it. allow() and trustCountrySigner() must come before the requests they
 * should cover, since without a trusted country signer a session's CS is PRESENT_FAILED.
 */
public final class ConnectorServer implements AutoCloseable {

    public static final String SERVLET = "/idscanenterprisesvc/odata/v1/ODataServlet/";
    private static final Pattern SESSION_IMAGE = Pattern.compile("Sessions\\('([^']+)'\\)/faceImage");

    private final Gson gson = new Gson();
    private final SSLServerSocket serverSocket;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final int backendPort;
    private final SSLSocketFactory backendSockets;
    private final BiConsumer<String, Boolean> chipRead;
    private final List<X509Certificate> countrySigners = new ArrayList<>();
    private final Set<String> accessKeys = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> faceImages = new ConcurrentHashMap<>();
    private final List<JsonObject> sessions = new ArrayList<>();

    private ConnectorServer(HeldCertificate certificate, int backendPort, BiConsumer<String, Boolean> chipRead) throws Exception {
        this.backendPort = backendPort;
        this.chipRead = chipRead;
        backendSockets = new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build()
            .sslSocketFactory();
        serverSocket = (SSLServerSocket) new HandshakeCertificates.Builder().heldCertificate(certificate).build()
            .sslContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /**
     * Starts the connector with the certificate of the enterprise server on backendPort, in front of
     * it; chipRead hears of each new session: the journey id of its access key, and whether it verified.
     */
    public static ConnectorServer start(HeldCertificate certificate, int backendPort, BiConsumer<String, Boolean> chipRead)
        throws Exception {
        ConnectorServer standIn = new ConnectorServer(certificate, backendPort, chipRead);
        standIn.executor.execute(standIn::accept);
        return standIn;
    }

    /** The servlet's base URL, which the reading screens' Configuration takes. */
    public String baseUrl() {
        return "https://127.0.0.1:" + serverSocket.getLocalPort() + SERVLET;
    }

    public void allow(String journeyId, String token) {
        accessKeys.add(journeyId + ":" + token);
    }

    public void trustCountrySigner(X509Certificate certificate) {
        countrySigners.add(certificate);
    }

    /** The session JSON answered to each newSession so far. */
    public synchronized List<JsonObject> sessions() {
        return new ArrayList<>(sessions);
    }

    @Override
    public void close() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        executor.shutdownNow();
    }

    // ---- HTTP

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                // the next connection may do better
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String request = line(in);
            String[] requestLine = request.split(" ");
            Map<String, String> headers = headers(in);
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            byte[] body = in.readNBytes(length);
            if (!requestLine[1].startsWith(SERVLET)) {
                forward(request, headers, body, s.getOutputStream());
                return;
            }
            Reply reply;
            try {
                String path = URLDecoder.decode(requestLine[1], StandardCharsets.UTF_8);
                if (!accessKeys.contains(headers.getOrDefault("x-galtatia-authorization", ""))) {
                    reply = Reply.text(401, "Unauthorized");
                } else {
                    reply = route(requestLine[0], path.substring(SERVLET.length()), headers, body);
                }
            } catch (RuntimeException e) {
                reply = Reply.text(400, "Bad Request");
            }
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.status).append(' ').append(reply.reason).append("\r\n");
            head.append("Content-Type: ").append(reply.contentType).append("\r\n");
            head.append("Content-Length: ").append(reply.body.length).append("\r\n");
            head.append("X-Galtatia-Date: ").append(timestamp(new Date())).append("\r\n");
            head.append("Connection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
            out.write(reply.body);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    /** Hands a request for any other path to the enterprise server, and its answer back as it comes. */
    private void forward(String request, Map<String, String> headers, byte[] body, OutputStream out) throws IOException {
        try (Socket backend = backendSockets.createSocket(InetAddress.getLoopbackAddress(), backendPort)) {
            StringBuilder head = new StringBuilder(request).append("\r\n");
            headers.forEach((name, value) -> {
                if (!"connection".equals(name)) head.append(name).append(": ").append(value).append("\r\n");
            });
            OutputStream requestOut = backend.getOutputStream();
            requestOut.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            requestOut.write(body);
            requestOut.flush();
            InputStream reply = new BufferedInputStream(backend.getInputStream());
            StringBuilder replyHead = new StringBuilder(line(reply)).append("\r\n");
            for (String header = line(reply); !header.isEmpty(); header = line(reply)) {
                if (!header.toLowerCase(Locale.ROOT).startsWith("connection:")) replyHead.append(header).append("\r\n");
            }
            out.write(replyHead.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            reply.transferTo(out);
            out.flush();
        }
    }

    private Reply route(String method, String command, Map<String, String> headers, byte[] body) {
        if ("GET".equals(method) && "getConfig()".equals(command)) {
            return Reply.json(200, "OK", getConfig());
        }
        if ("GET".equals(method) && command.startsWith("getChallenges(number=")) {
            int number = Integer.parseInt(command.substring("getChallenges(number=".length(), command.length() - 1));
            return Reply.json(200, "OK", getChallenges(number));
        }
        if ("POST".equals(method) && "$batch".equals(command)) {
            String accessKey = headers.get("x-galtatia-authorization");
            return batch(headers.getOrDefault("content-type", ""), body, accessKey.substring(0, accessKey.indexOf(':')));
        }
        Matcher image = SESSION_IMAGE.matcher(command);
        if ("GET".equals(method) && image.matches() && faceImages.containsKey(image.group(1))) {
            return new Reply(200, "OK", "image/jpeg", faceImages.get(image.group(1)));
        }
        return Reply.text(404, "Not Found");
    }

    // ---- endpoints

    private JsonObject getConfig() {
        JsonObject config = new JsonObject();
        config.addProperty("application_session_type", "STANDARD");
        config.addProperty("dgs_filter_enabled", false);
        JsonObject noCommit = new JsonObject();
        noCommit.addProperty("commit", false);
        config.add("viz", noCommit);
        config.add("ocr", noCommit);
        JsonObject reply = new JsonObject();
        reply.addProperty("version", 3);
        reply.add("config", config);
        return reply;
    }

    private JsonObject getChallenges(int number) {
        JsonArray value = new JsonArray();
        SecureRandom random = new SecureRandom();
        long now = System.currentTimeMillis();
        for (int i = 0; i < number; i++) {
            byte[] challenge = new byte[8];
            random.nextBytes(challenge);
            JsonObject item = new JsonObject();
            item.addProperty("sessionId", UUID.randomUUID().toString());
            item.addProperty("challenge", Base64.getEncoder().encodeToString(challenge));
            item.addProperty("staleTime", timestamp(new Date(now + TimeUnit.MINUTES.toMillis(10))));
            item.addProperty("expiryTime", timestamp(new Date(now + TimeUnit.MINUTES.toMillis(15))));
            value.add(item);
        }
        JsonObject reply = new JsonObject();
        reply.add("value", value);
        return reply;
    }

    /** Answers each part of the batch; the first must post newSession. */
    private Reply batch(String contentType, byte[] body, String journeyId) {
        String boundary = contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String[] parts = text.split("\r\n--" + Pattern.quote(boundary));
        String replyBoundary = UUID.randomUUID().toString();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        for (String part : parts) {
            int partBody = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || partBody < 0) {
                continue;
            }
            // an application/http part: request line, headers, blank line, content
            String request = part.substring(partBody + 4);
            int contentStart = request.indexOf("\r\n\r\n");
            String[] requestLine = request.substring(0, request.indexOf("\r\n")).split(" ");
            byte[] content = request.substring(contentStart + 4).getBytes(StandardCharsets.ISO_8859_1);
            byte[] answer;
            if ("POST".equals(requestLine[0]) && "newSession".equals(requestLine[1])) {
                JsonObject session = newSession(JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject());
                JsonObject status = session.getAsJsonObject("nfcSession").getAsJsonObject("verificationStatus");
                chipRead.accept(journeyId, "PRESENT_SUCCEEDED".equals(string(status, "HT")) && "PRESENT_SUCCEEDED".equals(string(status, "DS")));
                byte[] json = gson.toJson(session).getBytes(StandardCharsets.UTF_8);
                answer = concat(("HTTP/1.1 201 Created\r\nContent-Type: application/json\r\nContent-Length: " + json.length
                    + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), json);
            } else {
                answer = "HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
            }
            reply.writeBytes(("\r\n--" + replyBoundary + "\r\nContent-Type: application/http\r\nContent-Length: " + answer.length
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            reply.writeBytes(answer);
        }
        reply.writeBytes(("\r\n--" + replyBoundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
        return new Reply(200, "OK", "multipart/mixed; boundary=" + replyBoundary, reply.toByteArray());
    }

    /** Checks the chip's files of a new session and answers with the session as the server sees it. */
    private JsonObject newSession(JsonObject request) {
        JsonObject session = request.getAsJsonObject("session");
        String sessionId = string(session, "sessionId");
        JsonObject nfc = session.getAsJsonObject("nfcSession");
        boolean licence = "EU_EDL".equals(string(nfc, "documentType"));
        Map<Integer, byte[]> dataGroups = new TreeMap<>();
        byte[] sodBytes = null;
        for (JsonElement element : nfc.getAsJsonArray("data")) {
            JsonObject file = element.getAsJsonObject();
            int fid = file.get("fid").getAsInt();
            byte[] data = Base64.getDecoder().decode(string(file, "data"));
            if ((fid & 0xFF) == 0x1D) {
                sodBytes = data;
            } else if ((fid & 0xFF) <= 0x10 && (fid & 0xFF) > 0) {
                dataGroups.put(fid & 0xFF, data);
            }
        }

        JsonObject reply = new JsonObject();
        for (String key : Arrays.asList("sessionId", "instanceId", "clientId", "deviceId", "opaqueId")) {
            reply.add(key, session.get(key));
        }
        reply.addProperty("sessionType", "STANDARD");
        reply.addProperty("creationDate", timestamp(new Date()) + "Z");
        JsonObject nfcReply = new JsonObject();
        nfcReply.addProperty("documentType", licence ? "EU_EDL" : "ICAO_MRTD");
        nfcReply.add("accessControlStatus", nfc.get("accessControlStatus"));
        nfcReply.add("verificationStatus", verify(sodBytes, dataGroups));
        reply.add("nfcSession", nfcReply);
        try {
            reply.add("documentContent", licence ? licenceContent(sessionId, dataGroups) : icaoContent(sessionId, dataGroups));
        } catch (IOException | RuntimeException e) {
            // files that do not parse give a session without document content
        }
        JsonObject chip = new JsonObject();
        chip.addProperty("chipRead", !dataGroups.isEmpty());
        reply.add("chip", chip);
        synchronized (this) {
            sessions.add(reply);
        }
        return reply;
    }

    private JsonObject verify(byte[] sodBytes, Map<Integer, byte[]> dataGroups) {
        JsonObject status = new JsonObject();
        status.addProperty("AA", "NOT_PRESENT");
        status.addProperty("AAReason", "NOT_SUPPORTED");
        status.addProperty("EACCA", "NOT_PRESENT");
        status.addProperty("EACCAReason", "NOT_SUPPORTED");
        if (sodBytes == null) {
            for (String check : Arrays.asList("HT", "DS", "CS")) {
                status.addProperty(check, "PRESENT_FAILED");
                status.addProperty(check + "Reason", "READ_ERROR_SOD_FAILURE");
            }
            return status;
        }
        try {
            SODFile sod = new SODFile(new ByteArrayInputStream(sodBytes));
            // HT: each data group read against the hash EF.SOD holds for it
            Map<Integer, byte[]> stored = sod.getDataGroupHashes();
            MessageDigest digest = MessageDigest.getInstance(sod.getDigestAlgorithm());
            JsonArray hashResults = new JsonArray();
            boolean allMatch = true;
            boolean allFound = true;
            for (Map.Entry<Integer, byte[]> dataGroup : dataGroups.entrySet()) {
                byte[] computed = digest.digest(dataGroup.getValue());
                byte[] expected = stored.get(dataGroup.getKey());
                allFound &= expected != null;
                allMatch &= Arrays.equals(expected, computed);
                JsonObject hash = new JsonObject();
                hash.addProperty("dataGroup", dataGroup.getKey());
                hash.addProperty("computedHash", Base64.getEncoder().encodeToString(computed));
                if (expected != null) {
                    hash.addProperty("storedHash", Base64.getEncoder().encodeToString(expected));
                }
                hashResults.add(hash);
            }
            status.add("hashResults", hashResults);
            status.addProperty("HT", allMatch ? "PRESENT_SUCCEEDED" : "PRESENT_FAILED");
            status.addProperty("HTReason", allMatch ? "ALL_HASHES_MATCH" : allFound ? "HASH_MISMATCH_FAILURE" : "STORED_HASH_NOT_FOUND_FAILURE");

            // DS: the signature over EF.SOD's content by its document signer
            X509Certificate signer = sod.getDocSigningCertificate();
            Signature signature = Signature.getInstance(sod.getDigestEncryptionAlgorithm());
            signature.initVerify(signer);
            signature.update(sod.getEContent());
            boolean signed = signature.verify(sod.getEncryptedDigest());
            status.addProperty("DS", signed ? "PRESENT_SUCCEEDED" : "PRESENT_FAILED");
            status.addProperty("DSReason", signed ? "SIGNATURE_CHECKED" : "SIGNATURE_FAILURE");

            // CS: the document signer issued by a country signer this server trusts
            JsonArray chain = new JsonArray();
            chain.add(Base64.getEncoder().encodeToString(signer.getEncoded()));
            X509Certificate issuer = null;
            for (X509Certificate countrySigner : countrySigners) {
                if (countrySigner.getSubjectX500Principal().equals(signer.getIssuerX500Principal())) {
                    try {
                        signer.verify(countrySigner.getPublicKey());
                        signer.checkValidity();
                        issuer = countrySigner;
                    } catch (Exception e) {
                        // not this one
                    }
                }
            }
            if (issuer != null) {
                chain.add(Base64.getEncoder().encodeToString(issuer.getEncoded()));
            }
            status.add("certificateChain", chain);
            status.addProperty("CS", issuer != null ? "PRESENT_SUCCEEDED" : "PRESENT_FAILED");
            status.addProperty("CSReason", issuer != null ? "FOUND_A_CHAIN_SUCCEEDED"
                : countrySigners.isEmpty() ? "NO_CSCA_TRUST_ANCHORS_FOUND_FAILURE" : "COULD_NOT_BUILD_CHAIN_FAILURE");
        } catch (Exception e) {
            for (String check : Arrays.asList("HT", "DS", "CS")) {
                status.addProperty(check, "PRESENT_FAILED");
                status.addProperty(check + "Reason", "READ_ERROR_SOD_FAILURE");
            }
        }
        return status;
    }

    private JsonObject icaoContent(String sessionId, Map<Integer, byte[]> dataGroups) throws IOException {
        MRZInfo mrz = new DG1File(new ByteArrayInputStream(dataGroups.get(1))).getMRZInfo();
        JsonObject content = new JsonObject();
        content.addProperty("@odata.type", "#nl.galtatia.mrtd.model.ICAODocumentContent");
        content.addProperty("documentCode", mrz.getDocumentCode());
        content.addProperty("documentNumber", mrz.getDocumentNumber());
        String interpretedDateOfBirth = InterpreterUtil.interpretMRZDateOfBirth(mrz.getDateOfBirth(), new Date(),
            InterpreterUtil.DOCUMENT_CONTENT_INTERPRETED_OUTPUT_FORMAT);
        content.addProperty("dateOfBirth", mrz.getDateOfBirth());
        content.addProperty("interpretedDateOfBirth", interpretedDateOfBirth);
        content.addProperty("dateOfExpiry", mrz.getDateOfExpiry());
        content.addProperty("interpretedDateOfExpiry", InterpreterUtil.interpretMRZDateOfExpiry(mrz.getDateOfExpiry(),
            new Date(), interpretedDateOfBirth, InterpreterUtil.DOCUMENT_CONTENT_INTERPRETED_OUTPUT_FORMAT));
        content.addProperty("issuingCountry", mrz.getIssuingState());
        content.addProperty("nationality", mrz.getNationality());
        content.addProperty("primaryIdentifier", mrz.getPrimaryIdentifier().replace("<", " ").trim());
        content.addProperty("secondaryIdentifier", mrz.getSecondaryIdentifier().replace("<", " ").trim());
        content.addProperty("nameOfHolder", (mrz.getSecondaryIdentifier().replace("<", " ").trim() + " "
            + mrz.getPrimaryIdentifier().replace("<", " ").trim()).trim());
        content.addProperty("personalNumber", mrz.getPersonalNumber());
        content.addProperty("gender", mrz.getGender() == null ? "UNSPECIFIED" : mrz.getGender().name());
        content.addProperty("MRZString", mrz.toString().replace("\n", ""));
        content.add("datagroupNumbers", gson.toJsonTree(dataGroups.keySet()));
        content.add("faceImages", faceImages(sessionId, dataGroups.get(2)));
        return content;
    }

    private JsonObject licenceContent(String sessionId, Map<Integer, byte[]> dataGroups) throws IOException {
        nl.galtatia.euedl.lds.DG1File dg1 = new nl.galtatia.euedl.lds.DG1File(new ByteArrayInputStream(dataGroups.get(1)));
        DocumentInfo info = dg1.getDocumentInfo();
        JsonObject content = new JsonObject();
        content.addProperty("@odata.type", "#nl.galtatia.mrtd.model.EDLDocumentContent");
        content.addProperty("documentNumber", info.getDocumentNumber());
        content.addProperty("issuingCountry", info.getCountryCode());
        content.addProperty("primaryIdentifier", info.getLastName());
        content.addProperty("secondaryIdentifier", info.getGivenNames());
        content.addProperty("nameOfHolder", info.getGivenNames() + " " + info.getLastName());
        String birthDate = info.getBirthDate() == null ? null : new SimpleDateFormat("ddMMyyyy", Locale.US).format(info.getBirthDate());
        content.addProperty("dateOfBirth", isoDate(birthDate));
        content.addProperty("interpretedDateOfBirth", dottedDate(birthDate));
        content.addProperty("dateOfIssue", isoDate(info.getDOI()));
        content.addProperty("interpretedDateOfIssue", dottedDate(info.getDOI()));
        content.addProperty("dateOfExpiry", isoDate(info.getDOE()));
        content.addProperty("interpretedDateOfExpiry", dottedDate(info.getDOE()));
        content.addProperty("issuingAuthority", info.getIssuer());
        content.addProperty("placeOfBirth", info.getBirthPlace());
        JsonArray categories = new JsonArray();
        for (CategoryInfo category : dg1.getCategories()) {
            JsonObject item = new JsonObject();
            item.addProperty("category", category.getCategory());
            item.addProperty("dateOfIssuance", isoDate(category.getDoI()));
            item.addProperty("interpretedDateOfIssuance", dottedDate(category.getDoI()));
            item.addProperty("dateOfExpiry", isoDate(category.getDoE()));
            item.addProperty("interpretedDateOfExpiry", dottedDate(category.getDoE()));
            categories.add(item);
        }
        content.add("categories", categories);
        content.add("datagroupNumbers", gson.toJsonTree(dataGroups.keySet()));
        content.add("faceImages", faceImages(sessionId, dataGroups.get(6)));
        return content;
    }

    /** The face of a DG2-style group, kept to be fetched from Sessions('id')/faceImage. */
    private JsonArray faceImages(String sessionId, byte[] dataGroup) throws IOException {
        JsonArray images = new JsonArray();
        if (dataGroup == null) {
            return images;
        }
        DG2File dg2 = new DG2File(new ByteArrayInputStream(dataGroup));
        if (dg2.getFaceInfos().isEmpty() || dg2.getFaceInfos().get(0).getFaceImageInfos().isEmpty()) {
            return images;
        }
        FaceImageInfo face = dg2.getFaceInfos().get(0).getFaceImageInfos().get(0);
        faceImages.put(sessionId, face.getImageInputStream().readAllBytes());
        JsonObject image = new JsonObject();
        image.addProperty("mimeType", face.getMimeType());
        image.addProperty("width", face.getWidth());
        image.addProperty("height", face.getHeight());
        image.addProperty("original", "Sessions('" + sessionId + "')/faceImage");
        images.add(image);
        return images;
    }

    // ---- helpers

    /** ddMMyyyy to yyyyMMdd. */
    private static String isoDate(String date) {
        return date == null || date.length() != 8 ? date : date.substring(4) + date.substring(2, 4) + date.substring(0, 2);
    }

    /** ddMMyyyy to dd.MM.yyyy. */
    private static String dottedDate(String date) {
        return date == null || date.length() != 8 ? date : date.substring(0, 2) + "." + date.substring(2, 4) + "." + date.substring(4);
    }

    private static String timestamp(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static Map<String, String> headers(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>();
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    private static final class Reply {
        final int status;
        final String reason;
        final String contentType;
        final byte[] body;

        Reply(int status, String reason, String contentType, byte[] body) {
            this.status = status;
            this.reason = reason;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply text(int status, String reason) {
            return new Reply(status, reason, "text/plain", reason.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, String reason, JsonObject json) {
            return new Reply(status, reason, "application/json", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
        }
    }
}
