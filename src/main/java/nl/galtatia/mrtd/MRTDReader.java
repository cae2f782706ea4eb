/*
 * Reads a machine-readable travel document over a smartcard service and reports what it finds. It
 * performs access control (PACE, BAC and a PACE fallback), reads EF.COM, EF.SOD and DG14, and can
 * run early chip authentication and terminal authentication. It then reads the permitted data
 * groups and finishes with Active Authentication, later chip authentication and the verifier.
 * Results reach the caller only through MRTDCallback events, each phase framed by a
 * ReaderStatusCollector pushed on a stack that the APDU listener fills. All methods share the
 * mutable readerStatus field, which cancel() may change and which read() requires to be INIT.
 */
package nl.galtatia.mrtd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.ResponseAPDU;
import net.sf.scuba.util.Hex;

import nl.galtatia.euedl.service.BAPKeySpec;
import nl.galtatia.mrtd.model.AAConfig;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.ActiveAuthenticationResult;
import nl.galtatia.mrtd.model.CAResult;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKeySpec;
import org.jmrtd.CardServiceProtocolException;
import org.jmrtd.PACEKeySpec;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.lds.CVCAFile;
import org.jmrtd.lds.CardAccessFile;
import org.jmrtd.lds.CardSecurityFile;
import org.jmrtd.lds.ChipAuthenticationInfo;
import org.jmrtd.lds.ChipAuthenticationPublicKeyInfo;
import org.jmrtd.lds.PACEInfo;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACCAAPDUSender;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACECAMResult;
import org.jmrtd.protocol.PACEResult;

/**
 * Reads an MRTD. The behavior of the reader can be configured with
 * the {@link ReaderConfig} and {@link VerifierConfig} classes. Implement the
 * {@link MRTDCallback} interface to get updated about events and access the
 * data.
 */
public class MRTDReader {

    /**
     * Logger for logging messages.
     */
    private static final Logger LOGGER = Logger.getLogger("nl.galtatia");

    /**
     * Callback object for sending events to the reader implementation.
     */
    private MRTDCallback callback;

    /**
     * Card to interface to.
     */
    private AbstractMRTDCardService cardService;

    /**
     * Listener for sent/received APDUs, forwarding them to the frames on
     * {@link #readingFrames}.
     * <p>
     * Filled by {@link #createApduListener()}.
     * 
     * @see #createApduListener()
     */
    private APDUListener apduListener;

    /**
     * Current status of the reader.
     */
    private ReaderStatus readerStatus = ReaderStatus.INIT
            .withReason(ReaderStatus.ReasonCode.FINE);

    /**
     * Exception handler.
     */
    private ExceptionLogger exceptionLogger;

    /**
     * Keystores to handle EAC-TA.
     */
    private List<KeyStore> keyStores;

    /**
     * Random source for generating challenges.
     */
    private Random random;

    /**
     * Verifier used to verify the read document.
     */
    private MRTDVerifier verifier;

    /**
     * Detects the features supported by the document.
     */
    private FeatureDetector featureDetector;

    /**
     * {@link ReaderStatusCollector reader status collectors} (frames), pushed
     * when reader starts a new reading phase and popped when the phase has
     * finished. The APDU listener records exchanged APDUs in every frame on
     * this stack.
     * 
     * @see #createApduListener()
     */
    private Stack<ReaderStatusCollector> readingFrames;

    /**
     * Creates the MRTD reader with the specified {@link MRTDVerifier} and
     * logger.
     * <p>
     * By not constructing the reader with keystores, the ability of the reader
     * to perform Terminal Authentication is lost. Furthermore, a
     * {@link java.security.SecureRandom} source of randomness is used, see
     * {@link #MRTDReader(MRTDVerifier, Collection, Random, ExceptionLogger)}.
     * 
     * @param verifier
     *            the verifier/verification step to use, see {@link VerifierFactory#getVerifier}.
     * @param exceptionLogger
     *            the miniature log device
     */
    public MRTDReader(MRTDVerifier verifier, ExceptionLogger exceptionLogger) {
        // Passes null for both key stores and randomness. The four-argument constructor then keeps
        // keyStores null, which makes read() skip Terminal Authentication, and creates a new
        // SecureRandom for Active Authentication challenges.
        this(verifier, null, null, exceptionLogger);
    }

    /**
     * Creates the MRTD reader with the specified {@link MRTDVerifier} and
     * logger.
     * 
     * @param verifier
     *            the verifier/verification step to use, see {@link VerifierFactory#getVerifier}.
     * @param keyStores
     *            if not <b>null</b> is all key stores that can be used to
     *            perform Terminal Authentication
     * @param random
     *            the source of randomness for generating the challenges sent
     *            during Active Authentication. A <b>null</b> value results in
     *            the use of the {@link java.security.SecureRandom} source of
     *            randomness.
     * @param exceptionLogger
     *            the miniature log device
     */
    public MRTDReader(MRTDVerifier verifier, Collection<KeyStore> keyStores,
            Random random, ExceptionLogger exceptionLogger) {
        // A null logger is replaced here, so every later exceptionLogger.log call in this class
        // can run without a null check.
        this.exceptionLogger = 
            exceptionLogger != null ? exceptionLogger
                : new ExceptionLoggerAdapter();
        // The key stores are copied into a new list. A null collection stays null, and read()
        // tests for null before attempting Terminal Authentication.
        this.keyStores =
            keyStores != null ? new ArrayList<KeyStore>(keyStores) : null;
        this.random = random != null ? random : new SecureRandom();
        // The given verifier is resolved through VerifierFactory. The resolved object is the one
        // whose verify and verifyPACECAM methods run later in the read.
        this.verifier = VerifierFactory.getVerifier(verifier);
        featureDetector = new FeatureDetector();
        // The stack starts empty for each instance. read() pushes the document-level frame first
        // and pops a frame in its outer finally block, and each phase in between pushes and pops
        // its own frame.
        readingFrames = new Stack<ReaderStatusCollector>();
    }

    /**
     * Reads the document with the specified card service and keys without
     * EAC-CA callbacks.
     * 
     * @param service
     *            {@link CardService} implementation to use.
     * @param keySpec
     *            access control keys.
     * @param readerConfig
     *            reader configuration.
     * @param verifierConfig
     *            verifier configuration.
     * @param cardCallback
     *            a low-level {@link APDUListener}, added to the card service
     * @param callback
     *            callback.
     */
    public void read(CardService service, AccessKeySpec keySpec,
            ReaderConfig readerConfig, VerifierConfig verifierConfig,
            APDUListener cardCallback, MRTDCallback callback) {
        // With no EAC-CA callbacks, DG14 bytes are not handed out. Non-early chip authentication
        // then generates its own parameters from the security infos instead of asking a callback.
        read(service, keySpec, readerConfig, verifierConfig, cardCallback,
                callback, null);
    }

