/*
 * Stand-in for the identity-verification server that EnterpriseService calls (the real server can't
 * be had). A small HTTPS server on 127.0.0.1 on a free port, with a self-signed certificate made when
 * it starts and written to a PKCS12 trust store: a run trusts it through the JVM's trust store
 * setting (trustInThisJvm, or -Djavax.net.ssl.trustStore=... with the password "standin").
 * It keeps users, journey definitions and journeys in memory and serves, under idscanenterprisesvc/:
 * token, journey/upload, journey/get, versioninfo/get, journeydefinition/getall, journey/liveness
 * (JSON and multipart), liveness/performLiveness and nfc/skip. Every call but token and versioninfo
 * needs a token that token gave out. Each upload is checked (its images must decode and carry their
 * check code) and answered with the journey's next required action; an image whose quality checks
 * come out Bad is asked for again as SECONDSCAN, then THIRDSCAN, then the step fails. More endpoints
 * go in with addEndpoint. The chip-reading connector (nl.galtatia.standin.ConnectorServer) listens in
 * front of it on the base URL, serves idscanenterprisesvc/odata/v1/ODataServlet/ and hands the rest
 * on; a journey's id and the token that started it make an access key that the connector allows,
 * and a chip read under that key ends the journey's NFC step (Passed when its files verify).
 * Run on its own: java -cp <classpath> com.renvovo.idscan.standin.EnterpriseServer [user password]
 */
package com.renvovo.idscan.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import nl.galtatia.standin.ConnectorServer;

