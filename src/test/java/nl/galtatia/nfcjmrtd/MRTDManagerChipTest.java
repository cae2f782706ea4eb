package nl.galtatia.nfcjmrtd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;


import org.jmrtd.AccessKeySpec;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;


import com.google.gson.JsonParser;
import com.renvovo.idscan.standin.EnterpriseServer;

import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.iddoc.connector.MRTDConnectorConfiguration;
import nl.galtatia.iddoc.connector.model.MRTDSessionFactory;
import nl.galtatia.logging.android.LoggerConfiguration;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.standin.DocumentChip;

/**
 * Reads the document chip stand-in through MRTDManager.readDocument: reader mode, the Tag that
 * Robolectric's NfcAdapter hands over, its IsoDep (whose APDUs reach the chip) and the card
 * service, then commits the session to the connector stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChipIsoDep.class)
public class MRTDManagerChipTest {


    private Activity activity;
    private MRTDSessionFactory factory;
    /**
     * Every status passed to onAccessControlFinished, in order; tests read the last one.
     */
    private final List<AccessControlStatus> accessControl = new ArrayList<>();
    /**
     * The ReaderStatus from onDocumentFinished; null while a read is still running.
     */
    private final AtomicReference<ReaderStatus> finished = new AtomicReference<>();

    @BeforeClass
    public static void startServer() throws Exception {
        ChipStandIns.start();
    }

    @AfterClass
    public static void stopServer() {
        ChipStandIns.server.close();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // NFC is declared present and the adapter enabled, so readDocument can put it in reader
        // mode, which read asserts.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
        // The field is static and outlives a test, so any tag loss set before is undone here.
        ChipIsoDep.tagLostAfter = Integer.MAX_VALUE;
        factory = new MRTDSessionFactory(new MRTDConnectorConfiguration()
                .setBaseURL(new URL(ChipStandIns.connector.baseUrl()))
                .setAccessKey("journey-1:token-1"));
        factory.start();
        // newSession is only called once the factory reports a session as available.
        waitFor(() -> factory.isSessionAvailable());
    }

    /** Reads the chip as NfcReadFragment does: reader mode on, then the document held to the phone. */
    private ReadIDSession read(DocumentChip chip, nl.galtatia.mrtd.model.DocumentType type, AccessKeySpec key) {
        // ChipIsoDep.transceive sends every APDU to this chip.
        ChipIsoDep.chip = chip;
        // Cleared so the wait below ends on this read's outcome, not on a previous one.
        finished.set(null);
        ReadIDSession session = factory.newSession(activity);
        MRTDReadRequestBuilder builder = new MRTDReadRequestBuilder(activity)
                .withMetadataDB(new MetadataDB(Collections.emptyList()));
        // eDL reads take eDL MRZ data and all others ICAO MRZ data, with every field left null.
        if (type == nl.galtatia.mrtd.model.DocumentType.EU_EDL) {
            builder.withEDLMRZData(null, null, null);
        } else {
            builder.withICAOMRZData(null, null, null, null);
        }
        MRTDManager.readDocument(activity, builder.build(session, key), callback());
        // readDocument must have switched reader mode on before the tag is handed over.
        assertTrue(shadowOf(NfcAdapter.getDefaultAdapter(activity)).isInReaderMode());
        shadowOf(NfcAdapter.getDefaultAdapter(activity)).dispatchTagDiscovered(ChipIsoDep.tag());
        waitFor(() -> finished.get() != null);
        return session;
    }

    private MRTDProgressCallback callback() {
        // Handles onAccessControlFinished, whose third argument is the status, and
        // onDocumentFinished, whose fourth is the ReaderStatus; every other callback method is
        // ignored and answered with null.
        return (MRTDProgressCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { MRTDProgressCallback.class }, (proxy, method, args) -> {
                    if (method.getName().equals("onAccessControlFinished")) {
                        accessControl.add((AccessControlStatus) args[2]);
                    } else if (method.getName().equals("onDocumentFinished")) {
                        finished.set((ReaderStatus) args[3]);
                    }
                    return null;
                });
    }

    private ReadIDSession commit(ReadIDSession session) {
        // Success and failure both set outcome, so the wait ends either way and the assertion
        // message shows a failure's text.
        AtomicReference<Object> outcome = new AtomicReference<>();
        ((nl.galtatia.iddoc.connector.api.Committable) session).commit(outcome::set, outcome::set);
        waitFor(() -> outcome.get() != null);
        assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof ReadIDSession);
        return (ReadIDSession) outcome.get();
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 60 seconds: each pass runs 50 ms of the main looper's clock so posted
        // work executes, then sleeps 20 ms of real time for worker threads.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of looping on.
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void paceIsLookedForFirstAndBACOpensAChipWithoutIt() {
        // The BAC key is the document number, birth date and expiry date of passportMrz.
        ReadIDSession session = read(DocumentChip.icao(ChipStandIns.passportMrz(), ChipStandIns.face, ChipStandIns.signer),
                nl.galtatia.mrtd.model.DocumentType.ICAO_MRTD, MRTDManager.newBACKey("SPECI2014", "650310", "340309"));

        assertFalse(finished.get().shouldStopReading());
        AccessControlStatus access = accessControl.get(accessControl.size() - 1);
        // EF.CardAccess is looked for first; without it PACE is not present and BAC opens the chip
        assertEquals(AccessControlStatus.Verdict.NOT_PRESENT, access.getPACE());
        assertEquals(AccessControlStatus.Verdict.PRESENT_SUCCEEDED, access.getBAC());
        assertEquals("SPECI2014", session.getDocumentContent().getDocumentNumber());
        assertEquals(1, session.getDocumentContent().getFaceImages().size());

    }

    @Test
    public void aLostTagEndsTheReadAndTheNextTapReadsAgain() {
        DocumentChip chip = DocumentChip.icao(ChipStandIns.passportMrz(), ChipStandIns.face, ChipStandIns.signer);
        AccessKeySpec key = MRTDManager.newBACKey("SPECI2014", "650310", "340309");
        // the document is taken away after access control, while the files are read
        ChipIsoDep.tagLostAfter = 12;
        // Once the chip has counted 12 commands, ChipIsoDep closes the tag and throws
        // TagLostException for each APDU.
        read(chip, nl.galtatia.mrtd.model.DocumentType.ICAO_MRTD, key);
        assertEquals(ReaderStatus.FAILED_FATAL, finished.get());

        // The same chip object is tapped again with no loss, and the read completes.
        ChipIsoDep.tagLostAfter = Integer.MAX_VALUE;
        ReadIDSession session = read(chip, nl.galtatia.mrtd.model.DocumentType.ICAO_MRTD, key);
        assertFalse(finished.get().shouldStopReading());
        assertEquals("SPECI2014", session.getDocumentContent().getDocumentNumber());
    }

    @Test
    public void aDataGroupWhoseHashDoesNotMatchFailsTheHashCheck() {
        DocumentChip chip = DocumentChip.icao(ChipStandIns.passportMrz(), ChipStandIns.face, ChipStandIns.signer);
        // The asserts below expect DG2's stored hash to mismatch and DG1's to match.
        chip.tamperWithDataGroup(2);
        ReadIDSession session = read(chip, nl.galtatia.mrtd.model.DocumentType.ICAO_MRTD,
                MRTDManager.newBACKey("SPECI2014", "650310", "340309"));

        // The verification status is read from the session that commit returns.
        VerificationStatus status = commit(session).getNFCSession().getVerificationStatus();
        assertEquals(VerificationStatus.Verdict.PRESENT_FAILED, status.getHT());
        assertEquals(VerificationStatus.ReasonCode.HASH_MISMATCH_FAILURE, status.getHTReason());
        assertFalse(status.getHashResults().get(2).isMatch());
        assertTrue(status.getHashResults().get(1).isMatch());
        // The document signature still verifies; only the hash of DG2 fails.
        assertEquals(VerificationStatus.Verdict.PRESENT_SUCCEEDED, status.getDS());
    }

    @Test
    public void aReadWithRemoteLoggingPostsItsLogToTheAcceptor() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        // Each POST body to the logs endpoint is kept as UTF-8 text; the copy-on-write list takes
        // appends from the server's handler while the test reads it.
        ChipStandIns.server.addEndpoint("logs", false, exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
        });
        LoggerConfiguration logging = LoggerConfiguration.getInstance();
        logging.setUrl(ChipStandIns.server.baseUrl() + EnterpriseServer.ROOT.substring(1) + "logs");
        logging.setPostInterval(200);
        logging.setEnabled(true);
        try {
            RemoteLogger.create(activity);
            read(DocumentChip.icao(ChipStandIns.passportMrz(), ChipStandIns.face, ChipStandIns.signer),
                    nl.galtatia.mrtd.model.DocumentType.ICAO_MRTD, MRTDManager.newBACKey("SPECI2014", "650310", "340309"));
            // the log of the read, with its chip's access control, reaches the acceptor
            waitFor(() -> posted.stream().anyMatch(log -> JsonParser.parseString(log).getAsJsonObject()
                    .toString().contains("\"accessControlStatus\":{\"BACVerdict\":\"PRESENT_SUCCEEDED\"")));
        } finally {
            // Logging is turned off even when the wait fails, since the configuration comes from
            // getInstance.
            logging.setEnabled(false);
        }
    }
}