    /**
     * Reads the document with the specified card service and keys.
     * 
     * @param service
     *            {@link CardService} implementation to use
     * @param keySpec
     *            access control keys
     * @param readerConfig
     *            reader configuration
     * @param verifierConfig
     *            verifier configuration
     * @param cardCallback
     *            a low-level {@link APDUListener}, added to the card service
     * @param callback
     *            MRTD callback
     * @param eaccaCallbacks
     *            extended EAC-CA callback
     */
    public void read(CardService service, AccessKeySpec keySpec,
            ReaderConfig readerConfig, VerifierConfig verifierConfig,
            APDUListener cardCallback, MRTDCallback callback,
            EACCACallbacks eaccaCallbacks) {
        // A read can start only while the status is INIT. The status leaves INIT just below and is
        // set back to INIT in the outer finally block, so a second read on this instance is
        // possible only after the first has returned.
        if (readerStatus != ReaderStatus.INIT) {
            throw new IllegalStateException(
                    "Cannot start a new read while state is " + readerStatus);
        }
        // Both configurations are needed before anything is sent to the card. The reader config
        // supplies the document type, protocol switches and buffer sizes, and the verifier config
        // is passed to the verifier at the end.
        if (readerConfig == null || verifierConfig == null) {
            throw new IllegalArgumentException(
                    "Cannot read when config not set");
        }
        // The callback is stored in a field below and used by every helper, so a null value would
        // fail deep inside a phase instead of at this point.
        if (callback == null) {
            throw new IllegalArgumentException(
                    "Cannot read when callback not set");
        }

        // Allow BouncyCastle to parse malformed ASN.1 integers.
        System.setProperty("org.bouncycastle.asn1.allow_unsafe_integer",
                "true");

        // READING is set before any card traffic, so the shouldStopReading checks made by the
        // helpers, and a cancel() from another thread, apply from here on.
        readerStatus = ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
        // Stored in a field because readStreamBytes, readDataGroup and the access-control helpers
        // all report through it without receiving it as a parameter.
        this.callback = callback;

        // Create the card service.
        cardService =
            CardServiceUtil.getService(service, readerConfig);
        // The caller's low-level listener is registered before the internal one, so the caller and
        // the frame stack both see every APDU exchanged from this point.
        cardService.addAPDUListener(cardCallback);
        // createApduListener hands back the listener it created on an earlier read, so repeated
        // reads on one instance reuse a single listener object.
        apduListener = createApduListener();
        cardService.addAPDUListener(apduListener);

        // Builders for the overall results, passed to the callbacks once
        // reading is finished or aborted.
        AccessControlStatusBuilder accessControlStatusBuilder =
                new AccessControlStatusBuilder().withAccessKey(keySpec);
        // This builder is replaced after verification by one seeded from the verifier's result, so
        // the status built in the final block comes from the verifier whenever verification
        // completes.
        VerificationStatusBuilder verificationStatusBuilder =
                new VerificationStatusBuilder();

        // Data groups that were not read are not present in this map.
        Map<Integer, InterpretedBytes<Object>> dataGroupFiles =
                new TreeMap<Integer, InterpretedBytes<Object>>();

        // The document type read from the config selects file identifiers, data group
        // interpretation and which checks apply throughout the rest of the read.
        DocumentType documentType =
            readerConfig.getDocumentType();

        // Every exception is caught by this outer try. Its finally block runs even after the early
        // returns below, so onDocumentFinished is reported once for each read that passes the
        // argument checks.
        try {
            // Frame for the whole document.
            readingFrames.push(new ReaderStatusCollector());

            // Callback to say we're reading.
            callback.onDocumentStart(documentType);

            // Establish access to the document.
            performAccessControl(cardService, keySpec, readerConfig,
                    accessControlStatusBuilder, verificationStatusBuilder);

            // On abort, perform no checks and no further reads.
            if (readerStatus.shouldStopReading()) {
                // Returning here still runs the outer finally, which pops the document frame and
                // reports onDocumentFinished with the access control results gathered so far.
                return;
            }

            // Attempt to read EF.COM and EF.SOD.
            InterpretedBytes<Object> comFile = null;
            // A failure on EF.COM is not fatal. comFile keeps whatever object was returned even
            // when interpretation failed, so its raw bytes can still reach onLDSStart later.
            try {
                comFile = CardServiceUtil.getCOMFile(documentType,
                    cardService);
                // A null interpreted object is turned into an exception, so an unparseable EF.COM
                // goes through the same status handling and logging as a failed read.
                if (comFile.getInterpretedObject() == null) {
                    throw new NullPointerException(
                            "Interpreted object was null");
                }
            } catch (Exception e) {
                // With checkForFatalStatus false, only a lost connection turns this failure into
                // FAILED_FATAL; any other failure leaves the status recoverable and reading
                // continues.
                this.handleReadException(e, false);
                LOGGER.log(Level.WARNING, "Unexpected exception reading"
                        + " EF.COM", e);
                exceptionLogger.log(Level.WARNING, e);
            }
            InterpretedBytes<SODFile> sodFile = null;
            try {
                sodFile = CardServiceUtil.getSODFile(documentType,
                        cardService);
                // A present but uninterpretable EF.SOD is also turned into an exception, so the
                // fatal handling in the catch block applies to it as well.
                if (sodFile.getInterpretedObject() == null) {
                    throw new NullPointerException(
                            "Interpreted security object was null");
                }
            } catch (Exception e) {
                this.handleReadException(e, false);
                // The reason COULD_NOT_READ_SOD is set only when handleReadException has not
                // already made the status fatal, so an earlier TAG_LOST reason is preserved.
                if (this.readerStatus != ReaderStatus.FAILED_FATAL) {
                    this.readerStatus = ReaderStatus.FAILED_FATAL
                            .withReason(ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
                    LOGGER.log(Level.WARNING, "Unexpected exception reading"
                            + " EF.SOd", e);
                    exceptionLogger.log(Level.WARNING, e);
                }
            }

            List<Integer> listFromSOD = new ArrayList<Integer>();
            // The data group list from EF.SOD drives everything that follows. Without it the hash,
            // signer and certificate checks are all recorded as failed and the read is marked
            // fatal.
            if (sodFile != null && sodFile.getInterpretedObject() != null) {
                listFromSOD.addAll(CardServiceUtil.getDGList(sodFile.getInterpretedObject()));
            } else {
                LOGGER.warning("Could not interpret EF.SOd");
                verificationStatusBuilder
                        .withHT(VerificationStatus.Verdict.PRESENT_FAILED,
                                VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE,
                                null)
                        .withDS(VerificationStatus.Verdict.PRESENT_FAILED,
                                VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE)
                        .withCS(VerificationStatus.Verdict.PRESENT_FAILED,
                                VerificationStatus.ReasonCode.READ_ERROR_CONFIGURATION_FAILURE,
                                null);
                this.readerStatus = ReaderStatus.FAILED_FATAL.withReason(
                        ReaderStatus.ReasonCode.COULD_NOT_READ_SOD);
            }

            // On abort, perform no checks and no further reads.
            if (this.readerStatus.shouldStopReading()) {
                // Reached with a fatal status when EF.SOD failed or the tag was lost, or after a
                // cancel; the outer finally still reports the document end.
                return;
            }

            // Sanity check that the list of DGs recorded in EF.COM agrees
            // with the DGs recorded in EF.SOD
            List<Integer> dgListDocumentIndex =
                    new ArrayList<Integer>(16);
            // If EF.COM could not be interpreted the index list stays empty, so the comparison
            // below warns for any non-empty list taken from EF.SOD.
            if (comFile != null && comFile.getInterpretedObject() != null) {
                dgListDocumentIndex.addAll(CardServiceUtil.getDGList(
                        documentType,
                        comFile.getInterpretedObject()));
            } else {
                LOGGER.info("Could not interpret EF.COM");
            }
            // List equality is order-sensitive. For example, EF.SOD listing [1, 2, 14] against
            // EF.COM listing [1, 2] only logs a warning, and the EF.SOD list alone decides what is
            // read.
            if (!listFromSOD.equals(dgListDocumentIndex)) {
                LOGGER.warning("Datagroup list reported in document index"
                        + " is different from datagroup list reported in"
                        + " security object,"
                        + " document index is reporting " + dgListDocumentIndex
                        + ", security object is reporting " + listFromSOD);
            }

            // Determine the DGs to read for the document, applying the
            // configured filter.
            List<Integer> allowedlistFromDocument =
                CardServiceUtil.getOnlyAllowedDGs(documentType,
                    listFromSOD, readerConfig.getAllowedFileList());
            // Data groups are split by access level. The protected ones are read only if Terminal
            // Authentication succeeds further down, which adds them to this list.
            List<Integer> unprotectedDGs =
                    CardServiceUtil.getUnprotectedDataGroupNumbers(
                            documentType, allowedlistFromDocument);
            List<Integer> protectedDGs =
                    CardServiceUtil.getProtectedDataGroupNumbers(
                            documentType, allowedlistFromDocument);

            // DG14 holds the security infos needed to determine which
            // security protocols to run.
            List<SecurityInfo> securityInfos = new ArrayList<SecurityInfo>();
            // DG14 is read before the other data groups because its security infos feed feature
            // detection, early chip authentication and Terminal Authentication. It is read only
            // when it is both allowed and listed as unprotected.
            if (unprotectedDGs.contains(14)) {
                final CardFileInputStream dg14In =
                    CardServiceUtil.getInputStream(cardService,
                            CardServiceUtil.lookupFIDByDataGroupNumber(
                                    documentType,
                                    14),
                            PassportService.DEFAULT_MAX_BLOCKSIZE,
                            readerStatus);
                final int dg14ChunkSize = dg14In.getLength();
                final int dg14Length = dg14In.getLength();
                final int dg14TotalLength = dg14In.getLength();
                final int dg14Tag = 14;
                // Progress is not reported for DG14, so the sizes only
                // matter for the buffer.
                final byte[] dg14Bytes =
                    this.readStreamBytes(dg14Tag, dg14In,
                            false,
                            dg14ChunkSize,
                            dg14Length,
                            0,
                            dg14TotalLength);
                // The raw DG14 bytes are stored before parsing, so they survive a parse failure.
                // Because the entry now exists, readDataGroup later returns it instead of reading
                // DG14 a second time.
                dataGroupFiles.put(dg14Tag,
                        new InterpretedBytes<Object>(dg14Bytes, null));
                if (dg14Bytes != null) {
                    if (eaccaCallbacks != null) {
                        try {
                            // Any Throwable from the caller-supplied callback is caught and logged
                            // only, so a failing callback neither aborts the read nor changes the
                            // reader status.
                            eaccaCallbacks.handleDG14(dg14Bytes);
                        } catch (Throwable t) {
                            LOGGER.log(Level.WARNING,
                                    "Unexpected exception in EAC-CA"
                                    + " callback",
                                    t);
                            exceptionLogger.log(Level.WARNING, t);
                        }
                    }
                    try {
                        // A successful parse replaces the raw-only entry with one carrying the
                        // parsed object, and supplies the security infos used by the rest of the
                        // read.
                        DG14File dg14 = new DG14File(
                                new ByteArrayInputStream(dg14Bytes));
                        dataGroupFiles.put(dg14Tag,
                                new InterpretedBytes<Object>(dg14Bytes, dg14));
                        securityInfos.addAll(dg14.getSecurityInfos());
                    } catch (Exception e) {
                        // A DG14 parse failure is recoverable. Feature detection and chip
                        // authentication then work with an empty list of security infos.
                        this.handleReadException(e, false);
                        LOGGER.log(Level.WARNING, "Unexpected exception reading"
                                + " EF.DG14", e);
                        exceptionLogger.log(Level.WARNING, e);
                    }
                }
            }

            // On abort, perform no checks and no further reads.
            if (this.readerStatus.shouldStopReading()) {
                return;
            }

            // Detect the presence of the access control protocols.
            this.featureDetector.detectAccessControlFeatures(
                    documentType,
                    listFromSOD,
                    securityInfos,
                    accessControlStatusBuilder);

            // Stays null unless early EAC-CA runs and succeeds. Terminal Authentication receives
            // this value, so with non-early chip authentication it is passed null.
            EACCAResult eaccaResult = null;

            // Early EAC-CA is performed before reading the rest of the LDS.
            if (readerConfig.isEACCAEnabled()
                    && readerConfig.doEarlyEACCA()) {
                // A null result covers every case in which chip authentication was skipped or
                // failed. It is recorded as UNEXPECTED_EXCEPTION_FAILURE, overwriting any more
                // specific verdict that performChipAuthentication set.
                eaccaResult = performChipAuthentication(cardService,
                        readerConfig,
                        securityInfos,
                        verificationStatusBuilder);
                if (eaccaResult == null) {
                    verificationStatusBuilder
                            .withEACCA(VerificationStatus.Verdict.PRESENT_FAILED,
                                    VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                                    null);
                } else {
                    // A result is stored as PRESENT_NOT_CHECKED because judging the chip's
                    // response is left to the verifier step at the end of the read.
                    verificationStatusBuilder
                            .withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                                    VerificationStatus.ReasonCode.UNKNOWN,
                                    new CAResult(eaccaResult, null, null));
                }
            }

            // Terminal Authentication is tried only for ICAO documents, and only when it was
            // detected, at least one key store is present and the config enables it.
            if (DocumentType.ICAO_MRTD.equals(documentType)) {
                if (accessControlStatusBuilder.isEACTAPresent() &&
                        keyStores != null && !keyStores.isEmpty() &&
                        readerConfig.isEACTAEnabled()
                ) {
                    this.performTerminalAuthentication(keySpec, eaccaResult,
                            securityInfos, accessControlStatusBuilder);
                    // Only a recorded success widens the set of data groups. A failed Terminal
                    // Authentication leaves the protected data groups unread without changing the
                    // reader status.
                    if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED.equals(
                            accessControlStatusBuilder.getEACTA())) {
                        // After successful EAC-TA the protected data groups
                        // can be read as well.
                        unprotectedDGs.addAll(protectedDGs);
                    }
                }
            }

            // This frame covers opening the data group streams and detecting verification
            // features. It is popped right after detection to form the status passed to
            // onLDSStart.
            this.readingFrames.push(new ReaderStatusCollector());
            // Only data groups whose stream could be opened appear in this map. A data group
            // without a stream still reaches readDataGroup, which then fails for it.
            Map<Integer, CardFileInputStream> streams = readDataGroupStreams(documentType,
                    cardService,
                    readerConfig.getMaxBufferBlockSize(),
                    unprotectedDGs);
            // The per-group lengths and their sum are reported to onLDSStart, and the sum is also
            // used as the denominator for overall progress while data groups are read.
            Map<Integer, Integer> lengths = CardServiceUtil.getDataGroupLengths(streams);
            int ldsLength = CardServiceUtil.getLDSLength(lengths);

            // Both the raw and the parsed forms of EF.COM and EF.SOD are passed on, and each may
            // be null when its read or parse failed earlier.
            byte[] comFileBytes = comFile == null
                    ? null : comFile.getRawBytes();
            Object parsedComFile = 
                comFile == null
                    ? null : comFile.getInterpretedObject();

            byte[] sodFileBytes = sodFile == null
                    ? null : sodFile.getRawBytes();
            SODFile parsedSodFile =  
                sodFile == null
                    ? null : sodFile.getInterpretedObject();

            // Detection receives the data groups whose streams actually opened as well as the list
            // from EF.SOD, so verification features can depend on what is really readable.
            this.featureDetector.detectVerificationFeatures(
                    documentType,
                    listFromSOD, streams.keySet(), securityInfos,
                    verificationStatusBuilder);

            ExtendedReaderStatus afterDetectFeatures =
                this.readingFrames.pop().withReaderStatus(this.readerStatus).build();
            // A fresh frame collects the APDUs of all data group reads. It is popped in the
            // finally block below to produce the status for onLDSFinished.
            this.readingFrames.push(new ReaderStatusCollector());
            AccessControlStatus accessControlStatus =
                    accessControlStatusBuilder.build();
            VerificationStatus verificationStatusBuilt =
                    verificationStatusBuilder.build();
            this.callback.onLDSStart(listFromSOD, lengths, ldsLength,
                    comFileBytes, parsedComFile,
                    sodFileBytes, parsedSodFile,
                    accessControlStatus, verificationStatusBuilt,
                    afterDetectFeatures);

            // Results arrive through the shared dataGroupFiles map, which onLDSFinished,
            // verification and onDocumentFinished all receive.
            try {
                readAllDataGroups(readerConfig, unprotectedDGs,
                        ldsLength,
                        streams, dataGroupFiles);
            } catch (Exception e) {
                // checkForFatalStatus is true during data group reading, so a fatal status word
                // anywhere in the exception's cause chain also marks the tag as lost.
                this.handleReadException(e, true);
                if (this.readerStatus != ReaderStatus.FAILED_FATAL) {
                    this.readerStatus = ReaderStatus.FAILED_FATAL
                            .withReason(ReaderStatus.ReasonCode.UNKNOWN);
                    LOGGER.log(Level.WARNING, "Unexpected exception during buffering", e);
                    exceptionLogger.log(Level.WARNING, e);
                }
            } finally {
                // A recoverable failure is reset to READING so that Active Authentication and
                // verification still run. A FAILED_FATAL status stays, and the later steps stop at
                // their shouldStopReading checks.
                switch (this.readerStatus) {
                case FAILED_CAN_CONTINUE:
                    this.readerStatus =
                        ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                    break;
                }
                ExtendedReaderStatus afterReadAllDataGroups =
                        this.readingFrames.pop().withReaderStatus(
                                this.readerStatus).build();
                this.callback.onLDSFinished(dataGroupFiles,
                        afterReadAllDataGroups);
            }

            // Verification continues on success and also on failure.
            this.readingFrames.push(new ReaderStatusCollector());
            // Verification starts whether data group reading succeeded or failed, as long as no
            // exception escaped the block above.
            this.callback.onVerificationStart();

            try {
                // Active Authentication and non-early chip authentication record their results in
                // the builder. Those results are read back from it just below and passed to the
                // verifier.
                performAAAndChipAuthentication(readerConfig,
                        dataGroupFiles,
                        securityInfos, verificationStatusBuilder, eaccaCallbacks,
                        this.exceptionLogger);

                ActiveAuthenticationResult aaResult =
                        verificationStatusBuilder.getAAResult();
                CAResult eaccaSuccessOrFailure =
                        verificationStatusBuilder.getEACCAResult();
                // Perform the checks, starting from the verifier's status.
                verificationStatusBuilder = new VerificationStatusBuilder(
                        verifier.verify(documentType, verifierConfig,
                                comFile != null
                                    ? comFile.getInterpretedObject()
                                    : null,
                                        InterpreterUtil.toDataGroupBytes(dataGroupFiles),
                                        sodFile != null
                                            ? sodFile.getInterpretedObject()
                                            : null,
                                                aaResult,
                                                eaccaSuccessOrFailure));
            } catch (Exception e) {
                // A verification exception marks the read fatal. The builder keeps its
                // pre-verification contents, which are then reported in onVerificationFinished.
                this.handleReadException(e, false);
                if (this.readerStatus != ReaderStatus.FAILED_FATAL) {
                    this.readerStatus = ReaderStatus.FAILED_FATAL
                            .withReason(ReaderStatus.ReasonCode.UNKNOWN);
                    LOGGER.log(Level.WARNING,
                            "Unexpected exception during verification", e);
                    exceptionLogger.log(Level.WARNING, e);
                }
            } finally {
                // The same recoverable-status reset as after data group reading, so a recoverable
                // verification failure does not reach the final status as a failure.
                switch (this.readerStatus) {
                case FAILED_CAN_CONTINUE:
                    this.readerStatus =
                        ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                    break;
                }
                ExtendedReaderStatus afterVerification =
                        this.readingFrames.pop().withReaderStatus(
                                this.readerStatus).build();
                // The reported builder comes from the verifier when verify returned normally, or
                // is the earlier builder with the AA and CA verdicts when verification threw.
                this.callback.onVerificationFinished(
                        verificationStatusBuilder.build(),
                        afterVerification);
            }
        } catch (Exception e) {
            // Any exception escaping the phases above ends the read as FAILED_FATAL with reason
            // UNKNOWN, unless a more specific fatal reason was already set.
            this.handleReadException(e, false);
            if (this.readerStatus != ReaderStatus.FAILED_FATAL) {
                this.readerStatus = ReaderStatus.FAILED_FATAL
                        .withReason(ReaderStatus.ReasonCode.UNKNOWN);
                LOGGER.log(Level.WARNING, "Unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        } finally {
            // Both builders are built again here so the final report reflects every update,
            // including those made by the last phase before an early return or an exception.
            AccessControlStatus accessControlStatusBuilt =
                    accessControlStatusBuilder.build();
            VerificationStatus verificationStatusBuilt =
                    verificationStatusBuilder.build();
            // This pops the top frame. It is the document-level frame when every phase frame
            // pushed above has already been popped.
            ExtendedReaderStatus overallStatusBuilt =
                    this.readingFrames.pop().withReaderStatus(
                            this.readerStatus).build();
            // Always report the end of the document.
            callback.onDocumentFinished(
                    documentType,
                    dataGroupFiles,
                    accessControlStatusBuilt,
                    verificationStatusBuilt,
                    overallStatusBuilt);
            // Resetting to INIT is what allows the next call to read() on this instance to pass
            // the state check at the start.
            this.readerStatus = ReaderStatus.INIT;
        }
    }

    /**
     * Cancels read in progress, if any.
     */
    public synchronized void cancel() {
        // Only the shared status is replaced, through ReaderStatus.nextStateAfterCancel. The read
        // stops wherever it next consults shouldStopReading.
        this.readerStatus =
            ReaderStatus.nextStateAfterCancel(this.readerStatus);
    }

    /**
     * Performs EAC-CA using the preferred chip authentication info found in
     * the security infos.
     *
     * @param service the card service
     * @param readerConfig the reader configuration
     * @param securityInfos the found {@link SecurityInfo} items
     * @param accessControlResultBuilder the verification status builder
     * @return the result, or {@code null} when EAC-CA was not performed or
     *         failed
     */
    private EACCAResult performChipAuthentication(AbstractMRTDCardService service,
            ReaderConfig readerConfig,
            Collection<SecurityInfo> securityInfos,
            VerificationStatusBuilder accessControlResultBuilder) {
        // null is returned in every case where chip authentication did not produce a result. Only
        // a missing public key info or an exception records a verdict here; the caller records the
        // remaining null cases.
        EACCAResult eaccaResult = null;
        if (this.readerStatus.shouldStopReading()) {
            LOGGER.info("Not trying Chip Authentication, interrupted");
            return eaccaResult;
        }
        if (securityInfos == null) {
            LOGGER.warning("Not executing Chip Authentication, unable to get"
                    + " security infos");
            return eaccaResult;
        }
       // The chip authentication info is chosen among the security infos using the configured
       // cipher and key agreement preference orders.
       ChipAuthenticationInfo chipAuthenticationInfo =
           SecurityInfoUtil.
               getPreferredChipAuthenticationInfo(securityInfos,
                       readerConfig.getEACCASymmetricCipherPreferredOrderOrder(),
                       readerConfig.getEACCAAgreementTypePreferredOrder());
        if (chipAuthenticationInfo == null) {
            LOGGER.warning("Not executing Chip Authentication, no chip"
                    + " authentication info found");
            return eaccaResult;
        }
        // A preferred ChipAuthenticationInfo was found among the security infos.
        BigInteger keyId = chipAuthenticationInfo.getKeyId();
        // The public key info that matches the chosen info's key identifier is looked up. Without
        // it there is no chip key to run the protocol against.
        ChipAuthenticationPublicKeyInfo chipAuthenticationPublicKeyInfo =
                SecurityInfoUtil.getChipAuthenticationPublicKeyInfo(keyId,
                        securityInfos);
        if (chipAuthenticationPublicKeyInfo == null) {
            LOGGER.warning("Could not get chip authentication public key"
                    + " info corresponding to keyId " + keyId);
            accessControlResultBuilder
                    .withEACCA(VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                            null);
            return eaccaResult;
        }
        // The chosen info's object identifier selects the protocol variant, while the public key
        // info's identifier is passed to doEACCA as the agreement algorithm.
        String oid = chipAuthenticationInfo.getObjectIdentifier();
        String agreementAlg = chipAuthenticationPublicKeyInfo.getObjectIdentifier();
        PublicKey publicKey = chipAuthenticationPublicKeyInfo.getSubjectPublicKey();
        try {
            eaccaResult = service.doEACCA(keyId,
                    oid, agreementAlg, publicKey);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception during chip authentication,"
                    + " continuing", e);
            // handleReadException runs before the verdict is recorded. A lost connection therefore
            // turns the whole read fatal even though chip authentication itself is only recorded
            // as failed.
            handleReadException(e, false);
            exceptionLogger.log(Level.WARNING, e);
            accessControlResultBuilder
                    .withEACCA(VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNKNOWN, null);
        }
        return eaccaResult;
    }
    