import okhttp3.CertificatePinner;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class EnterpriseServer implements AutoCloseable {

    public static final String ROOT = "/idscanenterprisesvc/";
    public static final String TRUST_STORE_PASSWORD = "standin";

    /** The steps a journey definition can list, with the entry definition type the client decodes. */
    private static final Map<String, Integer> STEP_TYPES = new LinkedHashMap<>();
    static {
        STEP_TYPES.put("FRONTSIDE", 1);
        STEP_TYPES.put("BACKSIDE", 2);
        STEP_TYPES.put("SELFIE", 3);
        STEP_TYPES.put("ADDRESSDOCUMENT", 4);
        STEP_TYPES.put("LIVENESS", 6);
        STEP_TYPES.put("NFC", 7);
        STEP_TYPES.put("PASSIVE_LIVENESS", 8);
    }
    private static final List<String> DOCUMENT_STEPS = Arrays.asList("FRONTSIDE", "BACKSIDE", "ADDRESSDOCUMENT");
    private static final int MOBILE_CHANNEL = 3;
    private static final int CAMERA_MEDIA = 4;
    private static final int LIVENESS_PASSED = 1;
    private static final int MAX_ATTEMPTS = 3;

    private final Gson gson = new Gson();
    private final HttpsServer server;
    private final ConnectorServer connector;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HeldCertificate certificate;
    private final File trustStore;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Definition> definitions = new ConcurrentHashMap<>();
    private final Map<String, Journey> journeys = new ConcurrentHashMap<>();
    private final Map<String, String> documentFields = new ConcurrentHashMap<>();

    /** One endpoint: answers an exchange whose token has already been checked where it needs one. */
    public interface Endpoint {
        void handle(HttpExchange exchange) throws IOException;
    }

    /** An answer other than 200, sent as the status and a plain-text body. */
    public static final class Refusal extends RuntimeException {
        final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A self-signed certificate for 127.0.0.1, made anew for each run. */
    public static HeldCertificate localCertificate() {
        return new HeldCertificate.Builder()
            .commonName("127.0.0.1")
            .addSubjectAlternativeName("127.0.0.1")
            .addSubjectAlternativeName("localhost")
            .duration(1, TimeUnit.DAYS)
            .build();
    }

    /** A temporary PKCS12 trust store (password TRUST_STORE_PASSWORD) that holds the certificate. */
    public static File trustStoreOf(HeldCertificate certificate, String prefix) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin", certificate.certificate());
        File file = File.createTempFile(prefix, ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, TRUST_STORE_PASSWORD.toCharArray());
        }
        return file;
    }

    private EnterpriseServer() throws Exception {
        certificate = localCertificate();
        trustStore = trustStoreOf(certificate, "standin-trust");
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(
            new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext()));
        server.setExecutor(executor);
        connector = ConnectorServer.start(certificate, server.getAddress().getPort(), (journeyId, passed) -> {
            Journey journey = journeys.get(journeyId);
            if (journey != null && "NFC".equals(journey.current())) journey.record(passed ? "Passed" : "Failed");
        });

        addEndpoint("token", false, this::token);
        addEndpoint("versioninfo/get", false, this::versionInfo);
        addEndpoint("journeydefinition/getall", true, this::journeyDefinitions);
        addEndpoint("journey/upload", true, this::upload);
        addEndpoint("journey/get", true, this::getJourney);
        addEndpoint("journey/liveness", true, this::liveness);
        addEndpoint("liveness/performLiveness", true, this::passiveLiveness);
        addEndpoint("nfc/skip", true, this::skipNfc);
    }

    public static EnterpriseServer start() throws Exception {
        EnterpriseServer standIn = new EnterpriseServer();
        standIn.server.start();
        return standIn;
    }

    public String baseUrl() {
        return connector.baseUrl().replace(ConnectorServer.SERVLET, "/");
    }

    public ConnectorServer connector() {
        return connector;
    }

    /** The base64 SHA-256 hash of the certificate's public key, as a client pins it. */
    public String pin() {
        return CertificatePinner.pin(certificate.certificate()).substring("sha256/".length());
    }

    public File trustStore() {
        return trustStore;
    }

    /** The run's setting that makes this JVM's default trust manager trust the stand-in's certificate. */
    public void trustInThisJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public void addUser(String username, String password) {
        users.put(username, password);
    }

    /** Adds a mobile journey definition with the given steps, in order, and returns its id. */
    public String addJourneyDefinition(String name, String... steps) {
        for (String step : steps) {
            if (!STEP_TYPES.containsKey(step)) throw new IllegalArgumentException("Unknown step " + step);
        }
        Definition definition = new Definition(UUID.randomUUID().toString(), name, Arrays.asList(steps));
        definitions.put(definition.id, definition);
        return definition.id;
    }

    /**
     * A field that the stand-in reads from a document's front side (it has no OCR): once the front
     * side has passed, each answer's entry data holds it as ExtractedFields.name.
     */
    public void documentShows(String name, String value) {
        documentFields.put(name, value);
    }

    public Journey journey(String id) {
        Journey journey = id == null ? null : journeys.get(id);
        if (journey == null) throw new Refusal(404, "Journey not found: " + id);
        return journey;
    }

    /** Serves path (under idscanenterprisesvc/), checking the token first when authenticated. */
    public void addEndpoint(String path, boolean authenticated, Endpoint endpoint) {
        server.createContext(ROOT + path, exchange -> {
            try {
                if (authenticated) checkToken(exchange);
                endpoint.handle(exchange);
            } catch (Refusal refusal) {
                send(exchange, refusal.status, "text/plain", refusal.getMessage());
            } catch (RuntimeException e) {
                send(exchange, 400, "text/plain", "Bad request: " + e);
            } finally {
                exchange.close();
            }
        });
    }

    @Override
    public void close() {
        connector.close();
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- endpoints

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(body(exchange), StandardCharsets.UTF_8));
        String password = users.get(form.get("username"));
        if (!"password".equals(form.get("grant_type")) || password == null || !password.equals(form.get("password"))) {
            throw new Refusal(400, "{\"error\":\"invalid_grant\"}");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", token);
        sendJson(exchange, answer);
    }

    private void versionInfo(HttpExchange exchange) throws IOException {
        LocalDate expiry = LocalDate.now().plusYears(1);
        JsonObject answer = new JsonObject();
        answer.addProperty("BuildVersion", "1.0.0-standin");
        answer.addProperty("ApiVersion", "1.2");
        answer.addProperty("Edition", "Stand-in");
        answer.addProperty("ExpiryDate", expiry.toString());
        answer.addProperty("DaysToExpire", String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), expiry)));
        sendJson(exchange, answer);
    }

    private void journeyDefinitions(HttpExchange exchange) throws IOException {
        JsonArray answer = new JsonArray();
        if ("mobile".equalsIgnoreCase(parseQuery(exchange.getRequestURI().getRawQuery()).get("channelType"))) {
            definitions.values().forEach(definition -> answer.add(definition.toJson()));
        }
        sendJson(exchange, answer);
    }

    private void upload(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        Map<String, String> additionalData = new LinkedHashMap<>();
        if (request.has("AdditionalData")) {
            for (JsonElement entry : request.getAsJsonArray("AdditionalData")) {
                JsonObject data = entry.getAsJsonObject();
                additionalData.put(data.get("Name").getAsString(), data.get("Value").getAsString());
            }
        }
        Journey journey = journeyFor(string(request, "PersonEntryId"), additionalData,
            exchange.getRequestHeaders().getFirst("Authorization"));
        String step = journey.current();
        if (!DOCUMENT_STEPS.contains(step) && !"SELFIE".equals(step)) {
            throw new Refusal(400, "Journey does not expect an image: next action is " + step);
        }
        String wanted = "SELFIE".equals(step) ? "SelfiePhoto" : "WhiteImage";
        BufferedImage image = null;
        JsonArray images = request.has("InputImages") ? request.getAsJsonArray("InputImages") : new JsonArray();
        for (JsonElement element : images) {
            JsonObject input = element.getAsJsonObject();
            BufferedImage decoded = decodeChecked(string(input, "Data"), string(input, "code"));
            if (wanted.equals(string(input, "Name"))) image = decoded;
        }
        if (image == null) throw new Refusal(400, "No " + wanted + " image for " + step);

        Map<String, String> entryData = new LinkedHashMap<>();
        if (DOCUMENT_STEPS.contains(step)) {
            QualityChecks checks = QualityChecks.of(image);
            checks.putInto(entryData);
            journey.attempt(checks.allGood(), entryData);
        } else {
            journey.record("Passed");
        }
        sendJson(exchange, journey.toUploadResponse(entryData));
    }

    private void getJourney(HttpExchange exchange) throws IOException {
        sendJson(exchange, journey(parseQuery(exchange.getRequestURI().getRawQuery()).get("journeyid")).toJson());
    }

    private void liveness(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = body(exchange);
        Map<String, String> fields = new LinkedHashMap<>();
        List<byte[]> images = new ArrayList<>();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
            for (Multipart.Part part : Multipart.parse(body, boundary)) {
                // An action without a captured image comes as an empty file part.
                if (part.fileName != null) {
                    if (part.body.length > 0) images.add(part.body);
                }
                else fields.put(part.name, new String(part.body, StandardCharsets.UTF_8).trim());
            }
        } else {
            JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            fields.put("JourneyId", string(request, "JourneyId"));
            fields.put("FinalResult", string(request, "FinalResult"));
            fields.put("FailureReasonResult", string(request, "FailureReasonResult"));
            JsonArray details = request.has("ActionDetails") ? request.getAsJsonArray("ActionDetails") : new JsonArray();
            for (int i = 0; i < details.size(); i++) {
                JsonObject detail = details.get(i).getAsJsonObject();
                fields.put("ActionDetails[" + i + "].Action", string(detail, "Action"));
                fields.put("ActionDetails[" + i + "].Result", string(detail, "Result"));
                String data = string(detail, "Image");
                if (data != null) images.add(Base64.getMimeDecoder().decode(data));
            }
        }
        Journey journey = journey(fields.get("JourneyId"));
        journey.expect("LIVENESS");
        for (byte[] image : images) decode(image);
        boolean passed = String.valueOf(LIVENESS_PASSED).equals(fields.get("FinalResult"))
            && "0".equals(fields.get("FailureReasonResult"));
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getKey().endsWith("].Result")) passed &= String.valueOf(LIVENESS_PASSED).equals(field.getValue());
        }
        journey.record(passed ? "Passed" : "Failed");
        sendJson(exchange, journey.toUploadResponse(new LinkedHashMap<>()));
    }

    private void passiveLiveness(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        Journey journey = journey(string(request, "JourneyId"));
        journey.expect("PASSIVE_LIVENESS");
        QualityChecks checks = QualityChecks.of(decode(Base64.getMimeDecoder().decode(string(request, "Base64Input"))));
        String error = checks.lowResolution ? "FACE_TOO_SMALL" : checks.blurred ? "FACE_NOT_FOUND" : null;
        int retry = journey.attempt;
        Map<String, String> entryData = new LinkedHashMap<>();
        journey.attempt(error == null, entryData);
        JsonObject answer = new JsonObject();
        answer.addProperty("ErrorCode", error);
        answer.addProperty("HasError", error != null);
        answer.addProperty("NextAction", journey.requiredAction());
        answer.addProperty("RetryNumber", retry);
        answer.add("Workflow", journey.toUploadResponse(entryData));
        sendJson(exchange, answer);
    }

    private void skipNfc(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseString(new String(body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        Journey journey = journey(string(request, "journeyId"));
        journey.expect("NFC");
        journey.record("Skipped");
        send(exchange, 200, "text/plain", "");
    }

    // ---- journeys

    private Journey journeyFor(String id, Map<String, String> additionalData, String token) {
        if (id != null && journeys.containsKey(id)) return journeys.get(id);
        String definitionId = additionalData.get("JourneyDefinitionId");
        Definition definition = definitionId != null ? definitions.get(definitionId)
            : definitions.values().stream().findFirst().orElse(null);
        if (definition == null) throw new Refusal(400, "No journey definition " + definitionId);
        Journey journey = new Journey(id != null ? id : UUID.randomUUID().toString(), definition, additionalData, documentFields);
        journeys.put(journey.id, journey);
        connector.allow(journey.id, token);
        return journey;
    }

    private static final class Definition {
        final String id;
        final String name;
        final List<String> steps;

        Definition(String id, String name, List<String> steps) {
            this.id = id;
            this.name = name;
            this.steps = steps;
        }

        JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("JourneyDefinitionId", id);
            json.addProperty("Name", name);
            json.addProperty("ChannelType", MOBILE_CHANNEL);
            json.addProperty("CapturingMedia", CAMERA_MEDIA);
            json.addProperty("LastUpdatedDateTime", OffsetDateTime.now().toString());
            json.addProperty("IsActive", true);
            JsonArray entries = new JsonArray();
            for (int i = 0; i < steps.size(); i++) {
                JsonObject entry = new JsonObject();
                entry.addProperty("JourneyEntryDefinitionId", id + "-" + i);
                entry.addProperty("JourneyDefinitionId", id);
                entry.addProperty("Type", STEP_TYPES.get(steps.get(i)));
                entry.addProperty("Order", i + 1);
                entry.addProperty("IsOptional", false);
                entries.add(entry);
            }
            json.add("EntryDefinitions", entries);
            return json;
        }
    }

    /** A journey in progress: its definition's steps, each step's result, and the current attempt. */
    public static final class Journey {
        public final String id;
        final Definition definition;
        final Map<String, String> additionalData;
        final Map<String, String> documentFields;
        final Map<String, String> results = new LinkedHashMap<>();
        final String initiated = OffsetDateTime.now().toString();
        int attempt = 1;

        Journey(String id, Definition definition, Map<String, String> additionalData, Map<String, String> documentFields) {
            this.id = id;
            this.definition = definition;
            this.additionalData = additionalData;
            this.documentFields = documentFields;
        }

        public synchronized String current() {
            return results.size() < definition.steps.size() ? definition.steps.get(results.size()) : "NONE";
        }

        public synchronized void expect(String step) {
            if (!step.equals(current())) throw new Refusal(400, "Journey expects " + current() + ", not " + step);
        }

        /** Ends the current step with Passed, Failed or Skipped. */
        public synchronized void record(String result) {
            results.put(current(), result);
            attempt = 1;
        }

        /** A passed attempt ends the step; a failed one asks again, until the third fails the step. */
        synchronized void attempt(boolean passed, Map<String, String> entryData) {
            if (passed) {
                record("Passed");
            } else if (attempt < MAX_ATTEMPTS) {
                attempt++;
                entryData.put("TripleScanReason", "Refer");
            } else {
                record("Failed");
            }
        }

        public synchronized String requiredAction() {
            String step = current();
            if (attempt == 2) return step + ":SECONDSCAN";
            if (attempt == 3) return step + ":THIRDSCAN";
            return step;
        }

        public synchronized String highLevelResult() {
            if (results.values().stream().anyMatch(result -> !"Passed".equals(result))) return "Refer";
            return "NONE".equals(current()) ? "Passed" : "Undefined";
        }

        synchronized JsonArray resultDetails() {
            JsonArray details = new JsonArray();
            results.forEach((step, result) -> details.add(step + ":" + result));
            return details;
        }

        synchronized JsonObject toUploadResponse(Map<String, String> entryData) {
            String step = current();
            int next = results.size() + 1;
            entryData.put("ScanReference", id);
            entryData.put("NextRequiredAction", next < definition.steps.size() ? definition.steps.get(next) : "NONE");
            if ("Passed".equals(results.get("FRONTSIDE"))) {
                documentFields.forEach((name, value) -> entryData.put("ExtractedFields." + name, value));
            }
            if ("LIVENESS".equals(step)) {
                entryData.put("LivenessActionTimeout", "10");
                entryData.put("LivenessActionsNumber", "3");
                entryData.put("LivenessMaxFail", "1");
                entryData.put("LivenessNumberOfSelfie", "1");
                entryData.put("LivenessJumpsAllowed", "1");
                entryData.put("LivenessPassedFrames", "3");
            }
            JsonObject json = new JsonObject();
            json.addProperty("PersonEntryId", id);
            json.addProperty("RequiredAction", requiredAction());
            json.addProperty("HasError", false);
            json.addProperty("CurrentResult", "Refer".equals(highLevelResult()) ? "Failed" : "Pass");
            json.addProperty("IsFinished", "NONE".equals(step));
            json.addProperty("HighLevelResult", highLevelResult());
            json.add("ResultDetails", resultDetails());
            json.addProperty("EntryDateTime", OffsetDateTime.now().toString());
            JsonObject data = new JsonObject();
            entryData.forEach(data::addProperty);
            json.add("EntryData", data);
            return json;
        }

        synchronized JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("InitiatedDateTime", initiated);
            json.addProperty("JourneyId", id);
            json.addProperty("HighLevelResult", highLevelResult());
            json.add("HighLevelResultDetails", resultDetails());
            JsonArray data = new JsonArray();
            additionalData.forEach((name, value) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("Name", name);
                entry.addProperty("Value", value);
                data.add(entry);
            });
            json.add("AdditionalData", data);
            json.addProperty("ReferenceNumber", id);
            JsonArray documents = new JsonArray();
            results.forEach((step, result) -> {
                if (!DOCUMENT_STEPS.contains(step)) return;
                JsonObject document = new JsonObject();
                document.addProperty("DocumentSide", step);
                document.addProperty("HighLevelResult", result);
                documents.add(document);
            });
            json.add("ProcessedDocuments", documents);
            return json;
        }
    }

    // ---- images

    /** Good or Bad from the image's own pixels: size, sharpness, blown-out light, a plain frame around the document. */
    static final class QualityChecks {
        static final int MIN_SIDE = 240;
        static final double MIN_SHARPNESS = 50;
        static final double MAX_GLARE_SHARE = 0.2;
        static final double MAX_FRAME_DEVIATION = 30;

        boolean lowResolution;
        boolean blurred;
        boolean glare;
        boolean cutOff;

        static QualityChecks of(BufferedImage image) {
            int width = image.getWidth();
            int height = image.getHeight();
            double[][] grey = new double[height][width];
            int saturated = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgb = image.getRGB(x, y);
                    grey[y][x] = 0.299 * (rgb >> 16 & 0xff) + 0.587 * (rgb >> 8 & 0xff) + 0.114 * (rgb & 0xff);
                    if (grey[y][x] >= 250) saturated++;
                }
            }
            QualityChecks checks = new QualityChecks();
            checks.lowResolution = Math.min(width, height) < MIN_SIDE;
            checks.blurred = laplacianVariance(grey) < MIN_SHARPNESS;
            checks.glare = saturated > MAX_GLARE_SHARE * width * height;
            checks.cutOff = frameDeviation(grey) > MAX_FRAME_DEVIATION;
            return checks;
        }

        private static double laplacianVariance(double[][] grey) {
            double sum = 0;
            double squares = 0;
            int count = 0;
            for (int y = 1; y < grey.length - 1; y++) {
                for (int x = 1; x < grey[y].length - 1; x++) {
                    double value = grey[y - 1][x] + grey[y + 1][x] + grey[y][x - 1] + grey[y][x + 1] - 4 * grey[y][x];
                    sum += value;
                    squares += value * value;
                    count++;
                }
            }
            if (count == 0) return 0;
            double mean = sum / count;
            return squares / count - mean * mean;
        }

        /** Standard deviation of the outermost pixels: a document inside the picture leaves a plain frame. */
        private static double frameDeviation(double[][] grey) {
            List<Double> frame = new ArrayList<>();
            int height = grey.length;
            int width = grey[0].length;
            for (int x = 0; x < width; x++) {
                frame.add(grey[0][x]);
                frame.add(grey[height - 1][x]);
            }
            for (int y = 1; y < height - 1; y++) {
                frame.add(grey[y][0]);
                frame.add(grey[y][width - 1]);
            }
            double mean = frame.stream().mapToDouble(Double::doubleValue).average().orElse(0);
            double variance = frame.stream().mapToDouble(v -> (v - mean) * (v - mean)).average().orElse(0);
            return Math.sqrt(variance);
        }

        boolean allGood() {
            return !lowResolution && !blurred && !glare && !cutOff;
        }

        void putInto(Map<String, String> entryData) {
            entryData.put("QualityChecks.GlareCheck", glare ? "Bad" : "Good");
            entryData.put("QualityChecks.BlurCheck", blurred ? "Bad" : "Good");
            entryData.put("QualityChecks.LowResolutionCheck", lowResolution ? "Bad" : "Good");
            entryData.put("QualityChecks.FullDocumentInViewCheck", cutOff ? "Bad" : "Good");
        }
    }

    /** Decodes an uploaded image and checks the code the client derives from its size. */
    private static BufferedImage decodeChecked(String data, String code) {
        if (data == null) throw new Refusal(400, "Image without data");
        byte[] bytes = Base64.getMimeDecoder().decode(data);
        int check = bytes.length / 39 + bytes.length % 17 + 62481;
        String expected = Base64.getEncoder().encodeToString(String.valueOf(check).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(code)) throw new Refusal(400, "Image code does not match its data");
        return decode(bytes);
    }

    private static BufferedImage decode(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) throw new Refusal(400, "Image does not decode");
            return image;
        } catch (IOException e) {
            throw new Refusal(400, "Image does not decode: " + e.getMessage());
        }
    }

    // ---- HTTP

    private void checkToken(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        if (token == null || !tokens.contains(token)) throw new Refusal(401, "Unauthorized");
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static String string(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return values;
        for (String pair : query.split("&")) {
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            String value = split < 0 ? "" : pair.substring(split + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }

    private void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(json));
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Starts the stand-in with one user and a journey of every document step, and prints how to reach it. */
    public static void main(String[] args) throws Exception {
        EnterpriseServer standIn = start();
        standIn.addUser(args.length > 1 ? args[0] : "user", args.length > 1 ? args[1] : "password");
        String id = standIn.addJourneyDefinition("Document, liveness and chip",
            "FRONTSIDE", "BACKSIDE", "LIVENESS", "NFC");
        System.out.println("Base URL: " + standIn.baseUrl());
        System.out.println("Journey definition: " + id);
        System.out.println("Trust store: -Djavax.net.ssl.trustStore=" + standIn.trustStore()
            + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        Thread.currentThread().join();
    }
}
