/*
 * Reads an NFC identity-document chip on a background thread, relays the reader's progress to a
 * caller-supplied MRTDProgressCallback, and fills the shared ReadIDSession and remote logs along
 * the way. The constructor builds a verifier from the request's trusted cert stores, and
 * onPreExecute creates an ICAO or eDL interpreter from the configured document type.
 * doInBackground then passes a CardService built from the IsoDep to MRTDReader, with this object
 * as its MRTDCallback. onDocumentStart must come before the data-group callbacks, because it sets
 * documentType and clears the data-group map they use. Each data group is interpreted as it
 * arrives, so the session's document content is rebuilt after every group, and failures in the
 * progress callback are caught and logged. Two static counters are shared by all instances and
 * reset after a successful read.
 */
package nl.galtatia.nfcjmrtd;

import android.content.Context;
import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardService;

import nl.galtatia.docmetadata.AccessControlLimitationType;
import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.docmetadata.ReadLocationInfo;
import nl.galtatia.docmetadata.SupportType;
import nl.galtatia.euedl.lds.DG5File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.ImageType;
import nl.galtatia.logging.Loggable;
import nl.galtatia.logging.NFCReaderPhase;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.mrtd.EACCACallbacks;
import nl.galtatia.mrtd.EDLInterpreter;
import nl.galtatia.mrtd.ExceptionLogger;
import nl.galtatia.mrtd.ExtendedReaderStatus;
import nl.galtatia.mrtd.ExtendedReaderStatus.StatusWordCountEntry;
import nl.galtatia.mrtd.ICAOInterpreter;
import nl.galtatia.mrtd.InterpretedBytes;
import nl.galtatia.mrtd.InterpreterUtil;
import nl.galtatia.mrtd.JMRTDSecurityProvider;
import nl.galtatia.mrtd.MRTDCallback;
import nl.galtatia.mrtd.MRTDReader;
import nl.galtatia.mrtd.MRTDVerifier;
import nl.galtatia.mrtd.ReaderConfig;
import nl.galtatia.mrtd.ReaderConfigBuilder;
import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.VerifierConfig;
import nl.galtatia.mrtd.VerifierConfigBuilder;
import nl.galtatia.mrtd.VerifierFactory;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ConsolidatedDocumentContentContributor;
import nl.galtatia.mrtd.model.ConsolidatedIdentityData;
import nl.galtatia.mrtd.model.DocumentContent;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.EDLDocumentContent;
import nl.galtatia.mrtd.model.ICAODocumentContent;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.OCRSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.SessionType;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VIZOCRSession;
import nl.galtatia.mrtd.model.VerificationStatus;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.nfcjmrtd.utils.CertStoreProvider;
import nl.galtatia.nfcjmrtd.utils.CryptoUtil;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG12File;
import org.jmrtd.lds.icao.DG1File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

/**
 * AsyncTask that takes IsoDep arguments and produces no progress values or result. All useful
 * output goes through the callbacks, the session and the remote logger, so doInBackground returns
 * null.
 */
class MrtdReadTask extends AsyncTask<IsoDep, Void, Void> implements MRTDCallback, Cancellable {

    /**
     * Parsed data-group objects keyed by file id. A TreeMap keeps them in ascending fid order for
     * logDataGroups. Values are of unrelated library types and may be null, hence Object. The map
     * is cleared at each onDocumentStart.
     */
    private final Map<Integer, Object> dataGroups = new TreeMap<>();

    private static final Logger logger = Logger.getLogger("nl.galtatia.nfcjmrtd");
    /**
     * Used to keep track of the number of read attempts. Will be reset after a successful read.
     */
    static int readAttempts = 0;
    /**
     * Start time of the NFC search, used to compute the time until the chip was found. Will be
     * reset after a successful read.
     */
    static long nfcStartMillis = 0;
    /**
     * Optional APDU listener passed to the reader.
     */
    private static APDUListener apduListener = null;


    private MRTDReadRequest readRequest;
    private MRTDVerifier verifier;
    private MRTDReader reader;
    private Runnable finishCallback;
    private DocumentType documentType;
    private EDLInterpreter edlInterpreter = null;
    private ICAOInterpreter icaoInterpreter = null;
    private ReaderConfig readerConfig;
    private ExceptionLogger exceptionLogger;
    /**
     * Held weakly so the task does not keep the Context alive. get() may return null, and that
     * value is handed as-is to RemoteLogger.getInstance at each call site.
     */
    private WeakReference<Context> contextRef;
    /**
     * The session object that receives document content, consolidated identity data and chip
     * state; it is also passed to every progress callback.
     */
    private final ReadIDSession session;
    /**
     * Captured once in the constructor and may be null, which is why every use is guarded.
     */
    private final NFCSession nfcSession;

    private EACCACallbacks eacCallbacks;
    private MRTDProgressCallback progressCallback;

    /**
     * Encoded SOD from onLDSStart, passed later to onLDSFinished and onDocumentFinished for
     * non-LIGHT sessions; it stays null if onLDSStart failed before storing it.
     */
    private byte[] sodBytes;
    /**
     * Set in onDocumentStart and used by logReadResult as the end of the find interval and the
     * start of the read interval.
     */
    private long documentStartMillis;
    /**
     * Handed to the reader configuration as the Active Authentication challenge.
     */
    private byte[] challenge;