    /**
     * Opens input streams for the specified data groups.
     * 
     * @param documentType        the document type.
     * @param service             the service to read data groups from.
     * @param maxBufferBlockSize  the maximum size of the buffer.
     * @param toReadDataGroups    the list of datagroup numbers to read.
     * 
     * @return the data group streams.
     */
    private Map<Integer, CardFileInputStream>
    readDataGroupStreams(DocumentType documentType,
            AbstractMRTDCardService service,
            int maxBufferBlockSize,
            List<Integer> toReadDataGroups) {
        // A TreeMap keeps the streams ordered by data group number.
        final Map<Integer, CardFileInputStream> streams =
            new TreeMap<Integer, CardFileInputStream>();
        // Each data group is opened on its own. A failure is logged and the group is left out of
        // the map, so one bad data group does not stop the others from opening.
        for (final Integer dataGroup : toReadDataGroups) {
            try {
                final CardFileInputStream cardFileInputStream = 
                    CardServiceUtil.getInputStream(service,
                        CardServiceUtil.lookupFIDByDataGroupNumber(
                                documentType, dataGroup),
                        maxBufferBlockSize, this.readerStatus);
                if (cardFileInputStream != null) {
                    streams.put(dataGroup, cardFileInputStream);
                }
            } catch (final Exception e) {
                this.handleReadException(e, false);
                LOGGER.log(Level.WARNING,
                        "Exception while inspecting EF.DG" + dataGroup,
                        e);
                exceptionLogger.log(Level.WARNING, e);
            }
        }
        return streams;
    }

