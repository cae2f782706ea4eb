package nl.galtatia.iddoc.connector.model;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.mrtd.LdsFixtures;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MRTDSessionFactoryTest {
    /**
     * Filled by the server thread and read by the test thread, hence a copy-on-write list; its
     * size also tells handle whether a request is the first.
     */
    private final List<String> challengeRequests = new CopyOnWriteArrayList<>();
    private SSLServerSocket server;
    private MRTDSessionFactory factory;

    /** A connector server on this machine, trusted by pinning its certificate. */
    @Before
    public void startServer() throws Exception {
        KeyPair keys = LdsFixtures.rsaKeyPair();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name("CN=127.0.0.1"),
                BigInteger.ONE, new Date(System.currentTimeMillis() - 86_400_000L),
                new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("CN=127.0.0.1"), keys.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false,
                new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
        X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty in-memory store; the key entry and the key manager
        // both use the same empty password, which they must share.
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), new char[0], new Certificate[] { certificate });
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, new char[0]);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Only key managers are given: the server presents its certificate and asks no certificate
        // of its clients.
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        // A plain socket server: the reply's header names are sent as written.
        server = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(0, 10,
                InetAddress.getByName("127.0.0.1"));
        Thread serverThread = new Thread(() -> {
            // The loop runs until stop closes the server socket. accept then throws, the catch
            // ends that round, and the loop exits because isClosed is now true.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // A daemon thread, so one still blocked in accept does not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
        // Pins the server certificate as PEM: its DER bytes, MIME base64 encoded, between the
        // BEGIN and END lines.
        HttpRequest.setupPinning("-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n");
    }

    @After
    public void stop() {
        // factory stays null if the test failed before creating it.
        if (factory != null) {
            factory.shutdown();
        }
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** No config endpoint; the first batch of challenges holds an expired one and two stale ones. */
    private void handle(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        // The second space-separated token of the request line is the path with its query.
        String path = in.readLine().split(" ")[1];
        // Header lines are read up to the blank line and ignored; a request body, if any, is not
        // read.
        while (!in.readLine().isEmpty()) {
            // headers
        }
        OutputStream out = socket.getOutputStream();
        if (!path.contains("getChallenges")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        // Keeps only the digits after number=; a path without number= is stored whole, because
        // replaceAll then matches nothing.
        challengeRequests.add(path.replaceAll(".*number=(\\d+).*", "$1"));
        // The same UTC formatter, with no zone suffix, writes both the challenges' times and the
        // date header.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // Only the first challenge request gets challenges. The expired one went stale 60 s ago
        // and expired 30 s ago. The two stale ones went stale 30 s ago and expire in 10 minutes.
        String body = challengeRequests.size() > 1 ? "{\"value\": []}" : "{\"value\": ["
                + challenge("expired", format, now - 60_000, now - 30_000) + ","
                + challenge("stale", format, now - 30_000, now + 600_000) + ","
                + challenge("stale too", format, now - 30_000, now + 600_000) + "]}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Content-Length counts the UTF-8 bytes of the body, and Connection: close fits the single
        // request that is served on each accepted socket.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + bytes.length
                + "\r\nX-Galtatia-Date: " + format.format(new Date(now)) + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    private static String challenge(String sessionId, SimpleDateFormat format, long stale, long expiry) {
        return "{\"sessionId\": \"" + sessionId + "\", \"challenge\": \"AQIDBAUGBwg=\", \"staleTime\": \""
                + format.format(new Date(stale)) + "\", \"expiryTime\": \"" + format.format(new Date(expiry)) + "\"}";
    }

    @Test
    public void dropsExpiredChallengesAndReplacesStaleOnes() throws Exception {
        MRTDConnectorConfiguration configuration = new MRTDConnectorConfiguration()
                .setBaseURL(new URL("https://127.0.0.1:" + server.getLocalPort() + "/odata/"))
                .setAccessKey("key")
                .setHttpRetries(1);
        factory = new MRTDSessionFactory(configuration);
        factory.start();

        // Drives the main looper until the first reply has filled the pool, for up to 10 seconds.
        waitUntil(factory::isSessionAvailable, 10_000);
        // Gives the pool's thread time to drop what has expired.
        waitUntil(() -> false, 500);

        // The expired challenge is gone; the others are handed out oldest first.
        assertEquals("stale", factory.newSession(RuntimeEnvironment.getApplication()).getSessionId());
        // Waits for the second challenge request, which the server answers with an empty list.
        waitUntil(() -> challengeRequests.size() > 1, 10_000);
        // An empty pool asks for 5; then, whether 1 or 2 challenges are left, each is stale and
        // is replaced as well: 5 - n + n.
        assertEquals(Arrays.asList("5", "5"), challengeRequests);
        // The empty second reply adds nothing, so the remaining stale challenge is still the one
        // handed out.
        assertEquals("stale too", factory.newSession(RuntimeEnvironment.getApplication()).getSessionId());
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // Polls every 20 ms, idling the main looper each time. It idles once more after the loop,
        // so posted work runs even when the condition already held or the time ran out.
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