    @Override
    protected Void doInBackground(IsoDep... isoDeps) {
        // The whole read runs synchronously on the AsyncTask worker thread, and the reader's
        // callbacks arrive on that same thread.
        return readDocument(isoDeps);
    }

    /**
     * Prepares the task, but reading only starts on execute. The verifier is built here, while the
     * reader config and MRTDReader are created later in readDocument.
     */
    MrtdReadTask(Context context, ReadIDSession session, MRTDReadRequest readRequest,
                 EACCACallbacks eacCallbacks, MRTDProgressCallback progressCallback, byte[] challenge,
                 Runnable finishCallback) {
        // Security.addProvider returns -1 without inserting anything when a provider with the same
        // name is already installed, so constructing many tasks does not stack copies.
        Security.addProvider(new CertStoreProvider());
        contextRef = new WeakReference<>(context);
        // Looks up the context and remote logger at each call, so the exception logger stays
        // usable after the task's fields change and tolerates a collected context as far as
        // RemoteLogger does.
        exceptionLogger = new ExceptionLogger() {
            @Override
            public void log(Level level, Throwable t) {
                RemoteLogger.getInstance(contextRef.get(), session).log(
                        level, t);
                logger.log(level, "Exception in reader or verifier", t);
            }
        };
        this.session = session;
        this.nfcSession = session.getNFCSession();

        this.readRequest = readRequest;
        this.eacCallbacks = eacCallbacks;
        // The provider list is switched to prefer BouncyCastle only while the verifier is built.
        // The finally block restores the original list even if the factory throws.
        Provider[] originalProviders =
                JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();

        try {
            // Use verifier with the trusted cert stores provided in readRequest
            VerifierFactory vf = new VerifierFactory();
            verifier = vf.getVerifierFromTrustedCertStores(
                    readRequest.getMRTDConfiguration().getTrustedCertStores(),
                    exceptionLogger);
        } finally {
            JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(originalProviders);
        }

        this.challenge = challenge;
        this.progressCallback = progressCallback;
        this.finishCallback = finishCallback;
    }

    /**
     * Runs on the thread that calls execute, so an exception thrown here reaches that caller and
     * the background read never starts.
     */
    @Override
    protected void onPreExecute() {
        DocumentType type =
                readRequest.getMRTDConfiguration().getDocumentType();
        logger.info("DocumentType = " + type);

        if (type == null) {
            throw new IllegalStateException(
                    "Document type is null");
        }

        // Only the interpreter for the configured type is created. The other stays null, and the
        // later data-group callbacks use one or the other.
        switch (type) {
            case ICAO_MRTD:
                icaoInterpreter = new ICAOInterpreter();
                break;
            case EU_EDL:
                edlInterpreter = new EDLInterpreter();
                break;
            default:
                throw new IllegalStateException(
                        "Unsupported document type: " + type);
        }
    }

    /**
     * Every failure path, including a missing CardService or any exception from the reader, ends
     * in notifyFinished with FAILED_FATAL. A normal finish is reported through onDocumentFinished
     * instead.
     */
    protected Void readDocument(IsoDep... isoDeps) {
        Provider[] originalProviders = null;
        try {
            // Only the first IsoDep is used. An empty argument array throws here, which is caught
            // below and reported as a fatal failure.
            IsoDep isoDep = isoDeps[0];
            // The BouncyCastle preference is held for the whole read. originalProviders stays null
            // if this call throws, so the finally block skips the restore.
            originalProviders = JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            CardService cardService = CardService.getInstance(isoDep);
            if (cardService == null) {
                logger.severe("Could not build service from IsoDep");
                notifyFinished(ReaderStatus.FAILED_FATAL);
                return null;
            }

            // Stored in a field because onLDSFinished needs its max buffer block size to decide
            // whether an extended-length fallback happened.
            readerConfig = buildReaderConfig(readRequest, challenge);
            VerifierConfig verifierConfig =
                    buildVerifierConfig(readRequest);

            reader = new MRTDReader(verifier, exceptionLogger);
            // This call drives all MRTDCallback methods of this object on the current thread, and
            // it returns after the reader has finished or failed.
            reader.read(cardService, readRequest.getAccessKeySpec(),
                    readerConfig, verifierConfig, apduListener, this, eacCallbacks);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception in reading task", e);
            RemoteLogger.getInstance(contextRef.get(),
                    session).log(Level.SEVERE, e);
            notifyFinished(ReaderStatus.FAILED_FATAL);
        } finally {
            if (originalProviders != null) {
                JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(
                        originalProviders);
            }
        }
        return null;
    }

    /**
     * Stops the reader first so the ongoing chip exchange can end, then cancels the AsyncTask with
     * interruption. If called before readDocument has created the reader, only the task is
     * cancelled.
     */
    @Override
    public void cancel() {
        if (reader != null) {
            reader.cancel();
        }
        super.cancel(true);
    }