    /**
     * Reads all data groups, storing results in the output map.
     * 
     * @param config
     *            the reader configuration
     * @param toReadDataGroups
     *            data groups to read
     * @param ldsLength
     *            the total length of all data groups together
     * @param streams
     *            the streams to read from
     * @param output
     *            output map
     */
    private void readAllDataGroups(final ReaderConfig config,
            List<Integer> toReadDataGroups,
            int ldsLength,
            Map<Integer, CardFileInputStream> streams,
            final Map<Integer, InterpretedBytes<Object>> output) {
        // A recoverable failure left by an earlier phase is cleared, so it is not reported as part
        // of reading the first data group.
        switch (this.readerStatus) {
        case FAILED_CAN_CONTINUE:
            this.readerStatus =
                ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
            break;
        }
        // The loop walks the requested list rather than the stream map, so a data group whose
        // stream failed to open still gets onDGStart and onDGFinished events, the finish carrying
        // a failure status.
        for (final int dataGroup : toReadDataGroups) {
            readDataGroup(config.getDocumentType(), dataGroup,
                    ldsLength,
                    config.getProgressReportingChunkSize(),
                    streams.get(dataGroup),
                    output);
        }
    }

    /**
     * Reads a single data group, storing the result in the output map. A data
     * group that is already in the output map is not read again.
     * 
     * @param documentType
     *            the document type
     * @param dataGroup
     *            data group number
     * @param totalLength
     *            the total length of all data groups together
     * @param progressReportingChunkSize
     *            how often to report progress in bytes
     * @param inputStream
     *            the stream to read from
     * @param output
     *            output map
     * 
     * @return the bytes and parsed object, which is {@code null} when parsing
     * failed
     */
    private InterpretedBytes<Object> readDataGroup(DocumentType documentType,
            int dataGroup, int totalLength,
            int progressReportingChunkSize,
            CardFileInputStream inputStream,
            final Map<Integer, InterpretedBytes<Object>> output) {
        // These locals sit outside the try so the catch and finally blocks can report whatever was
        // read before a failure.
        InterpretedBytes<Object> interpretedBytes = null;
        byte[] rawBytes = null;
        Object result = null;
        try {
            // Each data group gets its own frame inside the try, and the finally pops it, so every
            // onDGStart is paired with an onDGFinished carrying that frame's status.
            readingFrames.push(new ReaderStatusCollector());

            callback.onDGStart(dataGroup);

            // A data group already in the map, such as DG14 read during setup, is returned from
            // the cache. Its start and finish events are still sent, and the finally block closes
            // the stream that was opened for it.
            if (output.containsKey(dataGroup)) {
                interpretedBytes = output.get(dataGroup);
                rawBytes = interpretedBytes.getRawBytes();
                result = interpretedBytes.getInterpretedObject();
                return interpretedBytes;
            }

            if (inputStream == null) {
                throw new IllegalArgumentException(
                        "Inputstream was null, datagroup " + dataGroup
                                + " could not be read");
            }

            int inputStreamLength = inputStream.getLength();
            // The overall progress figure restarts at zero for each data group while its
            // denominator stays the whole LDS length. Whether progress is reported at all depends
            // on the document type and data group.
            rawBytes = readStreamBytes(dataGroup,
                            inputStream,
                            CardServiceUtil.shouldReportProgress(documentType,
                                    dataGroup),
                            progressReportingChunkSize,
                            inputStreamLength,
                            0,
                            totalLength);

            // Interpretation may give a null object; the raw bytes are still stored in the map
            // together with that null.
            result = CardServiceUtil.interpretDataGroup(documentType,
                    dataGroup, rawBytes);
            interpretedBytes =
                    new InterpretedBytes<Object>(rawBytes, result);
            // Only a completed read is stored. Bytes read before a failure are returned and
            // reported, but never placed in the map.
            output.put(dataGroup, interpretedBytes);
        } catch (final Exception e) {
            // A fatal status word found in the exception's cause chain marks the tag as lost, so
            // the remaining data groups stop at their shouldStopReading checks.
            this.handleReadException(e, true);
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            exceptionLogger.log(Level.WARNING, e);
            interpretedBytes =
                    new InterpretedBytes<Object>(rawBytes, result);
        } finally {
            ExtendedReaderStatus afterReadDataGroup =
                    this.readingFrames.pop().withReaderStatus(
                              this.readerStatus).build();
            callback.onDGFinished(dataGroup, result,
                    rawBytes, afterReadDataGroup);
            // The reset comes after onDGFinished, so the finished event still shows the failure
            // while the next data group starts from READING.
            switch (this.readerStatus) {
            case FAILED_CAN_CONTINUE:
                this.readerStatus =
                    ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                break;
            }
            // The stream is closed here for every data group, including cached ones and failed
            // ones. A failing close is logged only at FINEST.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException ioe) {
                    LOGGER.log(Level.FINEST, "Closing stream failed", ioe);
                }
            }
        }
        return interpretedBytes;
    }

    /**
     * Reads the bytes from the stream. Provides progress callback notifications
     * if {@code reportProgress} is set.
     * <p>
     * The total progress starts at {@code totalProgressBytesReadSoFar} and
     * runs up to {@code totalNumBytesToReadForProgress}, so that a caller
     * reading many streams consecutively can report continuous progress.
     * 
     * @param dataGroupNumber the data group number
     * @param stream the input stream
     * @param reportProgress whether progress should be reported
     * @param progressReportingChunkSize size of each chunk for progress
     *                reporting
     * @param currentEFLength the current EF length
     * @param totalProgressBytesReadSoFar the total bytes read so far
     * @param totalNumBytesToReadForProgress the total number of bytes to read
     * 
     * @return the bytes that were read
     * 
     * @throws IOException on transmission or i/o error
     */
    private byte[] readStreamBytes(int dataGroupNumber, InputStream stream,
            boolean reportProgress, int progressReportingChunkSize,
            int currentEFLength, int totalProgressBytesReadSoFar,
            int totalNumBytesToReadForProgress) throws IOException {
        // Without progress the whole read is delegated to CardServiceUtil.readBytes, and the size
        // arguments are not used.
        if (!reportProgress) {
            return CardServiceUtil.readBytes(stream, this.readerStatus);
        }

        // The chunk size sets how many bytes each read asks for and so how often progress is
        // reported. It must be positive, since a zero-length buffer makes read return 0 and the
        // loop never sees -1.
        final byte[] tmp = new byte[progressReportingChunkSize];
        // The EF length is only the initial capacity; the buffer grows if the stream delivers more
        // bytes.
        final ByteArrayOutputStream buffer =
                new ByteArrayOutputStream(currentEFLength);
        try {
            // Cancellation is checked once before the loop. After that the stream is read to its
            // end.
            if (this.readerStatus.shouldStopReading()) {
                return buffer.toByteArray();
            }
            int efBytesReadSoFar = 0;
            while (true) {
                final int len = stream.read(tmp);
                if (len == -1) {
                    // No more data left to read
                    break;
                } else {
                    // Consume received data
                    buffer.write(tmp, 0, len);
                    // Progress details
                    totalProgressBytesReadSoFar += len;
                    // For example, a 300-byte EF read in 128-byte chunks reports 128, 256 and 300
                    // of 300. The total figure grows by the same steps from its starting value.
                    efBytesReadSoFar += len;
                    // Perform the actual callback
                    callback.onDGProgress(dataGroupNumber, efBytesReadSoFar,
                            currentEFLength, totalProgressBytesReadSoFar,
                            totalNumBytesToReadForProgress);
                }
            }
            return buffer.toByteArray();
        } finally {
            // Closing a ByteArrayOutputStream releases nothing; the card stream is left to the
            // caller, which closes it.
            buffer.close();
        }
    }

    /**
     * Performs Active Authentication and/or (non-early) EAC-CA, as
     * configured and as detected on the document.
     * 
     * @param readerConfig the reader configuration
     * @param dataGroups data group files
     * @param securityInfos security informations
     * @param verificationStatusBuilder verification status builder
     * @param callbacks EAC-CA callbacks
     * @param logger exception logger
     */
    private void performAAAndChipAuthentication(final ReaderConfig readerConfig,
            Map<Integer, InterpretedBytes<Object>> dataGroups,
            Collection<SecurityInfo> securityInfos,
            VerificationStatusBuilder verificationStatusBuilder,
            EACCACallbacks callbacks,
            ExceptionLogger logger) {
        // After a cancel or a fatal failure, neither Active Authentication nor chip authentication
        // is attempted, and their verdicts keep the values set by feature detection.
        if (this.readerStatus.shouldStopReading()) {
            LOGGER.info("Not executing AA or EAC-CA, interrupted");
            return;
        }

        // Returns when Active Authentication is disabled and chip authentication is disabled or
        // was already run early. For example, AA off with early CA on returns here and leaves both
        // verdicts as they are.
        if (!readerConfig.isAAEnabled()
                && (!readerConfig.isEACCAEnabled()
                || (readerConfig.isEACCAEnabled()
                        && readerConfig.doEarlyEACCA()))) {
            return;
        }

        if (readerConfig.isAAEnabled()
                && verificationStatusBuilder.isAAPresent()) {
            DocumentType documentType = readerConfig.getDocumentType();
            // The Active Authentication configuration is derived from the read data group bytes
            // and the security infos. It is null when it cannot be determined, and that is
            // recorded as a failure.
            AAConfig aaConfig = this.featureDetector.determineAAConfig(
                    documentType,
                    InterpreterUtil.toDataGroupBytes(dataGroups),
                    securityInfos);
            if (aaConfig == null) {
                LOGGER.info("Not executing AA, could not determined"
                        + " AA configuration");
                verificationStatusBuilder
                        .withAA(VerificationStatus.Verdict.PRESENT_FAILED,
                                VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                                null);
            } else {
                // When Active Authentication would need extended-length APDUs and chip
                // authentication is enabled and present, AA is skipped with a presence-only
                // verdict so that chip authentication can run instead.
                if (readerConfig.shouldPreferEACCAOverAAIfAARequiresExtendedLength()
                        && readerConfig.isEACCAEnabled()
                        && verificationStatusBuilder.isEACCAPresent()
                        && this.featureDetector.aaRequiresExtendedLength(aaConfig)) {
                    LOGGER.info("Not executing AA, requires extended length");
                    verificationStatusBuilder
                            .withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                                    VerificationStatus.ReasonCode.PRESENCE_DETECTED,
                                    null);
                    // And continue to do Chip Authentication
                } else {
                    // A configured challenge is used as given. Otherwise eight bytes come from the
                    // instance's random source, which is a SecureRandom unless the constructor was
                    // given another one.
                    byte[] challenge = readerConfig.getAAChallenge();
                    if (challenge == null) {
                        challenge = new byte[8];
                        random.nextBytes(challenge);
                    }
                    performActiveAuthentication(documentType,
                            cardService,
                            aaConfig, challenge,
                            verificationStatusBuilder,
                            logger);
                }
            }
        } else {
            // This branch covers both AA disabled and AA not detected, and it records the same
            // presence-only verdict in both cases.
            LOGGER.info("Not executing AA, not requested");
            verificationStatusBuilder
                    .withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                            VerificationStatus.ReasonCode.PRESENCE_DETECTED,
                            null);
        }
        // Chip authentication runs at this point only when it is enabled and was not already
        // performed before reading the data groups.
        if (readerConfig.isEACCAEnabled()
                && (!readerConfig.isEACCAEnabled() || !readerConfig.doEarlyEACCA())) {
            if (!verificationStatusBuilder.isEACCAPresent()) {
                LOGGER.info("Not performing EAC-CA, not present");
                return;
            }
            // The protocol is bound to the card service, its APDU sender and the service's current
            // wrapper.
            BlindedCAProtocol protocol =
                new BlindedCAProtocol(cardService,
                        new EACCAAPDUSender(cardService),
                        cardService.getWrapper());
            BlindedCAParameters parameters;
            PrivateKey ephemeralPrivateKey;
            // With callbacks, the parameters come from the caller, who receives the raw DG14 bytes
            // or null if DG14 was not read. No ephemeral private key is known to the reader then,
            // so results carry null for it.
            if (callbacks != null) {
                try {
                    InterpretedBytes<Object> dg14 =
                            dataGroups.get(14);
                    byte[] rawDG14 = 
                            dg14 == null ? null : dg14.getRawBytes();
                    parameters = callbacks.getCAChallenge(rawDG14);
                    ephemeralPrivateKey = null;
                } catch (Throwable t) {
                    // The Throwable is wrapped because handleReadException accepts only an
                    // Exception, so callback errors still update the reader status.
                    handleReadException(new Exception(t), false);
                    LOGGER.log(Level.INFO, "EAC-CA has failed, exception in"
                            + " callback.", t);
                    logger.log(Level.WARNING, t);
                    verificationStatusBuilder
                            .withEACCA(VerificationStatus.Verdict.PRESENT_FAILED,
                                       VerificationStatus.ReasonCode.UNKNOWN,
                                       null);
                    return;
                }
            } else {
                // Without callbacks, the parameters are generated from the security infos using
                // the configured preference orders, and the ephemeral private key is kept for the
                // result.
                try {
                    BlindedCAProtocol.CAParameters caParameters =
                            BlindedCAProtocol.generateParameters(securityInfos,
                            readerConfig.getEACCASymmetricCipherPreferredOrderOrder(),
                            readerConfig.getEACCAAgreementTypePreferredOrder());
                    parameters =
                            caParameters.getBlindedCAParameters();
                    ephemeralPrivateKey =
                            caParameters.getEphemeralPrivateKey();
                } catch (Exception e) {
                    handleReadException(e, false);
                    LOGGER.log(Level.INFO, "EAC-CA has failed, could not"
                            + " generate parameters.", e);
                    logger.log(Level.WARNING, e);
                    verificationStatusBuilder
                            .withEACCA(VerificationStatus.Verdict.PRESENT_FAILED,
                                       VerificationStatus.ReasonCode.UNKNOWN,
                                       null);
                    return;
                }
            }
            // No parameters means chip authentication cannot be run, so only its presence is
            // recorded.
            if (parameters == null) {
                verificationStatusBuilder
                        .withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                                   VerificationStatus.ReasonCode.PRESENCE_DETECTED,
                                   null);
                return;
            }
            try {
                // The card's response is stored unjudged, as PRESENT_NOT_CHECKED. The verifier
                // decides on it later using the key identifier, the keys and the OID stored with
                // it.
                ResponseAPDU response = protocol.doBlindedCA(parameters);
                verificationStatusBuilder
                        .withEACCA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                                   VerificationStatus.ReasonCode.UNKNOWN,
                                   new CAResult(parameters.getKeyId(),
                                           parameters.getEphemeralPublicKey(),
                                           ephemeralPrivateKey,
                                           parameters.getOid(),
                                           response));
            } catch (Exception e) {
                handleReadException(e, false);
                LOGGER.log(Level.INFO, "EAC-CA has failed during protocol", e);
                logger.log(Level.WARNING, e);
                verificationStatusBuilder
                        .withEACCA(VerificationStatus.Verdict.PRESENT_FAILED,
                                VerificationStatus.ReasonCode.UNKNOWN,
                                new CAResult(parameters.getKeyId(),
                                        parameters.getEphemeralPublicKey(),
                                        ephemeralPrivateKey,
                                        parameters.getOid(),
                                        null));
            }
        } else {
            LOGGER.info("Not performing EAC-CA, not requested");
        }
    }

    /**
     * Establishes access to the document: PACE when detected and enabled, then selection of the
     * ICAO applet, then BAC when still needed, then a PACE fallback. The status becomes
     * FAILED_FATAL with reason ACCESS_DENIED when no route succeeds.
     */
    private void performAccessControl(AbstractMRTDCardService service,
            AccessKeySpec keySpec, ReaderConfig readerConfig,
            AccessControlStatusBuilder accessControlResultBuilder,
            VerificationStatusBuilder verificationResultBuilder)
                    throws CardServiceException {
        // An already open service is reused as is.
        if (!service.isOpen()) {
            service.open();
        }

        PACEInfo paceInfo;
        // The lookup runs under the same lock as cancel(), so a status change made by cancel()
        // does not interleave with the lookup's interruption check.
        synchronized (this) {
            paceInfo =
                    findPACEInfo(service,
                            readerConfig.getPACEMappingPreferredOrder(),
                            readerConfig.getPACEAgreementTypePreferredOrder());
        }
        // The detected PACE info, or its absence, is recorded before any attempt. The fallback
        // further down relies on the PRESENT_NOT_PERFORMED verdict set here.
        if (paceInfo == null) {
            accessControlResultBuilder
                    .withPACE(AccessControlStatus.Verdict.NOT_PRESENT,
                              AccessControlStatus.ReasonCode.NOT_SUPPORTED,
                              keySpec,
                              paceInfo,
                              null);
        } else {
            accessControlResultBuilder
                    .withPACE(AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED,
                              AccessControlStatus.ReasonCode.PRESENCE_DETECTED,
                              keySpec,
                              paceInfo,
                              null);
        }
        if (accessControlResultBuilder.isPACEPresent() && readerConfig.isPACEEnabled()) {
            // New frame for PACE.
            readingFrames.push(new ReaderStatusCollector());
            callback.onAccessControlStart(AccessControlType.PACE, keySpec);
            try {
                // performPACE records PRESENT_FAILED itself when an exception occurs. A null
                // result without that verdict means the attempt was skipped after a cancel, and
                // that case is recorded as failed here.
                PACEResult paceResult = 
                        performPACE(service, paceInfo, keySpec,
                                accessControlResultBuilder);
                if (!AccessControlStatus.Verdict.PRESENT_FAILED
                        .equals(accessControlResultBuilder.getPACE()) &&
                        paceResult == null) {
                    accessControlResultBuilder
                            .withPACE(AccessControlStatus.Verdict.PRESENT_FAILED,
                                    AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                                    keySpec,
                                    paceInfo,
                                    null);
                } else if (paceResult != null
                        && PACEInfo.MappingType.CAM
                            .equals(paceResult.getMappingType())) {
                    // For Chip Authentication Mapping the card security file is read and the
                    // mapping result is verified. Failures of this check are logged only and do
                    // not change the access verdict.
                    try {
                        InterpretedBytes<CardSecurityFile> camFile =
                                CardServiceUtil.getCardSecurityFile(
                                        service, readerStatus);
                        verifier.verifyPACECAM(
                                camFile.getInterpretedObject(),
                                (PACECAMResult) paceResult,
                                verificationResultBuilder);
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING,
                                "Failed to verify PACE-CAM,"
                                + " ignoring for now", e);
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "PACE failed", e);
                accessControlResultBuilder
                        .withPACE(AccessControlStatus.Verdict.PRESENT_FAILED,
                                AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                                keySpec,
                                paceInfo,
                                null);
                handleReadException(e, false);
            } finally {
                // The PACE frame is popped even after an exception, and onAccessControlFinished
                // receives the current access control status.
                ExtendedReaderStatus afterPACE = 
                        this.readingFrames.pop().withReaderStatus(
                                this.readerStatus).build();
                callback.onAccessControlFinished(AccessControlType.PACE,
                        keySpec,
                        accessControlResultBuilder.build(),
                        afterPACE);
            }
        }

        // Select the ICAO applet.
        try {
            // A cancel or fatal status skips applet selection and everything after it, leaving the
            // BAC verdict unset.
            if (this.readerStatus.shouldStopReading()) {
                LOGGER.info("Not selecting ICAO applet, interrupted");
                return;
            }
            // The argument tells the service whether PACE succeeded, and applet selection follows
            // that outcome. A failure here is fatal with reason COULD_NOT_SELECT_AID.
            service.sendSelectApplet(accessControlResultBuilder.isPACESucceeded());
        } catch (Exception e) {
            this.handleReadException(e, false);
            if (this.readerStatus != ReaderStatus.FAILED_FATAL) {
                this.readerStatus = ReaderStatus.FAILED_FATAL
                        .withReason(ReaderStatus.ReasonCode.COULD_NOT_SELECT_AID);
                LOGGER.log(Level.WARNING, "Could not select ICAO applet", e);
                exceptionLogger.log(Level.WARNING, e);
            }
        }

        // Run BAC if PACE did not succeed and BAC is needed.
        if ((!accessControlResultBuilder.isPACEPresent() ||
                !accessControlResultBuilder.isPACESucceeded()) &&
                shouldPerformBAC(service, keySpec, readerConfig,
                        accessControlResultBuilder)) {
            // BAC gets its own frame and start event whenever shouldPerformBAC agrees, including
            // when PACE failed just before.
            this.readingFrames.push(new ReaderStatusCollector());
            callback.onAccessControlStart(AccessControlType.BAC, keySpec);

            // There is no catch here. performBAC throws IllegalArgumentException for key types it
            // cannot use, and that exception reaches read() after this finally block has run.
            try {
                performBAC(service, keySpec, accessControlResultBuilder);
            } finally {
                // A recoverable failure from the BAC attempt is cleared first, so the access
                // decision below starts from READING rather than from that failure.
                switch (this.readerStatus) {
                case FAILED_CAN_CONTINUE:
                    this.readerStatus =
                        ReaderStatus.READING.withReason(ReaderStatus.ReasonCode.FINE);
                    break;
                }
                // A failed BAC denies access unless a later PACE fallback is still possible. For
                // example, with PACE detected but disabled, BAC failing and fallback enabled, the
                // status stays non-fatal and the PACE fallback below runs.
                if (!ReaderStatus.FAILED_FATAL.equals(this.readerStatus) &&
                        !accessControlResultBuilder.isBACSucceeded() && (
                            AccessControlStatus.Verdict.PRESENT_FAILED.equals(
                               accessControlResultBuilder.getPACE())
                        ||
                                  !accessControlResultBuilder.isPACEPresent() ||
                                  !readerConfig.isPrimaryAccessControlFallbackEnabled())) {
                    this.readerStatus =
                        ReaderStatus.FAILED_FATAL.withReason(
                                ReaderStatus.ReasonCode.ACCESS_DENIED);
                }
                ExtendedReaderStatus afterBAC =
                        this.readingFrames.pop().withReaderStatus(
                                this.readerStatus).build();
                callback.onAccessControlFinished(AccessControlType.BAC,
                        keySpec,
                        accessControlResultBuilder.build(),
                        afterBAC);
            }
        }

        // A cancel or an access denial ends access control here, and read() returns right after.
        if (this.readerStatus.shouldStopReading()) {
            return;
        }

        // Fall back to PACE when BAC did not succeed and PACE was detected
        // but not yet performed.
        if (!accessControlResultBuilder.isBACSucceeded()
                && readerConfig.isPrimaryAccessControlFallbackEnabled()
                && AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED
                    .equals(accessControlResultBuilder.getPACE())) {
            // The fallback is a separate PACE phase with its own frame and start event, reported
            // under the PACE access control type.
            this.readingFrames.push(new ReaderStatusCollector());
            callback.onAccessControlStart(AccessControlType.PACE,
                    keySpec);
            // The master file is selected before PACE because the ICAO applet was selected for the
            // BAC attempt.
            service.sendSelectMF();
            try {
                PACEResult paceResult =
                        performPACE(service, paceInfo, keySpec,
                                accessControlResultBuilder);
                if (!AccessControlStatus.Verdict.PRESENT_FAILED
                        .equals(accessControlResultBuilder.getPACE()) &&
                        paceResult == null) {
                    accessControlResultBuilder
                            .withPACE(AccessControlStatus.Verdict.PRESENT_FAILED,
                                    AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                                    keySpec,
                                    paceInfo,
                                    null);
                    // A skipped fallback after cancellation denies access, unless the status is
                    // already fatal.
                    if (!ReaderStatus.FAILED_FATAL.equals(this.readerStatus)) {
                        this.readerStatus =
                            ReaderStatus.FAILED_FATAL.withReason(
                                    ReaderStatus.ReasonCode.ACCESS_DENIED);
                    }
                }
                // Once the fallback succeeds, BAC is recorded as not present, so the final status
                // does not show it as failed.
                if (AccessControlStatus.Verdict.PRESENT_SUCCEEDED
                        .equals(accessControlResultBuilder.getPACE())) {
                    accessControlResultBuilder.withBAC(
                            AccessControlStatus.Verdict.NOT_PRESENT,
                            AccessControlStatus.ReasonCode.NOT_SUPPORTED,
                            keySpec,
                            null);
                }
                // Access is now through PACE, so the applet is selected in PACE mode.
                service.sendSelectApplet(true);
            } catch (Exception e) {
                LOGGER.log(Level.INFO, "PACE failed in fallback to BAC", e);
                accessControlResultBuilder
                        .withPACE(AccessControlStatus.Verdict.PRESENT_FAILED,
                                AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                                keySpec,
                                paceInfo,
                                null);
                if (!ReaderStatus.FAILED_FATAL.equals(this.readerStatus)) {
                    this.readerStatus =
                        ReaderStatus.FAILED_FATAL.withReason(
                                ReaderStatus.ReasonCode.ACCESS_DENIED);
                }
            } finally {
                // Access is denied when both BAC and PACE failed.
                if (!ReaderStatus.FAILED_FATAL.equals(this.readerStatus) &&
                        AccessControlStatus.Verdict.PRESENT_FAILED
                            .equals(accessControlResultBuilder.getBAC()) &&
                        AccessControlStatus.Verdict.PRESENT_FAILED
                            .equals(accessControlResultBuilder.getPACE())) {
                    // Both protocols recorded as failed means no route to the data remains, so
                    // access is denied.
                    this.readerStatus =
                        ReaderStatus.FAILED_FATAL.withReason(ReaderStatus.ReasonCode.ACCESS_DENIED);
                }
                ExtendedReaderStatus afterPACE =
                        this.readingFrames.pop().withReaderStatus(
                                this.readerStatus).build();
                callback.onAccessControlFinished(
                        AccessControlType.PACE,
                        keySpec,
                        accessControlResultBuilder.build(),
                        afterPACE);
            }
        }
    }

    /**
     * Decides whether BAC should be attempted and, on most of its paths, records the BAC verdict
     * it was based on. Only the PACE-without-fallback and PACE-key-reference paths return without
     * recording a verdict.
     */
    private boolean shouldPerformBAC(AbstractMRTDCardService service,
            AccessKeySpec keySpec, ReaderConfig readerConfig,
            AccessControlStatusBuilder accessControlResultBuilder) {
        if (!readerConfig.isBACEnabled()) {
            accessControlResultBuilder.withBAC(
                    AccessControlStatus.Verdict.UNKNOWN,
                    AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL,
                    keySpec,
                    null);
            return false;
        }
        if (accessControlResultBuilder.isPACESucceeded()) {
            accessControlResultBuilder.withBAC(
                    AccessControlStatus.Verdict.UNKNOWN,
                    AccessControlStatus.ReasonCode.USING_ALTERNATIVE_CONTROL,
                    keySpec,
                    null);
            return false;
        }
        // With PACE enabled and fallback disabled, PACE is the only primary access control
        // allowed, so BAC is not tried and its verdict is left unchanged.
        if (readerConfig.isPACEEnabled()
                && !readerConfig.isPrimaryAccessControlFallbackEnabled()) {
            return false;
        }
        // A PACE key can feed BAC only when its key reference is 1, matching the key types that
        // performBAC accepts.
        if (keySpec instanceof PACEKeySpec) {
            PACEKeySpec paceKeySpec = (PACEKeySpec) keySpec;
            if (paceKeySpec.getKeyReference()
                    != 1) {
                // No fallback
                return false;
            }
        }
        if (readerConfig.isBACByDefaultEnabled()) {
            return true;
        }
        // Probe EF.COM: if it can be read without access control, BAC is
        // not required.
        try {
            // A one-byte probe of EF.COM: if it can be read without access control, the document
            // does not need BAC.
            service.getInputStream(PassportService.EF_COM,
                    PassportService.DEFAULT_MAX_BLOCKSIZE).read();
            accessControlResultBuilder.withBAC(
                    AccessControlStatus.Verdict.NOT_PRESENT,
                    AccessControlStatus.ReasonCode.NOT_SUPPORTED,
                    keySpec,
                    null);
            return false;
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Attempt to read EF.COM before BAC failed"
                    + " with (expected) exception", e);
            // The probe's expected failure still passes through handleReadException. The finally
            // block around the BAC attempt clears the resulting recoverable status, while a lost
            // connection stays fatal.
            handleReadException(e, false);
            accessControlResultBuilder.withBAC(
                    AccessControlStatus.Verdict.PRESENT_NOT_PERFORMED,
                    AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS,
                    keySpec, null);
            return true;
        }
    }

    /**
     * Handles EAC TA.
     * 
     * @param keySpec access control keys
     * @param eaccaResult EAC CA results
     * @param securityInfos security infos
     * @param acbuilder access control status builder
     */
    private void performTerminalAuthentication(AccessKeySpec keySpec,
            EACCAResult eaccaResult,
            Collection<SecurityInfo> securityInfos,
            AccessControlStatusBuilder acbuilder) {
        // Passes the instance's card service and key stores, which read() has already checked to
        // be non-null and non-empty.
        runTerminalAuthentication(
                cardService, eaccaResult,
                securityInfos, keySpec,
                keyStores,
                acbuilder);
    }

    /**
     * Returns null when interrupted, when EF.CardAccess cannot be read or parsed, or when any
     * exception occurs. The caller treats every one of these cases as PACE not being present.
     */
    private PACEInfo findPACEInfo(AbstractMRTDCardService service,
            ReaderConfig.PACEMappingPreferredOrder pACEMappingPreferredOrder,
            ReaderConfig.AgreementTypePreferredOrder pACEAgreementTypePreferredOrder) {
        if (readerStatus.shouldStopReading()) {
            LOGGER.info("Not checking for PACE support, interrupted.");
            return null;
        }
        CardAccessFile cardAccessFile = null;
        try {
            InterpretedBytes<CardAccessFile> interpretedBytes =
                CardServiceUtil.getCardAccessFile(service, readerStatus);
            if (interpretedBytes == null) {
                return null;
            }
            cardAccessFile =
                 interpretedBytes.getInterpretedObject();
            if (cardAccessFile == null) {
                return null;
            }
            // Among the security infos in EF.CardAccess, the PACE info is chosen using the
            // configured mapping and key agreement preference orders.
            return SecurityInfoUtil.getPreferredPACEInfo(
                    cardAccessFile.getSecurityInfos(),
                    pACEMappingPreferredOrder,
                    pACEAgreementTypePreferredOrder);
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Failed checking PACE support, probaby there"
                    + " is no EF.CardAccess file", e);
        }
        return null;
    }

    private void performActiveAuthentication(DocumentType documentType,
            AbstractMRTDCardService service,
            AAConfig aaConfig,
            byte[] challenge, VerificationStatusBuilder verificationStatusBuilder,
            ExceptionLogger logger) {
        // The challenge is logged in hexadecimal before any of the checks below.
        LOGGER.info("Execute AA, challenge = " + Hex.bytesToHexString(challenge));
        if (aaConfig == null) {
            verificationStatusBuilder
                    .withAA(VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNKNOWN,
                            null);
            LOGGER.warning("Cannot execute AA with empty configuration");
            return;
        }
        if (service == null) {
            verificationStatusBuilder
                    .withAA(VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNKNOWN,
                            null);
            LOGGER.warning("Cannot execute AA with empty service");
            return;
        }
        try {
            // The card's response is stored unverified as PRESENT_NOT_CHECKED. The verifier judges
            // it later using the stored configuration and challenge.
            final byte[] response =
                service.doAA(aaConfig.getPublicKey(),
                    aaConfig.getDigestAlgorithm(),
                    aaConfig.getSignatureAlgorithm(),
                    challenge).getResponse();
            ActiveAuthenticationResult aaResult =
                new ActiveAuthenticationResult(aaConfig,
                        challenge, response);
            verificationStatusBuilder
                    .withAA(VerificationStatus.Verdict.PRESENT_NOT_CHECKED,
                            VerificationStatus.ReasonCode.UNKNOWN,
                            aaResult);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            logger.log(Level.WARNING, e);
            // On failure the configuration and challenge are kept with a null response, so the
            // verifier still receives what was attempted.
            ActiveAuthenticationResult aaResult =
                    new ActiveAuthenticationResult(aaConfig,
                            challenge, null);
            verificationStatusBuilder
                    .withAA(VerificationStatus.Verdict.PRESENT_FAILED,
                            VerificationStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                            aaResult);
            handleReadException(e, false);
        }
    }

    private void performBAC(AbstractMRTDCardService service, AccessKeySpec keySpec,
            AccessControlStatusBuilder accessControlResultBuilder) {
        // Only BAC keys, BAP keys and PACE keys with key reference 1 are accepted. Any other key
        // type is rejected before a single APDU is sent.
        if ((keySpec instanceof BACKeySpec || keySpec instanceof BAPKeySpec
                || (keySpec instanceof PACEKeySpec
                        && ((PACEKeySpec) keySpec).getKeyReference() == 1)) == false) {
            throw new IllegalArgumentException("Unsupported key, was expecting"
                    + " BAC or BAP key spec");
        }
        if (this.readerStatus.shouldStopReading()) {
            LOGGER.info("Not performing BAC or BAP, interrupted");
            return;
        }
        try {
            final BACResult bacKeys;
            if (keySpec instanceof PACEKeySpec) {
                // A PACE key with reference 1 holds the whole SHA-1 seed of the MRZ; BAC's keys
                // come from its first 16 bytes.
                final byte[] seed = Arrays.copyOf(keySpec.getKey(), 16);
                bacKeys = service.doBAC(Util.deriveKey(seed, Util.ENC_MODE), Util.deriveKey(seed, Util.MAC_MODE));
            } else {
                bacKeys = service.doBAC(keySpec);
            }
            accessControlResultBuilder.withBAC(
                    AccessControlStatus.Verdict.PRESENT_SUCCEEDED,
                    AccessControlStatus.ReasonCode.SUCCEEDED,
                    keySpec, bacKeys);
        } catch (final Exception e) {
            this.handleReadException(e, false);
            // If the failure left the reader unable to continue, through a lost connection or a
            // cancel, BAC is recorded as an unexpected failure and the read becomes fatal with
            // reason TAG_LOST.
            if (this.readerStatus.shouldStopReading()) {
                LOGGER.log(Level.WARNING, "BAC failed with unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
                accessControlResultBuilder.withBAC(
                        AccessControlStatus.Verdict.PRESENT_FAILED,
                        AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                        keySpec, null);
                this.readerStatus = ReaderStatus.FAILED_FATAL.withReason(
                        ReaderStatus.ReasonCode.TAG_LOST);
            } else {
                LOGGER.log(Level.INFO, "BAC failed with exception", e);
                exceptionLogger.log(Level.FINE, e);
                // The protocol step number separates failures: step 1 is recorded as
                // NOT_SUPPORTED, and any other step as insufficient credentials.
                if (e instanceof CardServiceProtocolException &&
                        ((CardServiceProtocolException)e).getStep() == 1) {
                    // Failure in the first step of BAC: report BAC as not
                    // supported.
                    accessControlResultBuilder.withBAC(
                            AccessControlStatus.Verdict.PRESENT_FAILED,
                            AccessControlStatus.ReasonCode.NOT_SUPPORTED,
                            keySpec, null);
                } else {
                    accessControlResultBuilder.withBAC(
                            AccessControlStatus.Verdict.PRESENT_FAILED,
                            AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS,
                            keySpec, null);
                }
            }
        }
    }

    private PACEResult performPACE(AbstractMRTDCardService service,
            PACEInfo paceInfo, AccessKeySpec keySpec,
            AccessControlStatusBuilder accessControlResultBuilder)
            throws CardServiceException {
        if (this.readerStatus.shouldStopReading()) {
            LOGGER.info("Not performing PACE, interrupted");
            return null;
        }
        PACEResult result = null;
        try {
            // doPACE is given the info's object identifier, the parameter specification derived
            // from its parameter id, and null as its last argument.
            result =
                service.doPACE(keySpec,
                    paceInfo.getObjectIdentifier(),
                    PACEInfo.toParameterSpec(paceInfo.getParameterId()),
                    null);
            accessControlResultBuilder.withPACE(
                    AccessControlStatus.Verdict.PRESENT_SUCCEEDED,
                    AccessControlStatus.ReasonCode.SUCCEEDED,
                    keySpec, paceInfo, result);
            return result;
        } catch (Exception e) {
            this.handleReadException(e, false);
            // A lost connection or a cancel makes the failure fatal. A plain protocol failure
            // leaves the status recoverable, so BAC may still be attempted after it.
            if (this.readerStatus.shouldStopReading()) {
                LOGGER.log(Level.WARNING, "PACE failed with unexpected exception", e);
                exceptionLogger.log(Level.WARNING, e);
                accessControlResultBuilder.withPACE(
                        AccessControlStatus.Verdict.PRESENT_FAILED,
                        AccessControlStatus.ReasonCode.UNEXPECTED_EXCEPTION_FAILURE,
                        keySpec, paceInfo, null);
                this.readerStatus = ReaderStatus.FAILED_FATAL.withReason(
                        ReaderStatus.ReasonCode.ACCESS_DENIED);
            } else {
                LOGGER.log(Level.INFO, "PACE failed with access denied exception", e);
                exceptionLogger.log(Level.FINE, e);
                accessControlResultBuilder.withPACE(
                        AccessControlStatus.Verdict.PRESENT_FAILED,
                        AccessControlStatus.ReasonCode.INSUFFICIENT_CREDENTIALS,
                        keySpec, paceInfo, null);
                this.readerStatus = ReaderStatus.FAILED_CAN_CONTINUE.withReason(
                        ReaderStatus.ReasonCode.ACCESS_DENIED);
            }
        }
        // Reached only after a failed attempt; the verdict and status have already been recorded
        // in the catch block.
        return null;
    }

    /**
     * Performs EAC-TA on the current card, using BAC or PACE, whichever
     * succeeded. If EF.CVCA is available, its CA reference and alternative
     * CA reference are tried; otherwise a default reference is used.
     * <p>
     * Successes get recorded in {@code accessControlResultBuilder}. Failures
     * do not change any values in {@code accessControlResultBuilder}.
     *
     * @param cardService
     *            the card service used for communicating with the MRTD
     * @param eaccaResult
     *            the result of the preceding EAC-CA, if any
     * @param securityInfos
     *            the security infos used to locate EF.CVCA
     * @param keySpec
     *            the access key spec
     * @param keyStores
     *            all key stores available
     * @param accessControlResultBuilder
     *            used to fill in the results of EAC-TA
     *
     * @see CvcaCredentials
     */
    private void runTerminalAuthentication(AbstractMRTDCardService cardService,
            EACCAResult eaccaResult,
            Collection<SecurityInfo> securityInfos,
            AccessKeySpec keySpec, List<KeyStore> keyStores,
            AccessControlStatusBuilder accessControlResultBuilder) {
        // Failures here are logged only: neither the reader status nor the access control builder
        // changes, so the protected data groups simply stay unread.
        if (this.readerStatus.shouldStopReading()) {
            LOGGER.info("Not performing Terminal Authentication, interrupted");
            return;
        }
        CVCAFile cvcaFile = null;
        try {
            // A null result from getCVCAFile causes a NullPointerException that the catch block
            // absorbs, leaving cvcaFile null and the default reference in use.
            cvcaFile = (CVCAFile) CardServiceUtil.getCVCAFile(cardService,
                    securityInfos).getInterpretedObject();
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "EAC-TA failed with exception", e);
            exceptionLogger.log(Level.WARNING, e);
        }
        try {
            // The CA reference is tried first and the alternative CA reference second, in the
            // order EF.CVCA gives them.
            List<CVCPrincipal> cvcaReferences = new ArrayList<CVCPrincipal>();
            if (cvcaFile != null) {
                final CVCPrincipal caReference = cvcaFile.getCAReference();
                if (caReference != null) {
                    cvcaReferences.add(caReference);
                }
                final CVCPrincipal altCAReference = cvcaFile.getAltCAReference();
                if (altCAReference != null) {
                    cvcaReferences.add(altCAReference);
                }
            }
            if (cvcaReferences.isEmpty()) {
                LOGGER.warning("Performing EAC-TA without having seen EF.CVCA");
                cvcaReferences.add(new CVCPrincipal("UTTEST00001"));
            }
            // The first reference that has credentials in the key stores and a successful doEACTA
            // ends the loop. An exception from doEACTA leaves the loop through the outer catch, so
            // later references are not tried.
            for (final CVCPrincipal cvcaReference : cvcaReferences) {
                final EACTACredentials credentials = 
                    CvcaCredentials.getCredentialsFromKeyStores(
                           cvcaReference, keyStores);
                if (credentials == null) {
                    continue;
                }
                final PrivateKey privateKey = credentials.getPrivateKey();
                final Certificate[] buildChain = credentials.getChain();
                final List<CardVerifiableCertificate> chain =
                    new ArrayList<CardVerifiableCertificate>(buildChain.length);
                // Every certificate in the chain is cast to a card-verifiable certificate. Any
                // other type throws ClassCastException, which the outer catch logs.
                for (Certificate cert : buildChain) {
                    chain.add((CardVerifiableCertificate)cert);
                }
                // After BAC, the key spec is cast to BACKeySpec to supply the document number.
                // After PACE, the PACE result is passed instead. When neither succeeded, no
                // attempt is made.
                if (accessControlResultBuilder.isBACSucceeded()) {
                    EACTAResult eactaResult = cardService.doEACTA(cvcaReference,
                            chain, privateKey, null, eaccaResult,
                            ((BACKeySpec)keySpec).getDocumentNumber());
                    accessControlResultBuilder.withEACTA(
                            AccessControlStatus.Verdict.PRESENT_SUCCEEDED,
                            AccessControlStatus.ReasonCode.SUCCEEDED, eactaResult);
                    break;
                } else if (accessControlResultBuilder.isPACESucceeded()) {
                    EACTAResult eactaResult = cardService.doEACTA(cvcaReference,
                            chain, privateKey, null, eaccaResult,
                            accessControlResultBuilder.getPACEResult());
                    accessControlResultBuilder.withEACTA(
                            AccessControlStatus.Verdict.PRESENT_SUCCEEDED,
                            AccessControlStatus.ReasonCode.SUCCEEDED, eactaResult);
                    break;
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Exception", e);
            exceptionLogger.log(Level.WARNING, e); 
        }
    }

    /**
     * Updates the shared status after a failure. Ordinary failures become recoverable, while a
     * lost connection, or a fatal status word when requested, makes the read fatal with reason
     * TAG_LOST.
     */
    private void handleReadException(Exception e,
            boolean checkForFatalStatus) {
        this.readerStatus = ReaderStatus.nextStateAfterNonFatalException(
                this.readerStatus);
        // A recoverable failure must not keep the FINE reason, so it gets reason UNKNOWN.
        if (this.readerStatus == ReaderStatus.FAILED_CAN_CONTINUE &&
                this.readerStatus.getReason() == ReaderStatus.ReasonCode.FINE) {
            // A failure must not carry the FINE reason.
            this.readerStatus = 
                ReaderStatus.FAILED_CAN_CONTINUE.withReason(
                        ReaderStatus.ReasonCode.UNKNOWN);
        }
        // cardService must already be set, which read() does before calling any helper. A fatal
        // status word in the cause chain counts only when the caller asks for that check.
        if (this.cardService.isConnectionLost(e) ||
                (checkForFatalStatus && hasFatalStatusInChain(e))) {
            this.readerStatus = ReaderStatus.FAILED_FATAL.withReason(
                    ReaderStatus.ReasonCode.TAG_LOST);
        }
    }

    /**
     * Create a new APDU listener and remember it, or return the previously
     * created one.
     * <p>
     * The listener passes every exchanged APDU to all
     * {@link ReaderStatusCollector}s on the {@link #readingFrames} stack.
     *
     * @return the APDU listener.
     */
    private APDUListener createApduListener() {
        // The listener is created under the instance lock, so at most one listener is stored for
        // this instance.
        synchronized (this) {
            if (this.apduListener != null) {
                return this.apduListener;
            }
            this.apduListener = new APDUListener() {
                @Override
                public void exchangedAPDU(APDUEvent event) {
                    // The stack is walked from the bottom to the top, so an APDU sent during a
                    // nested phase is recorded in that phase's frame and in every enclosing frame,
                    // including the document frame.
                    for (final ReaderStatusCollector collector :
                        readingFrames) {
                        collector.addEvent(event);
                    }
                }
            };
        }
        return this.apduListener;
    }

    /**
     * Determines whether the throwable or any of its causes carries a fatal
     * status word.
     * 
     * @param t throwable to test
     *
     * @return boolean indicating whether the exception has a fatal status word in its chain
     */
    private static boolean hasFatalStatusInChain(Throwable t) {
        // The throwable itself is tested before its causes are followed.
        if (t == null) {
            return false;
        } else if (isFatalStatusWord(t)) {
            return true;
        }
        Throwable cause = t;
        while ((cause = cause.getCause()) != null) {
            // A throwable that names itself as its own cause ends the walk with false.
            if (t == cause) {
                return false;
            }
            t = cause;
            if (t != null) {
                if (isFatalStatusWord(t)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Determines whether the throwable is a fatal status word exception.
     *
     * @param t the throwable
     * 
     * @return true, if the status word is fatal
     */
    private static boolean isFatalStatusWord(Throwable t) {
        // The null test is redundant with instanceof, which is already false for null.
        if (t != null && t instanceof CardServiceException) {
            final CardServiceException cse = (CardServiceException)t;
            // The status word is cast to short so it can be switched on, and each case constant
            // fits in that range.
            final short sw = (short)cse.getSW();
            switch (sw) {
            // Secure messaging not supported, security status not satisfied,
            // incorrect secure messaging data objects.
            case 0x6882:
            case 0x6982:
            case 0x6988:
                return true;
            default:
                break;
            }
        }
        return false;
    }
}