    @Override
    public void onDocumentStart(DocumentType type) {
        this.documentType = type;
        if (nfcSession != null) {
            nfcSession.onDocumentStart(type);
        }

        // Taken before logging, so logging time is not counted in the find time and is counted in
        // the read time.
        documentStartMillis = System.currentTimeMillis();
        dataGroups.clear();
        try {
            RemoteLogger.getInstance(contextRef.get(), session)
                    .logTagFound();
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in  ReadID Analytics logging in onDocumentStart callback", t);
        }
        try {
            progressCallback.onDocumentStart(session, type);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDocumentStart callback", t);
        }
    }

    @Override
    public void onAccessControlStart(AccessControlType type, KeySpec key) {
        try {
            progressCallback.onAccessControlStart(session, key);
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    "Exception in onAccessControlStart callback", t);
        }
    }

    @Override
    public void onAccessControlFinished(AccessControlType type, KeySpec key,
                                        AccessControlStatus accessControlStatus, ExtendedReaderStatus status) {
        // The status-word counts and transfer statistics are logged outside any try block, so an
        // exception there propagates back to the reader and the progress callback is not notified.
        ReaderStatus readerStatus = status.getReaderStatus();
        RemoteLogger nflogger = RemoteLogger.getInstance(contextRef.get(),
                session);
        logStatusWordCounts(nflogger, NFCReaderPhase.ACCESS_CONTROL,
                status.getStatusWordCounts());

        // Byte counts and duration are narrowed to int for the logger; values above
        // Integer.MAX_VALUE would wrap.
        nflogger.log(accessControlStatus).log(
                NFCReaderPhase.ACCESS_CONTROL,
                status.getAPDUEventCount(),
                (int) status.getBytesReceived(),
                (int) status.getBytesSent(),
                (int) status.getDuration(),
                status.getMaxCommandAPDUSize(),
                status.getMaxResponseAPDUSize(),
                readerStatus.toString());

        // Any status other than READING is reported to the NFC session as a failed access control,
        // whatever access control type was used.
        if (readerStatus != ReaderStatus.READING) {
            if (nfcSession != null) {
                nfcSession.onBACFailed();
            }
        }

        if (nfcSession != null) {
            nfcSession.setAccessControlStatus(accessControlStatus);
        }

        try {
            progressCallback.onAccessControlFinished(session, key,
                accessControlStatus, readerStatus);
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                "Exception in onAccessControlFinished callback", t);
        }
    }

    @Override
    public void onLDSStart(List<Integer> fids, Map<Integer, Integer> fileSizes, int tagReadAttempts,
                           byte[] encodedCOM, Object dgCOM, byte[] encodedSOD, Object dgSOD,
                           AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
                           ExtendedReaderStatus status) {
        try {
            RemoteLogger nflogger = RemoteLogger.getInstance(contextRef.get(),
                    session);
            // The runtime class of the COM object decides which interpreter receives it,
            // independent of documentType. A COM of neither class is not passed to any
            // interpreter.
            if (dgCOM instanceof COMFile) {
                nflogger.log((COMFile) dgCOM);
                icaoInterpreter.withCOM((COMFile) dgCOM);
                logger.info("Handle COM for ICAO case");
            } else if (dgCOM instanceof nl.galtatia.euedl.lds.COMFile) {
                nflogger.log((nl.galtatia.euedl.lds.COMFile) dgCOM);
                edlInterpreter.withCOM(
                        (nl.galtatia.euedl.lds.COMFile) dgCOM);
                logger.info("Handle COM for eDL case");
            }
            // The SOD object is cast and logged before sodBytes is assigned, so a failure here
            // leaves sodBytes unchanged.
            nflogger.log((SODFile) dgSOD, encodedSOD);
            this.sodBytes = encodedSOD;

            SessionType sessionType = session.getSessionType();
            if (nfcSession != null) {
                // The ICAO and eDL flags are true only when the document type matches and BAC is
                // present. For example, an ICAO document without BAC reports both as false.
                boolean isICAO = documentType == DocumentType.ICAO_MRTD
                        && accessControlStatus.isBACPresent();
                boolean isEDL = documentType == DocumentType.EU_EDL
                        && accessControlStatus.isBACPresent();
                nfcSession.onFeaturesDiscovered(
                        verificationStatus.isAAPresent(),
                        isICAO,
                        isEDL,
                        verificationStatus.isEACCAPresent(),
                        accessControlStatus.isPACEPresent());
                nfcSession.setVerificationStatus(verificationStatus);
            }

            // Default to standard session if the session isn't initialized
            sessionType = sessionType == null ? SessionType.STANDARD
                    : sessionType;
            // LIGHT sessions get file sizes and statuses, but null in place of the encoded COM/SOD
            // and their parsed objects. A null session type is treated as STANDARD.
            switch (sessionType) {
                case LIGHT:
                    progressCallback.onLDSStart(
                        session, fileSizes, tagReadAttempts, null, null, null, null,
                        accessControlStatus, verificationStatus);
                    break;
                default:
                    progressCallback.onLDSStart(session, fileSizes,
                            tagReadAttempts, encodedCOM, dgCOM,
                            encodedSOD, dgSOD, accessControlStatus,
                            verificationStatus);
                    break;
            }
            // Called after the progress callback, so the NFC session sees the SOD and COM bytes
            // last.
            if (nfcSession != null) {
                nfcSession.onSODFinished(encodedSOD, encodedCOM);
            }

        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onLDSStart callback", t);
        }
    }

    @Override
    public void onDGStart(int fid) {
        try {
            progressCallback.onDGStart(session, fid);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDGStart callback", t);
        }
    }

    @Override
    public void onDGProgress(int fid, int percentage, int size, int elapsed,
                             int estimatedTotal) {
        try {
            progressCallback.onDGProgress(session, fid, percentage, size,
                    elapsed, estimatedTotal);
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onDGProgress callback", t);
        }
    }

    @Override
    public void onDGFinished(int fid, Object dgFile, byte[] encoded,
                             ExtendedReaderStatus status) {
        ReaderStatus readerStatus = status.getReaderStatus();
        try {
            // Stored before anything else, so logDataGroups can still see the group even if
            // interpretation fails.
            dataGroups.put(fid, dgFile);

            if (nfcSession != null) {
                // A group read under a non-READING status is first marked failed, then still
                // recorded with its bytes.
                if (readerStatus != ReaderStatus.READING) {
                    nfcSession.onDGFailed(fid);
                }
                nfcSession.onDGFinished(fid, encoded);
            }

            // Selected by the type reported in onDocumentStart. A type other than ICAO_MRTD or
            // EU_EDL leaves the document content unchanged.
            switch (documentType) {
                case ICAO_MRTD:
                    interpretDataGroup(fid, dgFile);
                    break;
                case EU_EDL:
                    interpretEuDataGroup(fid, dgFile);
                    break;
                default:
                    break;

            }

            // Created lazily on the first data group. Later groups reuse the same object, which
            // contributeTo updates from the session's current content.
            ConsolidatedIdentityData identityData = session
                    .getConsolidatedIdentityData();
            if (identityData == null) {
                identityData = new ConsolidatedIdentityData();
                session.setConsolidatedIdentityData(identityData);
            }

            ConsolidatedDocumentContentContributor.contributeTo(
                    identityData, session);
        } finally {
            try {
                SessionType sessionType = session.getSessionType();
                sessionType = sessionType == null ? SessionType.STANDARD
                        : sessionType;
                // LIGHT sessions receive null in place of the encoded data-group bytes. A null
                // session type is treated as STANDARD.
                switch (sessionType) {
                    case LIGHT:
                        progressCallback.onDGFinished(session, fid,
                                null, readerStatus);
                        break;
                    default:

                        progressCallback.onDGFinished(session, fid,
                                encoded, readerStatus);
                        break;
                }
            } catch (Throwable t) {
                logger.log(Level.SEVERE,
                        "Exception in onDGFinished callback", t);
            }
        }
    }

    /**
     * Called when all data groups or files have been read.
     */
    @Override
    public void onLDSFinished(
            Map<Integer, InterpretedBytes<Object>> dataGroups,
            ExtendedReaderStatus status) {
        Map<Integer, byte[]> encoded =
                InterpreterUtil.toDataGroupBytes(dataGroups);
        RemoteLogger nflogger = RemoteLogger.getInstance(contextRef.get(),
                session);
        List<StatusWordCountEntry> statusWordCounts =
                status.getStatusWordCounts();
        logStatusWordCounts(nflogger, NFCReaderPhase.LDS_BUFFERING,
                statusWordCounts);
        // Uses the readerConfig stored by readDocument together with this phase's status-word
        // counts.
        nflogger.logNFCextendedLengthFallbackTriggered(hasExtendedLengthFallback(readerConfig, statusWordCounts));
        nflogger.log(NFCReaderPhase.LDS_BUFFERING,
                status.getAPDUEventCount(),
                (int) status.getBytesReceived(),
                (int) status.getBytesSent(),
                (int) status.getDuration(),
                status.getMaxCommandAPDUSize(),
                status.getMaxResponseAPDUSize(),
                status.getReaderStatus().toString());
        // Logs every collected group before the progress callback runs, so a failing callback does
        // not lose the data-group logs.
        logDataGroups(encoded, nflogger);
        try {
            SessionType sessionType = session.getSessionType();
            sessionType = sessionType == null ? SessionType.STANDARD
                    : sessionType;
            // LIGHT sessions receive null for both the SOD and the encoded groups. A null session
            // type is treated as STANDARD.
            switch (sessionType) {
                case LIGHT:
                    progressCallback.onLDSFinished(session, null, null,
                            status.getReaderStatus());
                    break;
                default:
                    progressCallback.onLDSFinished(session, sodBytes,
                            encoded, status.getReaderStatus());
                    break;
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Exception in onLDSFinished callback", t);
        }
    }

    @Override
    public void onVerificationStart() {
        try {
            progressCallback.onVerificationStart(session);
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    "Exception in onVerificationStart callback", t);
        }
    }

    @Override
    public void onVerificationFinished(VerificationStatus status,
                                       ExtendedReaderStatus extendedStatus) {
        if (nfcSession != null) {
            nfcSession.setVerificationStatus(status);
        }

        try {
            progressCallback.onVerificationFinished(session,
                    extendedStatus.getReaderStatus());
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    "Exception in onVerificationFinished callback", t);
        }

        RemoteLogger nflogger = RemoteLogger.getInstance(contextRef.get(),
                session);
        logStatusWordCounts(nflogger, NFCReaderPhase.VERIFICATION,
                extendedStatus.getStatusWordCounts());
        nflogger.log(status).log(
                NFCReaderPhase.VERIFICATION,
                extendedStatus.getAPDUEventCount(),
                (int) extendedStatus.getBytesReceived(),
                (int) extendedStatus.getBytesSent(),
                (int) extendedStatus.getDuration(),
                extendedStatus.getMaxCommandAPDUSize(),
                extendedStatus.getMaxResponseAPDUSize(),
                extendedStatus.getReaderStatus().toString());
    }

    @Override
    public void onDocumentFinished(DocumentType type,
                                   Map<Integer, InterpretedBytes<Object>> dataGroups,
                                   AccessControlStatus accessControlStatus,
                                   VerificationStatus verificationStatus,
                                   ExtendedReaderStatus extendedStatus) {
        Map<Integer, byte[]> encoded =
                InterpreterUtil.toDataGroupBytes(dataGroups);
        ReaderStatus readerStatus = extendedStatus.getReaderStatus();
        notifyFinished(readerStatus);

        Context context = contextRef.get();
        RemoteLogger nflogger = RemoteLogger.getInstance(context,
                session);
        logStatusWordCounts(nflogger, NFCReaderPhase.DOCUMENT,
                extendedStatus.getStatusWordCounts());
        nflogger.log(NFCReaderPhase.DOCUMENT,
                extendedStatus.getAPDUEventCount(),
                (int) extendedStatus.getBytesReceived(),
                (int) extendedStatus.getBytesSent(),
                (int) extendedStatus.getDuration(),
                extendedStatus.getMaxCommandAPDUSize(),
                extendedStatus.getMaxResponseAPDUSize(),
                readerStatus.toString());
        // A fatal final status is also recorded as a lost tag.
        if (ReaderStatus.FAILED_FATAL.equals(readerStatus)) {
            nflogger.logTagLost();
        }
        // Uses the documentType field set in onDocumentStart, not the type parameter.
        logDocumentVersion(context, nflogger, documentType, session);
        try {
            SessionType sessionType = session.getSessionType();
            sessionType = sessionType == null ? SessionType.STANDARD
                    : sessionType;
            switch (sessionType) {
                case LIGHT:
                    progressCallback.onDocumentFinished(session, null, null,
                            readerStatus);
                    break;
                default:
                    progressCallback.onDocumentFinished(session, sodBytes, encoded,
                            readerStatus);
                    break;
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE,
                    "Exception in onDocumentFinished callback", t);
        }
    }

    /**
     * Looks up the document version matching the interpreted content in a metadata database
     * decrypted from an app asset, then logs its chip support, read location, access control
     * limitation and extended-length fallback support. Returns early when there is no content or
     * no matching version. Decryption and I/O failures are logged both locally and remotely; any
     * other exception is logged only locally.
     */
    private static void logDocumentVersion(Context context, RemoteLogger nflogger,
                                           DocumentType type, ReadIDSession session) {
        try {
            DocumentContent content = session.getDocumentContent();
            if (content == null) {
                return;
            }
            // The asset is decrypted on the fly by a CipherInputStream with a cipher from
            // CryptoUtil, and MetadataDB reads from that stream. Opening fails with IOException,
            // and cipher setup fails with GeneralSecurityException.
            MetadataDB metadataDB = new MetadataDB(new CipherInputStream(
                    context.getAssets().open("metadata.enc"),
                    CryptoUtil.createCipher(
                            Cipher.DECRYPT_MODE,
                            "4.74.0", 1)));
            DocumentVersion version =
                    lookupDocumentVersion(metadataDB, type, content);
            if (version == null) {
                return;
            }
            nflogger.log(toChipSupport(version.getChipSupport()));
            nflogger.log(toReadLocation(version.getReadLocation()));
            nflogger.log(toAccessControlLimitation(
                    version.getAccessControlLimitation()));
            nflogger.logextendedLengthAPDUFallbackSupport(version
                    .isExtendedLengthAPDUFallbackSupported());
        } catch (GeneralSecurityException e) {
            logger.log(Level.WARNING, "Could not decrypt metadata DB", e);
            nflogger.log(Level.WARNING, "Could not decrypt metadata DB", e);
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not open metadata DB", e);
            nflogger.log(Level.WARNING, "Could not open metadata DB", e);
        } catch (Exception e) {
            logger.log(Level.WARNING,
                    "Unexpected exception while trying to log document-version", e);
        }
    }

    /**
     * ICAO documents are matched by document code, issuer, date of birth and date of expiry. eDL
     * documents are matched by the fixed code "D1", issuer and SAI version. The casts assume the
     * content class matches the type; a mismatch throws ClassCastException, which
     * logDocumentVersion's generic catch absorbs.
     */
    private static DocumentVersion lookupDocumentVersion(MetadataDB metadataDB,
                                                         DocumentType type, DocumentContent content) {
        DocumentVersion version;
        String dob = content.getDateOfBirth();
        String doe = content.getDateOfExpiry();
        String issuer = content.getIssuingCountry();
        switch (type) {
            case ICAO_MRTD:
                ICAODocumentContent icaoDocumentContent = (ICAODocumentContent)
                        content;
                version = metadataDB.getDocumentVersion(
                        icaoDocumentContent.getDocumentCode(), issuer,
                        dob, doe);
                break;
            case EU_EDL:
                EDLDocumentContent eudlDocumentContent = (EDLDocumentContent)
                        content;
                String code = "D1";
                int saiVersion = getEdlSaiVersion(eudlDocumentContent);
                version = metadataDB.getDocumentVersion(code, issuer, saiVersion);
                break;
            default:
                logger.warning("Unsupported document-type " + type);
                version = null;
                break;
        }
        return version;
    }

    /**
     * Maps the SAI string to version 1 or 2 by case-insensitive prefix. For example, "d1nld2x"
     * becomes "D1NLD2X" and yields 2, "1NLD1" yields 1, and "NLD3" or any other prefix falls back
     * to 1.
     */
    private static int getEdlSaiVersion(EDLDocumentContent eudlDocumentContent) {
        String sai = eudlDocumentContent.getSAIString();
        if (sai == null) {
            // Defaults to version 1 when no SAI is present
            return 1;
        }
        String normalizedSai = sai.toUpperCase();

        return normalizedSai.startsWith("NLD1") || normalizedSai.startsWith("1NLD1")
                || normalizedSai.startsWith("D1NLD1") ? 1 :
                normalizedSai.startsWith("NLD2") || normalizedSai.startsWith("1NLD2")
                        || normalizedSai.startsWith("D1NLD2") ? 2 : 1;
    }

    /**
     * The finish callback runs before result logging, so an exception in logReadResult cannot keep
     * the caller from being told the read ended.
     */
    private void notifyFinished(ReaderStatus status) {
        finishCallback.run();
        logReadResult(status);
    }

    /**
     * @param fid  the number of the data group just read
     * @param file the data group just read
     */
    private void interpretDataGroup(int fid, Object file) {
        switch (fid) {
            case 1:
                DG1File dg1File = (DG1File) file;
                icaoInterpreter.withDG1(dg1File);
                break;
            case 2:
                DG2File dg2File = (DG2File) file;
                icaoInterpreter.withDG2(dg2File);
                break;
            case 7:
                DG7File dg7File = (DG7File) file;
                icaoInterpreter.withDG7(dg7File);
                break;
            case 11:
                DG11File dg11File = (DG11File) file;
                icaoInterpreter.withDG11(dg11File);
                break;
            case 12:
                DG12File dg12File = (DG12File) file;
                icaoInterpreter.withDG12(dg12File);
                break;
            // Case 14 falls through to case 15, so both skip interpretation without the warning
            // given to other unknown groups.
            case 14:
                // DG14 is not interpreted into document content
            case 15:
                // DG15 is not interpreted into document content
                break;
            default:
                logger.warning(String.format(
                        "Not interpreting DG%d: %s", fid,
                        file != null ? file.toString() : null));
                break;
        }
        session.setDocumentContent(icaoInterpreter.interpret());
    }

    /**
     * Same flow as interpretDataGroup for eDL groups: each known group is passed to
     * edlInterpreter, and the content is rebuilt after every group.
     */
    private void interpretEuDataGroup(int fid, Object file) {
        switch (fid) {
            case 1:
                nl.galtatia.euedl.lds.DG1File dg1File =
                        (nl.galtatia.euedl.lds.DG1File) file;
                edlInterpreter.withDG1(dg1File);
                break;
            case 5:
                DG5File dg5File =
                        (DG5File) file;
                edlInterpreter.withDG5(dg5File);
                break;
            case 6:
                // DG6 is parsed as the ICAO DG2File class and handed to the interpreter in that
                // form.
                DG2File dg6File =
                        (DG2File) file;
                edlInterpreter.withDG6(dg6File);
                break;
            case 11:
                nl.galtatia.euedl.lds.DG11File dg11File =
                        (nl.galtatia.euedl.lds.DG11File) file;
                edlInterpreter.withDG11(dg11File);
                break;
            case 12:
                nl.galtatia.euedl.lds.DG12File dg12File =
                        (nl.galtatia.euedl.lds.DG12File) file;
                edlInterpreter.withDG12(dg12File);
                break;
            default:
                logger.warning(String.format(
                        "Not interpreting DG%d: %s", fid,
                        file != null ? file.toString() : null));
                break;
        }
        session.setDocumentContent(edlInterpreter.interpret());
    }


    /**
     * Reader settings come from the request's configuration. Early EAC-CA and SFI access are
     * always off. With extended-length APDUs enabled, the transceive size is 65536 and the block
     * size comes from configuration; otherwise they are 256 and 223.
     */
    private static ReaderConfig buildReaderConfig(MRTDReadRequest readRequest,
                                                  byte[] challenge) {
        MRTDConfiguration configuration =
                readRequest.getMRTDConfiguration();
        MRTDReadRequestBuilder.AccessControlOption accessControlOption =
                readRequest.getAccessControlOption();
        return new ReaderConfigBuilder()
                .withDocumentType(configuration.getDocumentType())
                .withPACEEnabled(configuration.isPACEEnabled())
                .withBACByDefaultEnabled(configuration.isBACByDefaultEnabled())
                .withAllowedFileList(configuration.getAllowedFIDs())
                .withAAEnabled(configuration.isAAEnabled())
                .withAAChallenge(challenge)
                .withEACCAEnabled(configuration.isEACCAEnabled())
                .withEarlyEACCA(false)
                .withSFIEnabled(false)
                .withMaxTranceiveSize(configuration.isExtendedLengthAPDUEnabled() ?
                        65536 :
                        256)
                .withMaxBufferBlockSize(configuration.isExtendedLengthAPDUEnabled() ?
                        configuration.getExtendedLengthMaxBufferBlockSize() :
                        223)
                .withPrimaryAccessControlFallbackEnabled(
                        !MRTDReadRequestBuilder.AccessControlOption.BAC_ONLY.equals(accessControlOption) &&
                        !MRTDReadRequestBuilder.AccessControlOption.PACE_ONLY.equals(accessControlOption))
                .build();
    }

    /**
     * Verification checks follow the same configuration flags as reading: DSCS, Active
     * Authentication and EAC-CA.
     */
    private static VerifierConfig buildVerifierConfig(
            MRTDReadRequest readRequest) {
        MRTDConfiguration configuration =
                readRequest.getMRTDConfiguration();
        return new VerifierConfigBuilder()
                .withDSCSVerificationEnabled(configuration.isDSCSEnabled())
                .withAAEnabled(configuration.isAAEnabled())
                .withEACCAEnabled(configuration.isEACCAEnabled())
                .build();
    }

    /**
     * Logs data groups to the logger.
     *
     * @param encoded the encoded data groups
     * @param nfLogger the logger to log to
     */
    private void logDataGroups(Map<Integer, byte[]> encoded, Loggable nfLogger) {
        Set<Map.Entry<Integer, Object>> entries = dataGroups.entrySet();
        for (Map.Entry<Integer, Object> fidDataGroupEntry : entries) {
            int fid = fidDataGroupEntry.getKey();
            Object dataGroupObject = fidDataGroupEntry.getValue();
            if (dataGroupObject instanceof DG1File) {
                logDg1((DG1File) dataGroupObject, session.getOCRSession(),
                        session.getVIZImages(), nfLogger);
            } else if (dataGroupObject instanceof DG11File) {
                nfLogger.log((DG11File) dataGroupObject,
                        (DG1File) dataGroups.get(1));
            } else if (dataGroupObject instanceof nl.galtatia.euedl.lds.DG12File) {
                nfLogger.log((nl.galtatia.euedl.lds.DG12File) dataGroupObject,
                        session.getOCRSession() != null ? session.getOCRSession().getMRZ() : null);
            } else {
                if (dataGroupObject instanceof DataGroup) {
                    nfLogger.log((DataGroup) dataGroupObject,
                            encoded.get(fid));
                } else if (dataGroupObject instanceof DrivingLicenseFile) {
                    nfLogger.log((DrivingLicenseFile) dataGroupObject,
                            encoded.get(fid));
                } else {
                    logger.log(Level.WARNING, "Could not log DG" + fid);
                }
            }
        }
    }

    /**
     * Logs DG1 once against the OCR MRZ, then once for every ImageType against that image's VIZ
     * MRZ. Missing OCR or VIZ data is passed on as null rather than skipped.
     */
    private static void logDg1(DG1File dg1File, OCRSession ocrSession,
                               VIZImages vizImages, Loggable nfLogger) {
        String chipMrz =
                (ocrSession != null ? ocrSession.getMRZ() : null);
        nfLogger.log(dg1File, chipMrz);

        for (ImageType type : ImageType.values()) {
            String vizText = getVizImageText(vizImages, type);
            nfLogger.log(dg1File, type, vizText);
        }
    }

    /**
     * Returns null for every type when there are no VIZ images. An ImageType outside the three
     * handled cases is logged and also gives null.
     */
    private static String getVizImageText(VIZImages vizImages,
                                          ImageType type) {
        if (vizImages == null) {
            return null;
        }
        String vizText;
        switch (type) {
            case FRONT:
                vizText = getVizMrz(vizImages.getFrontVizImage());
                break;
            case BACK:
                vizText = getVizMrz(vizImages.getBackVizImage());
                break;
            case CUSTOM:
                vizText = getVizMrz(vizImages.getCustomVizImage());
                break;
            default:
                logger.warning("Unsupported image type " + type);
                vizText = null;
        }
        return vizText;
    }

    /**
     * Returns null when the image is missing or it has no OCR session.
     */
    private static String getVizMrz(VIZImage vizImage) {
        if (vizImage == null) {
            return null;
        }
        VIZOCRSession vizOcrSession =
                vizImage.getVIZOCRSession();
        if (vizOcrSession == null) {
            return null;
        }
        return vizOcrSession.getMRZ();
    }

    /**
     * Success means a final status of READING. The find time is documentStartMillis minus
     * nfcStartMillis; for example, 3500 minus 1000 gives 2500 ms. Read time and the counter reset
     * happen only on success. Extended-length support is recorded only when the read succeeded and
     * the feature was enabled.
     */
    private void logReadResult(ReaderStatus readerStatus) {
        boolean readSuccessful =
                readerStatus == ReaderStatus.READING;
        boolean extendedLengthAPDUSupported =
                readSuccessful && readRequest.getMRTDConfiguration()
                        .isExtendedLengthAPDUEnabled();
        RemoteLogger nfcRemoteLogger = RemoteLogger.getInstance(
                contextRef.get(), session);
        if (extendedLengthAPDUSupported) {
            nfcRemoteLogger.getInitChip()
                    .setExtendedLengthAPDUSupported(true);
        }
        nfcRemoteLogger.logChipRead(readSuccessful);
        nfcRemoteLogger.logNFCFindTime(documentStartMillis
                - nfcStartMillis);
        if (readSuccessful) {
            nfcRemoteLogger.logNFCReadTime(System.currentTimeMillis()
                    - documentStartMillis);
            // Reset counters on successful read
            readAttempts = 0;
            nfcStartMillis = 0;
        }
        // Creates the session's Chip lazily so the read result is always stored, even when nothing
        // else set a chip.
        Chip chip = session.getChip();
        if (chip == null) {
            chip = new Chip();
            session.setChip(chip);
        }
        chip.setChipRead(readSuccessful);
        if (extendedLengthAPDUSupported) {
            chip.setExtendedLengthAPDUSupported(true);
        }
    }

    /**
     * Status words are shorts, so widening to int sign-extends them. Masking with 0xFFFF restores
     * the unsigned value; for example, (short) 0x9000 is -28672, and masking gives 0x9000 (36864).
     */
    private static void logStatusWordCounts(Loggable nflogger, NFCReaderPhase phase,
                                     List<StatusWordCountEntry> statusWordCounts) {
        for (StatusWordCountEntry entry : statusWordCounts) {
            nflogger.logNFCCommunicationStatusCode(phase, 0xFFFF & entry.getStatusWord(),
                    entry.getCount());
        }
    }

    /**
     * Scans the counts in list order. Any word whose bits include all of 0x6700 sets the first
     * flag (for example 0x6700 or 0x6F00, but not 0x6C00), and a later 0x9000 sets the second. The
     * result also requires a max buffer block size above 256, so with extended length off (223) it
     * is always false.
     */
    private static boolean hasExtendedLengthFallback(ReaderConfig config,
                                                     List<StatusWordCountEntry> statusWordCounts) {
        boolean extendedLengthWarningBytesRemainingSeen = false;
        boolean extendedlengthErrorWrongOffsetSeen = false;
        for (StatusWordCountEntry entry : statusWordCounts) {
            short statusWord = entry.getStatusWord();
            if ((statusWord & 0x6700) == 0x6700) {
                extendedLengthWarningBytesRemainingSeen = true;
            }
            if (statusWord == (short) 0x9000 && extendedLengthWarningBytesRemainingSeen) {
                extendedlengthErrorWrongOffsetSeen = true;
            }
        }
        return config.getMaxBufferBlockSize()
                > 256
                && extendedlengthErrorWrongOffsetSeen;
    }

    /**
     * Translates the metadata support type into the logging enum. Null gives null, and any value
     * not listed is logged as a warning and also gives null.
     */
    private static NFCChipSupport toChipSupport(SupportType supportType) {
        if (supportType == null) {
            return null;
        }
        switch (supportType) {
            case NO_CHIP:
                return NFCChipSupport.NO_NFC_CHIP;
            case SUPPORTED:
                return NFCChipSupport.SUPPORTED;
            case UNKNOWN:
                return NFCChipSupport.UNKNOWN;
            case UNSUPPORTED:
                return NFCChipSupport.UNSUPPORTED;
            default:
                logger.warning("Unsupported support type " + supportType);
                return null;
        }
    }

    /**
     * Translates the metadata read location one to one. Null, or a value not listed, gives null,
     * and an unlisted value is also logged as a warning.
     */
    private static NFCReadLocation toReadLocation(ReadLocationInfo readLocationInfo) {
        if (readLocationInfo == null) {
            return null;
        }
        switch (readLocationInfo) {
            case DL_MIDDLE:
                return NFCReadLocation.DL_MIDDLE;
            case ID_MIDDLE:
                return NFCReadLocation.ID_MIDDLE;
            case PASSPORT_FRONT_LOW:
                return NFCReadLocation.PASSPORT_FRONT_LOW;
            case PASSPORT_FRONT_MIDDLE:
                return NFCReadLocation.PASSPORT_FRONT_MIDDLE;
            case PASSPORT_INNER_BACK_MIDDLE:
                return NFCReadLocation.PASSPORT_INNER_BACK_MIDDLE;
            default:
                logger.warning("Unsupported read location info " + readLocationInfo);
                return null;
        }
    }

    /**
     * Translates the metadata access control limitation one to one. Null, or a value not listed,
     * gives null, and an unlisted value is also logged as a warning.
     */
    private static AccessControlLimitation toAccessControlLimitation(AccessControlLimitationType type) {
        if (type == null) {
            return null;
        }
        switch (type){
            case NO_BAC:
                return AccessControlLimitation.NO_BAC;
            case NO_PACE:
                return AccessControlLimitation.NO_PACE;
            case NONE:
                return AccessControlLimitation.NONE;
            case UNKNOWN:
                return AccessControlLimitation.UNKNOWN;
            default:
                logger.warning("Unsupported access control limitation type " + type);
                return null;
        }
    }
}
