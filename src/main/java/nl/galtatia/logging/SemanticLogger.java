/*
 * Records the outcome of a document-reading session into two parallel trees. One is the LogMessage
 * of the logging data model; the other is a ReadIDSession of the mrtd model, which is filled when
 * model-side data is given. Each log method lazily builds any missing branches through the getInit
 * helpers, copies or projects its input through one of the injected projectors, and returns this,
 * allowing chained calls. Most updates sit between the beforeChange and afterChange hooks, which
 * subclasses may override and which may replace the held LogMessage. Most log methods catch
 * failures and route them to log(Level, String, Throwable), which writes a logger record and adds
 * an exception item instead of throwing.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.DocumentMetadata;
import nl.galtatia.logging.data.LogMessage;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCount;
import nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.VIZ;
import nl.galtatia.logging.data.VIZCapture;
import nl.galtatia.logging.data.VIZCaptureResult;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.logging.data.lds.datagroups.icao.ICAODG1;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.MRTDConfigurationPreferences;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VIZImages;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.DG14File;
import org.jmrtd.lds.icao.DG15File;
import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.icao.DG7File;

/**
 * The implementation of the Loggable interface.
 */
public class SemanticLogger implements Loggable {

    /**
     * Optional mrtd-model session. It stays null until a constructor or setReadIDSession supplies
     * one, or until a model-side write creates it through getInitReadIDSession; the exception
     * paths only add to it when it is already non-null.
     */
    private ReadIDSession readIDSession;
    /**
     * Fixed at INFO and only reported by getLogLevel; isLoggable asks the logger instead, so this
     * value filters nothing in this class.
     */
    private final Level logLevel = Level.INFO;
    /**
     * The logging-model tree being filled; may be null until the first write, and beforeChange or
     * afterChange may swap it for another instance.
     */
    private LogMessage logMessage;
    /**
     * Receives plain log records and errors thrown by the hooks; replaceable through setLogger,
     * which rejects null, so it is non-null after construction.
     */
    private java.util.logging.Logger logger;
    /**
     * The projectors and helpers below are all supplied through the package-private constructor;
     * the public constructors pass the default create() implementations.
     */
    private final ProjectionSupport projectionSupport;
    private final MiscProjector miscProjector;
    private final ICAODataGroupsProjector icaoDataGroupsProjector;
    private EDLDataGroupsProjector edlDataGroupsProjector;
    private AccessControlProjector accessControlProjector;
    private final VerificationProjector verificationProjector;
    private final VIZProjector vizProjector;

    /**
     * Creates a logger.
     */
    protected SemanticLogger() {
        // Delegates with a null LogMessage; the message is then created on the first write by
        // getInitLogMessage.
        this((LogMessage) null);
    }

    /**
     * Creates a logger with an existing logmessage.
     * 
     * @param log
     *            the existing logmessage.
     */
    public SemanticLogger(LogMessage log) {
        // No ReadIDSession is given, so mrtd-model fields appear only once a model-side log call
        // creates a session through getInitReadIDSession.
        this(log,
                null,
                ProjectionSupport.create(),
                MiscProjector.create(),
                ICAODataGroupsProjector.create(),
                EDLDataGroupsProjector.create(),
                AccessControlProjector.create(),
                VerificationProjector.create(),
                VIZProjector.create());
    }

    /**
     * Creates a logger with an existing logmessage.
     * 
     * @param log
     *            the existing logmessage.
     * @param mrtdLog
     *            the existing read id session.
     */
    public SemanticLogger(final LogMessage log, final ReadIDSession mrtdLog) {
        this(log,
                mrtdLog,
                ProjectionSupport.create(),
                MiscProjector.create(),
                ICAODataGroupsProjector.create(),
                EDLDataGroupsProjector.create(),
                AccessControlProjector.create(),
                VerificationProjector.create(),
                VIZProjector.create());
    }

    /**
     * Creates a logger with the given projector implementations.
     *
     * @param accessControlProjector
     *            the AccessControlProjector implementation to be used
     * @param icaoDataGroupsProjector
     *            the ICAODataGroupsProjector implementation to be used
     * @param edlDataGroupsProjector
     *            the EDLDataGroupsProjector implementation to be used
     * @param log
     *            the LogMessage to write to
     * @param miscProjector
     *            the MiscProjector implementation to be used
     * @param mrtdLog
     *            the optional ReadIDSession
     * @param projectionSupport
     *            the ProjectionSupport implementation to be used
     * @param verificationProjector
     *            the VerificationProjector to use
     * @param vIZProjector
     *            the VIZProjector to use
     */
    SemanticLogger(final LogMessage log, final ReadIDSession mrtdLog, final ProjectionSupport projectionSupport,
                   final MiscProjector miscProjector, final ICAODataGroupsProjector icaoDataGroupsProjector,
                   final EDLDataGroupsProjector edlDataGroupsProjector, final AccessControlProjector accessControlProjector,
                   final VerificationProjector verificationProjector, final VIZProjector vIZProjector) {
        // The logger name is fixed to this class, so every instance writes to the same named
        // java.util.logging logger until setLogger replaces it.
        logMessage = log;
        logger = java.util.logging.Logger.getLogger(SemanticLogger.class.getName());
        this.projectionSupport = projectionSupport;
        this.miscProjector = miscProjector;
        this.icaoDataGroupsProjector = icaoDataGroupsProjector;
        this.edlDataGroupsProjector = edlDataGroupsProjector;
        this.accessControlProjector = accessControlProjector;
        this.verificationProjector = verificationProjector;
        vizProjector = vIZProjector;
        // Called last and through the public setter, so a subclass overriding setReadIDSession
        // sees all other fields already assigned.
        setReadIDSession(mrtdLog);
    }

    /**
     * A hook for classes extending this base class to do coding after setting
     * any element to the logmessage.
     *
     * @param log
     *            the logmessage
     * @return the logmessage; typically the one that is offered
     */
    protected LogMessage afterChange(final LogMessage log) {
        // Whatever is returned becomes the logMessage field, so returning null makes the next
        // getInitLogMessage call start a fresh, empty LogMessage.
        return log;
    }

    /**
     * A hook for classes extending this base class to do coding before setting
     * any element to the logmessage.
     *
     * @param log
     *            the logmessage
     * @return the logmessage; typically the one that is offered
     */
    protected LogMessage beforeChange(final LogMessage log) {
        // Same contract as afterChange: the return value replaces the field, and an exception
        // thrown here is caught by runBeforeChange and logged as SEVERE instead of stopping the
        // update.
        return log;
    }

    /**
     * Just sets the java.util.logging.Logger that this logger sends
     * messages to.
     *
     * @param logger
     *            the java.util.logging.Logger to be  sending messages to.
     */
    protected void setLogger(final java.util.logging.Logger logger) {
        // Rejects null so that every later logger.log and isLoggable call has a target.
        Objects.requireNonNull(logger, "Logger should not be null");
        this.logger = logger;
    }

    /**
     * Sets an existing read id session.
     *
     * @param session
     *            the existing session
     */
    public void setReadIDSession(final ReadIDSession session) {
        // Replaces any session, including one created lazily; null is accepted and makes the next
        // model-side write create a new session with a fresh id.
        readIDSession = session;
    }

    // Package private
    void runAfterChange() {
        // On failure the field keeps its previous value, because the assignment only happens when
        // afterChange returns. The error goes straight to the logger rather than to the exception
        // items, so it cannot loop back into log(Level, String, Throwable), which itself calls
        // this method.
        try {
            logMessage = afterChange(logMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in calling afterChange implementation", e);
        }
    }

    /**
     * Counterpart of runAfterChange, called at the start of an update; it wraps beforeChange the
     * same way and keeps the old field value when the hook throws.
     */
    void runBeforeChange() {
        try {
            logMessage = beforeChange(logMessage);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in calling beforeChange implementation", e);
        }
    }

    @Override
    public Boolean equalsUnlessNull(final String string, final String other) {
        // Delegates to ProjectionSupport.stringsEqual and converts its result with toBoolean; the
        // outcome for null inputs is decided there.
        return projectionSupport.stringsEqual(string, other).toBoolean();
    }

    /**
     * The getInit helpers share one pattern: read a node, create and attach an empty one when it
     * is null, and return it, so repeated calls return the same instance. Each relies on its
     * parent helper, here getInitLogMessage, having already stored the parent before the direct
     * logMessage access.
     */
    public Chip getInitChip() {
        Chip chip = getInitLogMessage().getChip();
        if (chip == null) {
            chip = new Chip();
            logMessage.setChip(chip);
        }
        return chip;
    }

    Document getInitDocument() {
        Document doc = getInitLogMessage().getDocument();
        if (doc == null) {
            doc = new Document();
            logMessage.setDocument(doc);
        }
        return doc;
    }

    /**
     * Builds the path LogMessage, Document, DG1 in that order; logMessage.getDocument() is
     * non-null here because getInitDocument has just attached a Document.
     */
    public ICAODG1 getInitDg1() {
        ICAODG1 dg1 = getInitDocument().getDg1();
        if (dg1 == null) {
            dg1 = new ICAODG1();
            logMessage.getDocument().setDg1(dg1);
        }
        return dg1;
    }

    DocumentMetadata getInitDocumentMetadata() {
        DocumentMetadata documentMetadata = getInitLogMessage().getDocumentMetadata();
        if (documentMetadata == null) {
            documentMetadata = new DocumentMetadata();
            logMessage.setDocumentMetadata(documentMetadata);
        }
        return documentMetadata;
    }

    /**
     * Model-side twin of getInitDocumentMetadata; calling it also creates the ReadIDSession, with
     * a random session id, if none exists.
     */
    nl.galtatia.mrtd.model.DocumentMetadata getInitDocumentMetadataModel() {
        nl.galtatia.mrtd.model.DocumentMetadata documentMetadata = getInitReadIDSession().getDocumentMetadata();
        if (documentMetadata == null) {
            documentMetadata = new nl.galtatia.mrtd.model.DocumentMetadata();
            getInitReadIDSession().setDocumentMetadata(documentMetadata);
        }
        return documentMetadata;
    }

    NFC getInitNfc() {
        NFC nfc = getInitLogMessage().getNFC();
        if (nfc == null) {
            nfc = new NFC();
            logMessage.setNFC(nfc);
        }
        return nfc;
    }

    /**
     * Besides the NFC node, this also guarantees a performance-metrics object. The phase-metrics
     * log method relies on this when it writes into nfcModel.getNfcPerformanceMetrics() without a
     * null check.
     */
    nl.galtatia.mrtd.model.NFC getInitNfcModel() {
        nl.galtatia.mrtd.model.NFC nfc = getInitReadIDSession().getNFC();
        if (nfc == null) {
            nfc = new nl.galtatia.mrtd.model.NFC();
            readIDSession.setNFC(nfc);
        }
        if (nfc.getNfcPerformanceMetrics() == null) {
            nfc.setNfcPerformanceMetrics(new NFCPerformanceMetrics());
        }
        return nfc;
    }

    Lib getInitLibModel() {
        Lib lib = getInitReadIDSession().getLib();
        if (lib == null) {
            lib = new Lib();
            readIDSession.setLib(lib);
        }
        return lib;
    }

    nl.galtatia.logging.data.Lib getInitLib() {
        nl.galtatia.logging.data.Lib lib = getInitLogMessage().getLib();
        if (lib == null) {
            lib = new nl.galtatia.logging.data.Lib();
            logMessage.setLib(lib);
        }
        return lib;
    }

    /**
     * Goes through getInitLibModel, so the chain ReadIDSession, Lib, preferences is built top-down
     * in one call.
     */
    MRTDConfigurationPreferences getInitMrtdConfigurationPreferencesModel() {
        Lib lib = getInitLibModel();
        MRTDConfigurationPreferences prefs = lib.getMRTDConfigurationPreferences();
        if (prefs == null) {
            prefs = new MRTDConfigurationPreferences();
            lib.setMRTDConfigurationPreferences(prefs);
        }
        return prefs;
    }

    /**
     * Logging-side twin, building LogMessage, Lib and preferences in turn.
     */
    nl.galtatia.logging.data.MRTDConfigurationPreferences getInitMrtdConfigurationPreferences() {
        nl.galtatia.logging.data.Lib lib = getInitLib();
        nl.galtatia.logging.data.MRTDConfigurationPreferences prefs = lib.getMRTDConfigurationPreferences();
        if (prefs == null) {
            prefs = new nl.galtatia.logging.data.MRTDConfigurationPreferences();
            lib.setMRTDConfigurationPreferences(prefs);
        }
        return prefs;
    }

    public VIZ getInitViz() {
        VIZ viz = getInitLogMessage().getViz();
        if (viz == null) {
            viz = new VIZ();
            logMessage.setViz(viz);
        }
        return viz;
    }

    /**
     * Front, back and custom captures sit under one VIZ node; each helper creates only its own
     * branch and leaves the other two as they are.
     */
    public VIZCapture getInitFrontVizCapture() {
        VIZCapture front = getInitViz().getFront();
        if (front == null) {
            front = new VIZCapture();
            logMessage.getViz().setFront(front);
        }
        return front;
    }

    public VIZCapture getInitBackVizCapture() {
        VIZCapture back = getInitViz().getBack();
        if (back == null) {
            back = new VIZCapture();
            logMessage.getViz().setBack(back);
        }
        return back;
    }

    public VIZCapture getInitCustomVizCapture() {
        VIZCapture custom = getInitViz().getCustom();
        if (custom == null) {
            custom = new VIZCapture();
            logMessage.getViz().setCustom(custom);
        }
        return custom;
    }

    /**
     * The readIDSession.getViz() call is non-null here because getInitVizModel has just stored a
     * VIZ in the session.
     */
    public nl.galtatia.mrtd.model.VIZCapture getInitFrontVizCaptureModel() {
        nl.galtatia.mrtd.model.VIZCapture front = getInitVizModel().getFront();
        if (front == null) {
            front = new nl.galtatia.mrtd.model.VIZCapture();
            readIDSession.getViz().setFront(front);
        }
        return front;
    }

    public nl.galtatia.mrtd.model.VIZCapture getInitBackVizCaptureModel() {
        nl.galtatia.mrtd.model.VIZCapture back = getInitVizModel().getBack();
        if (back == null) {
            back = new nl.galtatia.mrtd.model.VIZCapture();
            readIDSession.getViz().setBack(back);
        }
        return back;
    }

    public nl.galtatia.mrtd.model.VIZCapture getInitCustomVizCaptureModel() {
        nl.galtatia.mrtd.model.VIZCapture custom = getInitVizModel().getCustom();
        if (custom == null) {
            custom = new nl.galtatia.mrtd.model.VIZCapture();
            readIDSession.getViz().setCustom(custom);
        }
        return custom;
    }

    /**
     * The result helpers chain through the capture helpers, so asking for a result builds VIZ, the
     * capture and the result in a single call.
     */
    public VIZCaptureResult getInitFrontVizCaptureResult() {
        VIZCaptureResult captureResult = getInitFrontVizCapture().getResult();
        if (captureResult == null) {
            captureResult = new VIZCaptureResult();
            logMessage.getViz().getFront().setResult(captureResult);
        }
        return captureResult;
    }

    public VIZCaptureResult getInitBackVizCaptureResult() {
        VIZCaptureResult captureResult = getInitBackVizCapture().getResult();
        if (captureResult == null) {
            captureResult = new VIZCaptureResult();
            logMessage.getViz().getBack().setResult(captureResult);
        }
        return captureResult;
    }

    public VIZCaptureResult getInitCustomVizCaptureResult() {
        VIZCaptureResult captureResult = getInitCustomVizCapture().getResult();
        if (captureResult == null) {
            captureResult = new VIZCaptureResult();
            logMessage.getViz().getCustom().setResult(captureResult);
        }
        return captureResult;
    }

    public nl.galtatia.mrtd.model.VIZ getInitVizModel() {
        nl.galtatia.mrtd.model.VIZ viz = getInitReadIDSession().getViz();
        if (viz == null) {
            viz = new nl.galtatia.mrtd.model.VIZ();
            readIDSession.setViz(viz);
        }
        return viz;
    }

    /**
     * A new VIZImages is created with three null arguments; logFront, logBack and logCustom each
     * set one image slot.
     */
    public VIZImages getInitVizImages() {
        VIZImages images = getInitReadIDSession().getVIZImages();
        if (images == null) {
            images = new VIZImages(null, null, null);
            readIDSession.setVIZImages(images);
        }
        return images;
    }

    /**
     * The only place a ReadIDSession is created here; its session id is a fresh random UUID
     * string.
     */
    private ReadIDSession getInitReadIDSession() {
        if (readIDSession == null) {
            readIDSession = new ReadIDSession();
            readIDSession.setSessionId(UUID.randomUUID().toString());
        }
        return readIDSession;
    }

    /**
     * Returns the log level.
     *
     * @return the (fixed) logLevel that can be used in java.util.logging
     */
    public Level getLogLevel() {
        return logLevel;
    }

    /**
     * @return the (wrapped) logMessage
     */
    public LogMessage getLogMessage() {
        // Returns the field as is: null if nothing was logged and no message was passed in,
        // otherwise whatever instance the hooks last returned.
        return logMessage;
    }

    @Override
    public boolean isLoggable(final java.util.logging.Level level) {
        // A null level counts as not loggable, so log(Level, ...) calls with null record nothing
        // at all.
        if (level == null) {
            return false;
        }
        return logger.isLoggable(level);
    }

    /**
     * Checks whether a string is null or empty.
     *
     * @param value
     *            the string to be used for checking
     * @return true iff null or empty
     */
    @Override
    public boolean isNullOrEmpty(String value) {
        // Delegates to ProjectionSupport.isBlank, so the exact test, such as whether
        // whitespace-only text counts, is decided there.
        return projectionSupport.isBlank(value);
    }

    @Override
    public Loggable log(final AccessControlStatus accessControlStatus) {

        // A null status skips the update but still runs afterChange; some other methods, such as
        // log(VerificationStatus), return without any hook on null.
        if (accessControlStatus == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // The projector writes into the status node the chip already holds; this method does
            // not create that node.
            accessControlProjector.project(accessControlStatus, getInitChip().getAccessControlStatus());

        } catch (Exception e) {
            // Errors are recorded through log(Level, String, Throwable), which adds an exception
            // item; the finally block still runs afterChange.
            log(Level.SEVERE, "Exception in log(AccessControlStatus)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final ChipType[] chipTypes) {
        try {
            runBeforeChange();
            Chip chip = getInitChip();
            // Null clears the stored types. Otherwise a copy is sorted, so the caller's array
            // keeps its order while the stored array follows the enum's declaration order whatever
            // order the caller used.
            if (chipTypes == null) {
                chip.setChipTypes(null);
            } else {
                ChipType[] sorted = Arrays.copyOf(chipTypes, chipTypes.length);
                Arrays.sort(sorted);
                chip.setChipTypes(sorted);

            }
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(ChipType[])", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable log(final DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // Stores the given instance itself, replacing any previous DeviceInfo; only the
            // logging side is written.
            getInitLogMessage().setDeviceInfo(deviceInfo);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(DeviceInfo)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final Document document) {
        if (document == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // Replaces the whole Document, including any data groups already projected into it by
            // the LDS and EDL methods.
            getInitLogMessage().setDocument(document);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(Document)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final DrivingLicenseFile drivingLicenseFile, byte... input) {

        // Null returns before any hook runs, unlike the null cases that call runAfterChange.
        if (drivingLicenseFile == null) {
            return this;
        }

        try {
            runBeforeChange();

            // Document
            Document document = getInitDocument();

            // Each instanceof branch projects one data group and returns; a return inside try
            // still passes through finally, so afterChange runs. Because the Document is created
            // before dispatch, an unmatched file type still leaves an empty Document behind.
            if (drivingLicenseFile instanceof nl.galtatia.euedl.lds.DG1File) {
                document.setEdldg1((nl.galtatia.logging.data.lds.datagroups.edl.EDLDG1)
                        edlDataGroupsProjector.createDG1((nl.galtatia.euedl.lds.DG1File) drivingLicenseFile).unwrap());
                return this;
            }

            if (drivingLicenseFile instanceof nl.galtatia.euedl.lds.DG5File) {
                document.setEdldg5((nl.galtatia.logging.data.lds.datagroups.edl.EDLDG5)
                        edlDataGroupsProjector.createDG5((nl.galtatia.euedl.lds.DG5File) drivingLicenseFile).unwrap());
                return this;
            }

            if (drivingLicenseFile instanceof nl.galtatia.euedl.lds.DG11File) {
                document.setEdldg11((nl.galtatia.logging.data.lds.datagroups.edl.EDLDG11)
                        edlDataGroupsProjector.createDG11((nl.galtatia.euedl.lds.DG11File) drivingLicenseFile).unwrap());
                return this;
            }

            // DG12 is delegated to the overload that takes a hash algorithm, passing null. That
            // call runs its own hook pair, so afterChange runs once more here in finally.
            if (drivingLicenseFile instanceof nl.galtatia.euedl.lds.DG12File) {
                return log((nl.galtatia.euedl.lds.DG12File) drivingLicenseFile, (String) null);
            }

            // COM is the last case and falls through to the shared return; file types other than
            // DG1, DG5, DG11, DG12 and COM set nothing.
            if (drivingLicenseFile instanceof nl.galtatia.euedl.lds.COMFile) {
                document.setEdlEFCOM((nl.galtatia.logging.data.lds.datagroups.edl.EDLEFCOM)
                        edlDataGroupsProjector.createCOM((nl.galtatia.euedl.lds.COMFile) drivingLicenseFile).unwrap());
            }

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(DrivingLicenseFile, byte...)", e);

        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final LDSFile ldsFile, byte... input) {
        // No roles are passed; the overload uses roles only in its SOD branch.
        return log(ldsFile, null, input);
    }

    @Override
    public Loggable log(final LDSFile ldsFile, final Set<String> roles, byte... input) {

        // Null returns without any hook.
        if (ldsFile == null) {
            return this;
        }

        try {
            runBeforeChange();

            // Unlike the driving-licence variant, the Document is created only inside a matching
            // branch, so an unmatched LDS file type changes nothing apart from running the hooks.
            if (ldsFile instanceof DG2File) {
                getInitDocument().setDg2((nl.galtatia.logging.data.lds.datagroups.icao.ICAODG2)
                        icaoDataGroupsProjector.projectDG2((DG2File) ldsFile).unwrap());
                return this;
            }

            if (ldsFile instanceof DG7File) {
                getInitDocument().setDg7((nl.galtatia.logging.data.lds.datagroups.icao.ICAODG7)
                        icaoDataGroupsProjector.projectDG7((DG7File) ldsFile).unwrap());
                return this;
            }

            if (ldsFile instanceof org.jmrtd.lds.icao.DG12File) {
                getInitDocument().setDg12((nl.galtatia.logging.data.lds.datagroups.icao.ICAODG12)
                        icaoDataGroupsProjector.projectDG12((org.jmrtd.lds.icao.DG12File) ldsFile).unwrap());
                return this;
            }

            // DG14, DG15 and SOD also receive the raw input bytes, while DG2, DG7, DG12 and COM
            // are projected from the parsed file alone.
            if (ldsFile instanceof DG14File) {
                getInitDocument().setDg14((nl.galtatia.logging.data.lds.datagroups.icao.ICAODG14)
                        icaoDataGroupsProjector.projectDG14(input, (DG14File) ldsFile).unwrap());
                return this;
            }

            if (ldsFile instanceof DG15File) {
                getInitDocument().setDg15((nl.galtatia.logging.data.lds.datagroups.icao.ICAODG15)
                        icaoDataGroupsProjector.projectDG15(input, (DG15File) ldsFile).unwrap());
                return this;

            }

            if (ldsFile instanceof org.jmrtd.lds.icao.COMFile) {
                getInitDocument().setEFCOM((nl.galtatia.logging.data.lds.datagroups.icao.ICAOEFCOM)
                        icaoDataGroupsProjector.projectCOM((org.jmrtd.lds.icao.COMFile) ldsFile).unwrap());
                return this;

            }

            // SOD goes through the verification projector together with roles, not through the
            // data-group projector.
            if (ldsFile instanceof SODFile) {
                getInitDocument().setEFSOD((nl.galtatia.logging.data.lds.datagroups.EFSOD)
                        verificationProjector.projectSOD(input, (SODFile) ldsFile, roles).unwrap());
            }

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(LDSFile, Set<String>, byte...)", e);

        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final java.util.logging.Level level, final String message, final Throwable throwable) {

        // The logger's level decides everything: when the level is filtered out, neither a log
        // record nor an exception item is produced.
        if (!isLoggable(level)) {
            return this;
        }

        try {
            // The plain record is written before beforeChange, so it appears even if the later
            // conversion fails.
            logger.log(level, message, throwable);

            runBeforeChange();
            // Conversion may yield nothing, in which case no item is added; when present, the item
            // goes to the LogMessage list, which is created on demand.
            Optional<nl.galtatia.logging.data.ExceptionLogItem> logItemO = projectionSupport.toExceptionLogItem(throwable, message, level);
            if (logItemO.isPresent()) {
                getInitExceptionLogItems().add(logItemO.get());
            }

            // Also for the ReadIDSession, if present
            if (readIDSession != null) {
                // The session is not created here; the getInitReadIDSession call just returns the
                // existing one, and its getExceptions list is added to directly.
                Optional<nl.galtatia.mrtd.model.ExceptionLogItem> exceptionLogItemO = projectionSupport.toMrtdExceptionLogItem(throwable, message, level);
                if (exceptionLogItemO.isPresent()) {
                    getInitReadIDSession().getExceptions().add(exceptionLogItemO.get());
                }
            }

        } catch (Exception e) {
            // Failures here go only to the logger, not back into this method, so an error while
            // recording an error cannot recurse.
            logger.log(Level.SEVERE, "Exception in log(Level, String, Throwable)", e);

        } finally {
            runAfterChange();
        }

        return this;
    }

    /**
     * Every write path reaches the field through this helper, so a null message from a constructor
     * or a hook is replaced by a new empty LogMessage on the next write.
     */
    LogMessage getInitLogMessage() {
        if (logMessage == null) {
            logMessage = new LogMessage();
        }
        return logMessage;
    }

    @Override
    public Loggable log(final java.util.logging.Level level, final Throwable throwable) {
        // The level check repeats the one in the delegate; the message passed on is an empty
        // string.
        if (!isLoggable(level)) {
            return this;
        }
        return log(level, "", throwable);
    }

    @Override
    public Loggable log(final MRZOCR mrzOCR) {
        if (mrzOCR == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();

            getInitLogMessage().setMRZOCR(mrzOCR);
            // afterChange is applied directly here and again by runAfterChange in finally. An
            // exception from this direct call is caught below and recorded as an exception item,
            // unlike one from the wrapped call.
            logMessage = afterChange(logMessage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(MRZOCR)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable logFront(final nl.galtatia.mrtd.model.VIZCapture vizCapture, VIZImage vizImage) {
        // A null capture returns without hooks. A null image is still stored in VIZImages,
        // replacing any earlier front image, and projectImage then returns early.
        if (vizCapture == null) {
            return this;
        }

        try {
            runBeforeChange();
            // The capture is stored on the model side first; projectImage then carries OCR
            // session, quality and feature data into the logging-side front capture.
            getInitVizModel().setFront(vizCapture);
            getInitVizImages().setFrontVizImage(vizImage);
            projectImage(ImageType.FRONT, vizCapture, vizImage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logFront(VIZCapture, mrz)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable logBack(final nl.galtatia.mrtd.model.VIZCapture vizCapture, VIZImage vizImage) {
        if (vizCapture == null) {
            return this;
        }

        try {
            runBeforeChange();
            // Same steps as logFront, applied to the back slot of both trees.
            getInitVizModel().setBack(vizCapture);
            getInitVizImages().setBackVizImage(vizImage);
            projectImage(ImageType.BACK, vizCapture, vizImage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logBack(VIZCapture, mrz)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable logCustom(final nl.galtatia.mrtd.model.VIZCapture vizCapture, VIZImage vizImage) {
        if (vizCapture == null) {
            return this;
        }

        try {
            runBeforeChange();
            getInitVizModel().setCustom(vizCapture);
            getInitVizImages().setCustomVizImage(vizImage);
            projectImage(ImageType.CUSTOM, vizCapture, vizImage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logCustom(VIZCapture, mrz)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    /**
     * Projects image data to a vizCapture and optionally to a VIZCaptureResult
     *
     * @param imageType
     *            the imageType
     * @param vizCapture
     *            the vizCapture
     * @param vizImage
     *            the data
     */
    public void projectImage(ImageType imageType, nl.galtatia.mrtd.model.VIZCapture vizCapture, VIZImage vizImage) {
        // Both guards return silently; vizCapture itself is not checked here and is passed to the
        // projector as given.
        if (imageType == null) {
            return;
        }
        if (vizImage == null) {
            return;
        }

        // The target comes from getVizCapture, which creates the logging-side capture for this
        // image type. The value of unwrap() is not kept, so this line changes state only through
        // what the projector does with that target.
        vizProjector.from(vizCapture, vizImage.getVIZOCRSession(), getVizCapture(imageType)).unwrap();

        // For FRONT, BACK and CUSTOM this returns a result, creating it if needed; null comes only
        // from the default branch.
        VIZCaptureResult captureResult = getVizCaptureResult(imageType);
        if (captureResult == null) {
            return;
        }

        // Quality criteria and features are projected separately and set on the result, replacing
        // any earlier values.
        captureResult.setQualityCriteria(vizProjector.from(vizImage.getQualityCriteria()).unwrap());
        captureResult.setFeatures(vizProjector.from(vizImage.getFeatures()).unwrap());

    }

    /**
     * Declared final, so subclasses cannot redirect where image data is projected; the default
     * branch returns null for any constant not listed.
     */
    final VIZCapture getVizCapture(ImageType imageType) {
        if (imageType == null) {
            return null;
        }
        switch (imageType) {
            case FRONT:
                return getInitFrontVizCapture();
            case BACK:
                return getInitBackVizCapture();
            case CUSTOM:
                return getInitCustomVizCapture();
            default:
                return null;

        }
    }

    final VIZCaptureResult getVizCaptureResult(ImageType imageType) {
        if (imageType == null) {
            return null;
        }
        switch (imageType) {
            case FRONT:
                return getInitFrontVizCaptureResult();
            case BACK:
                return getInitBackVizCaptureResult();
            case CUSTOM:
                return getInitCustomVizCaptureResult();
            default:
                return null;

        }
    }

    @Override
    public Loggable log(String source, final MRZOCR mrzOCR) {
        // Null OCR data runs afterChange only.
        if (mrzOCR == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // Unlike log(MRZOCR), the input is projected together with its source before being
            // stored; afterChange is again applied directly as well as in finally.
            getInitLogMessage().setMRZOCR(projectionSupport.from(source, mrzOCR).unwrap());
            logMessage = afterChange(logMessage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(final String, MRZOCR)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(nl.galtatia.euedl.lds.DG12File dg12File, final String hashAlgorithm) {

        // Null returns without hooks.
        if (dg12File == null) {
            return this;
        }

        try {
            runBeforeChange();

            // hashAlgorithm may be null, as when this is called from the DrivingLicenseFile
            // dispatch; how the projector treats that is decided there.
            getInitDocument().setEdldg12((nl.galtatia.logging.data.lds.datagroups.edl.EDLDG12)
                    edlDataGroupsProjector.createDG12(dg12File, hashAlgorithm).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.euedl.lds.DG12File,String)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable log(App app) {

        if (app == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            getInitLogMessage().setApp(app);
        } catch (Exception e) {
            log(Level.SEVERE, "log(nl.galtatia.logging.data.App)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final nl.galtatia.logging.data.Lib lib) {
        if (lib == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // Replaces the logging-side Lib, including any configuration preferences set earlier
            // through getInitMrtdConfigurationPreferences.
            getInitLogMessage().setLib(lib);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.Lib)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final nl.galtatia.mrtd.model.App app) {
        if (app == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // Only the logging side is written; unlike the model Lib and DeviceInfo overloads, the
            // model App is not stored in the ReadIDSession.
            getInitLogMessage().setApp(miscProjector.from(app).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception log(nl.galtatia.mrtd.model.App)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final nl.galtatia.mrtd.model.ChipType[] types) {

        try {
            runBeforeChange();

            Chip chip = getInitChip();

            // Null clears the types and returns; the return is inside try, so afterChange still
            // runs.
            if (types == null) {
                chip.setChipTypes(null);
                return this;
            }

            List<ChipType> converted = toChipTypes(types);

            // If no element could be converted, the existing chip types are kept rather than
            // cleared. For example, an array whose two elements both map to empty leaves the
            // previous value in place.
            if (converted.isEmpty()) {
                return this;
            }

            // Sorted into the enum's declaration order, as in the logging-model overload.
            ChipType[] array = converted.toArray(new ChipType[converted.size()]);
            Arrays.sort(array);
            chip.setChipTypes(array);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception log(nl.galtatia.mrtd.model.ChipType[])", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    /**
     * Keeps input order and drops every element for which fromChipType returns empty; a null
     * element is handed to the projector as is.
     */
    private List<ChipType> toChipTypes(final nl.galtatia.mrtd.model.ChipType[] types) {
        List<ChipType> converted = new ArrayList<>();
        for (nl.galtatia.mrtd.model.ChipType type : types) {
            Optional<ChipType> chipType = miscProjector.fromChipType(type);
            if (chipType.isPresent()) {
                converted.add(chipType.get());
            }
        }
        return converted;
    }

    @Override
    public Loggable log(final nl.galtatia.mrtd.model.DeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // The model instance is kept as given in the session, creating the session if needed,
            // while the LogMessage receives its projection.
            getInitReadIDSession().setDeviceInfo(deviceInfo);
            getInitLogMessage().setDeviceInfo(miscProjector.from(deviceInfo).unwrap());

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.DeviceInfo)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final nl.galtatia.mrtd.model.ExceptionLogItem exceptionLogItem) {

        // Null returns without hooks.
        if (exceptionLogItem == null) {
            return this;
        }

        try {
            runBeforeChange();

            // Project to the logging data model
            Optional<nl.galtatia.logging.data.ExceptionLogItem> logItem = projectionSupport.toLogItem(exceptionLogItem);
            // Projection may yield nothing; the original model item is still added to an existing
            // session regardless.
            if (logItem.isPresent()) {
                getInitExceptionLogItems().add(logItem.get());
            }

            // The session is not created for an exception item, so without one the model item is
            // kept only in its projected form.
            if (readIDSession != null) {
                readIDSession.getExceptions().add(exceptionLogItem);
            }

        } catch (Exception e) {
            // Failures go straight to the logger instead of back through log(Level, String,
            // Throwable), so they are not recorded as exception items.
            logger.log(Level.SEVERE, "log(nl.galtatia.mrtd.model.ExceptionLogItem)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final nl.galtatia.mrtd.model.Lib lib) {
        if (lib == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // The model Lib is stored as is and projected for the logging side; this replaces any
            // preferences set earlier on the Lib of either tree.
            getInitReadIDSession().setLib(lib);
            getInitLogMessage().setLib(miscProjector.from(lib).unwrap());

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(final nl.galtatia.mrtd.model.Lib)", e);

        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final org.jmrtd.lds.icao.DG11File dg11File, final org.jmrtd.lds.icao.DG1File dg1File) {
        // Only DG11 is required; dg1File may be null and is handed to the projector with it.
        if (dg11File == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            getInitDocument().setDg11((nl.galtatia.logging.data.lds.datagroups.icao.ICAODG11)
                    icaoDataGroupsProjector.projectDG11(dg11File, dg1File).unwrap());
            logMessage = afterChange(logMessage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(org.jmrtd.lds.icao.DG11File, org.jmrtd.lds.icao.DG1File)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final org.jmrtd.lds.icao.DG1File dg1File, final String mrz) {
        // Delegates with no document part.
        return log(dg1File, null, mrz);
    }

    @Override
    public Loggable log(final org.jmrtd.lds.icao.DG1File dg1File, final ImageType documentPart, final String mrz) {
        if (dg1File == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // beforeChange therefore runs twice for this update: once guarded by runBeforeChange
            // and once directly, where an exception is caught below and recorded. afterChange is
            // likewise applied twice.
            logMessage = beforeChange(logMessage);
            ICAODG1 dg1 = getInitDg1();
            // The existing DG1 node is handed to the projector; any return value is not used.
            icaoDataGroupsProjector.projectDG1(dg1File, dg1, documentPart, mrz);
            logMessage = afterChange(logMessage);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(org.jmrtd.lds.icao.DG1File, String)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final VerificationStatus verificationStatus) {

        // Null returns without hooks, unlike log(AccessControlStatus).
        if (verificationStatus == null) {
            return this;
        }

        try {
            runBeforeChange();
            // Projects into the status node the chip already holds; this method does not create
            // that node.
            verificationProjector.projectVerificationStatus(verificationStatus, getInitChip().getVerificationStatus());

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(VerificationStatus)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logChipRead(final boolean chipRead) {
        try {
            runBeforeChange();
            // Overwrites any earlier flag; there is no null case because the argument is a
            // primitive.
            getInitChip().setChipRead(chipRead);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception logChipRead(boolean)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logExceptions(final Collection<ExceptionLogItem> toAdd) {
        // A null or empty collection does nothing, not even the hooks. Each item goes through the
        // single-item overload, so it gets its own hook pair and only its projected form is kept
        // when no session exists.
        if (toAdd != null && !toAdd.isEmpty()) {
            for (ExceptionLogItem e : toAdd) {
                log(e);
            }
        }
        return this;
    }

    @Override
    public Loggable logNFCFindTime(final long findTime) {
        try {
            runBeforeChange();
            // Both trees get the same value; getInitNfcModel creates the ReadIDSession if none
            // exists.
            getInitNfc().setFindTime(findTime);
            getInitNfcModel().setFindTime(findTime);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCFindTime(long)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logNFCReadTime(final long readTime) {
        try {
            runBeforeChange();
            getInitNfc().setReadTime(readTime);
            getInitNfcModel().setReadTime(readTime);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCReadTime(long)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logTagFound() {
        try {
            // One timestamp is taken and written to both trees so they agree. The NFC nodes are
            // fetched before runBeforeChange, so if beforeChange swaps the message, the
            // logging-side timestamp lands on the node of the previous message.
            long now = System.currentTimeMillis();
            NFC old = getInitNfc();
            nl.galtatia.mrtd.model.NFC nfcModel = getInitNfcModel();
            runBeforeChange();
            old.setTagFoundTimestamps(projectionSupport.toLongArrayWith(now, old.getTagFoundTimestamps()));
            // The logging side is rebuilt through toLongArrayWith, while the model side appends to
            // the list it already holds.
            nfcModel.getTagFoundTimestamps().add(now);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logTagFound()", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable logTagLost() {
        try {
            long now = System.currentTimeMillis();
            NFC old = getInitNfc();
            nl.galtatia.mrtd.model.NFC nfcModel = getInitNfcModel();
            runBeforeChange();
            // Same pattern as logTagFound, written to the separate lost-timestamp fields.
            old.setTagLostTimestamps(projectionSupport.toLongArrayWith(now, old.getTagLostTimestamps()));
            nfcModel.getTagLostTimestamps().add(now);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logTagLost()", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logTagTechnologies(final String[] technologies) {

        try {
            // These early returns sit inside try, so afterChange runs although beforeChange did
            // not.
            if (technologies == null || technologies.length == 0) {
                return this;
            }

            // When the filter yields nothing, nothing is stored.
            Optional<List<String>> oTechList = projectionSupport.nonEmptyStrings((Object[]) technologies);
            if (!oTechList.isPresent()) {
                return this;
            }

            List<String> techList = oTechList.get();
            String[] newTechArray = techList.toArray(new String[techList.size()]);
            // Sorted by String natural order, for example {"beta", "alpha"} becomes {"alpha",
            // "beta"}.
            Arrays.sort(newTechArray);

            runBeforeChange();
            // The logging side is replaced with the sorted array while the model list is appended
            // to. Two calls therefore leave only the last set on the logging side, but both sets,
            // possibly with repeats, on the model side.
            getInitNfc().setTagTechnology(newTechArray);
            Collections.addAll(getInitNfcModel().getTagTechnology(), newTechArray);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logTagTechnologies(String[])", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final NFCReaderPhase readerPhase,
                        int apduEventCount,
                        int bytesReceived,
                        int bytesSent,
                        int duration,
                        int maxCommandAPDUSize,
                        int maxResponseAPDUSize,
                        String readerStatus) {

        try {
            runBeforeChange();

            // Validation runs after beforeChange. A null phase or a negative value throws, is
            // caught below and recorded, and no metric is stored for that call.
            Objects.requireNonNull(readerPhase);
            String phaseName = readerPhase.name();
            projectionSupport.requireNonNegative(apduEventCount, "Phase " + phaseName + ". APDUsExchanged: %s ");
            projectionSupport.requireNonNegative(bytesReceived, "Phase " + phaseName + ". Received: %s ");
            projectionSupport.requireNonNegative(bytesSent, "Phase  " + phaseName + ". Sent: %s ");
            projectionSupport.requireNonNegative(duration, "Phase " + phaseName + ". Duration: %s ");
            projectionSupport.requireNonNegative(maxCommandAPDUSize, "Phase " + phaseName + ". maxCommandAPDUSize: %s ");
            projectionSupport.requireNonNegative(maxResponseAPDUSize, "Phase " + phaseName + ". maxResponseAPDUSize: %s ");

            // Two separate metric objects with equal values are built, one for each tree.
            NFCPerformanceMetric logging = NFCPerformanceMetric.of(
                    apduEventCount,
                    bytesReceived,
                    bytesSent,
                    duration,
                    maxCommandAPDUSize,
                    maxResponseAPDUSize,
                    readerStatus);

            nl.galtatia.mrtd.model.NFCPerformanceMetric performanceMetric = nl.galtatia.mrtd.model.NFCPerformanceMetric.of(
                    apduEventCount,
                    bytesReceived,
                    bytesSent,
                    duration,
                    maxCommandAPDUSize,
                    maxResponseAPDUSize,
                    readerStatus);

            // Insert the nfc metrics
            NFC nfc = getInitNfc();
            nl.galtatia.mrtd.model.NFC nfcModel = getInitNfcModel();
            // The logging side creates its metrics holder here, while the model side relies on
            // getInitNfcModel having created one.
            nl.galtatia.logging.data.NFCPerformanceMetrics allMetrics = nfc.getNfcPerformanceMetrics();
            if (allMetrics == null) {
                allMetrics = new nl.galtatia.logging.data.NFCPerformanceMetrics();
                nfc.setNfcPerformanceMetrics(allMetrics);
            }
            nl.galtatia.mrtd.model.NFCPerformanceMetrics nfcModelMetrics = nfcModel.getNfcPerformanceMetrics();
            // Each phase has one slot per tree, so logging the same phase again replaces its
            // earlier metric instead of adding to it.
            switch (readerPhase) {
                case ACCESS_CONTROL:
                    nfcModelMetrics.setAccessControl(performanceMetric);
                    allMetrics.setAccessControl(logging);
                    break;
                case DOCUMENT:
                    nfcModelMetrics.setDocument(performanceMetric);
                    allMetrics.setDocument(logging);
                    break;
                case LDS_BUFFERING:
                    nfcModelMetrics.setLdsBuffering(performanceMetric);
                    allMetrics.setLdsBuffering(logging);
                    break;
                case VERIFICATION:
                    nfcModelMetrics.setVerification(performanceMetric);
                    allMetrics.setVerification(logging);
                    break;
                // Reached only for a phase constant not listed; the exception is caught and
                // recorded like any other failure.
                default:
                    throw new IllegalStateException("Unknown Reader phase in logging.");
            }

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(NFCReaderPhase, int, int, int, int, nt, int, String)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable log(final NFCReaderPhase phase, final nl.galtatia.mrtd.model.NFCPerformanceMetric metrics) {
        // metrics is read before any guard and outside a try, so a null metrics throws to the
        // caller instead of being recorded.
        return log(phase,
                metrics.getApduEventCount(),
                metrics.getBytesReceived(),
                metrics.getBytesSent(),
                metrics.getDuration(),
                metrics.getMaxCommandAPDUSize(),
                metrics.getMaxResponseAPDUSize(),
                metrics.getReaderStatus());
    }

    @Override
    public Loggable log(NFC nfc) {

        try {
            runBeforeChange();
            // Accepts null and then clears the logging-side NFC, including its metrics, timestamps
            // and status-code counts; the model side is untouched.
            getInitLogMessage().setNFC(nfc);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.NFC)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final nl.galtatia.mrtd.model.NFC nfc) {
        try {
            runBeforeChange();
            // The session is created if needed and given the model NFC, possibly null; the logging
            // side receives its projection.
            getInitReadIDSession().setNFC(nfc);
            getInitLogMessage().setNFC(miscProjector.from(nfc).unwrap());
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFC)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(Chip chip) {
        try {
            runBeforeChange();
            // Accepts null, clearing the chip; later getInitChip calls then start from an empty
            // Chip.
            getInitLogMessage().setChip(chip);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.logging.data.Chip)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    /**
     * Shared by both exception paths; creates the list on demand so that adding never meets a null
     * list.
     */
    private List<nl.galtatia.logging.data.ExceptionLogItem> getInitExceptionLogItems() {
        List<nl.galtatia.logging.data.ExceptionLogItem> items = getInitLogMessage().getExceptionLogItems();
        if (items == null) {
            items = new ArrayList<>();
            logMessage.setExceptionLogItems(items);
        }
        return items;
    }

    @Override
    public Loggable logNFCextendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered) {
        try {
            runBeforeChange();
            NFC nfc = getInitNfc();
            nl.galtatia.mrtd.model.NFC nfcModel = getInitNfcModel();
            // The same flag is written to both trees.
            nfc.setExtendedLengthFallbackTriggered(extendedLengthFallbackTriggered);
            nfcModel.setExtendedLengthFallbackTriggered(extendedLengthFallbackTriggered);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCextendedLengthFallbackTriggered(boolean)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    /**
     * Delegates to miscProjector with the lazily built logging NFC node.
     */
    NFCCommunicationStatusCodeCounts getNfcStatusCodeCounts() {
        return miscProjector.getOrCreateNfcCommunicationStatusCodeCounts(getInitNfc());
    }

    nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts getNfcStatusCodeCountsModel() {
        return miscProjector.getOrCreateSourceNfcCommunicationStatusCodeCounts(getInitNfcModel());
    }

    /**
     * There is no null check on the phase: a switch on null throws NullPointerException, so
     * callers validate first, as logNFCCommunicationStatusCode does.
     */
    private List<NFCCommunicationStatusCodeCount> getStatusCodeCountList(NFCReaderPhase readerPhase) {
        NFCCommunicationStatusCodeCounts counts = getNfcStatusCodeCounts();
        switch (readerPhase) {
            case ACCESS_CONTROL:
                return counts.getAccessControl();
            case DOCUMENT:
                return counts.getDocument();
            case LDS_BUFFERING:
                return counts.getLdsBuffering();
            case VERIFICATION:
                return counts.getVerification();
            default:
                throw new IllegalStateException("Unknown Reader phase in logging.");
        }
    }

    List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> getModelStatusCodeCountList(final NFCReaderPhase readerPhase) {
        nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts counts = getNfcStatusCodeCountsModel();
        // The counts node is fetched before the null check, so a null phase still creates the
        // model NFC; the returned empty list does not accept additions.
        if (readerPhase == null) {
            log(Level.SEVERE, new IllegalArgumentException("readerPhase is null"));
            return Collections.emptyList();
        }

        switch (readerPhase) {
            case ACCESS_CONTROL:
                return counts.getAccessControl();
            case DOCUMENT:
                return counts.getDocument();
            case LDS_BUFFERING:
                return counts.getLdsBuffering();
            case VERIFICATION:
                return counts.getVerification();
            default:
                throw new IllegalStateException("Unknown Reader phase in logging.");
        }
    }

    @Override
    public Loggable logNFCCommunicationStatusCode(NFCReaderPhase readerPhase, int statuscode, int count) {

        try {
            // Each rejected argument is recorded through log(Level, Throwable) before
            // beforeChange; the finally block still runs afterChange.
            if (readerPhase == null) {
                return log(Level.SEVERE, new NullPointerException("readerPhase is null"));
            }
            if (statuscode < 0) {
                return log(Level.SEVERE, new IllegalArgumentException(String.format("statuscode is negative: %d", statuscode)));
            }
            // Zero is rejected along with negatives, so every stored count is at least one.
            if (count < 1) {
                return log(Level.SEVERE, new IllegalArgumentException(String.format("count is negative: %d", count)));
            }
            // Status codes must fit in two bytes, from 0 to 0xFFFF.
            if (statuscode > 0xFFFF) {
                return log(Level.SEVERE, new IllegalArgumentException(String.format("statusCode is >65535:  %d", statuscode)));
            }
            // The hex text is uppercase, for example 36864 gives "9000" and 27266 gives "6A82";
            // padLeft is then asked for width 4 with '0'.
            String statuscodeString = Integer.toHexString(statuscode).toUpperCase();
            statuscodeString = projectionSupport.padLeft(statuscodeString, 4, '0');
            runBeforeChange();
            List<NFCCommunicationStatusCodeCount> statusCodeCountList = getStatusCodeCountList(readerPhase);
            List<nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount> statusCodeCountListModel = getModelStatusCodeCountList(readerPhase);
            // The lists form a run-length record per phase: a different code from the last entry
            // starts a new entry, and a repeat of the last code adds to its count. For example,
            // codes 9000, 9000, 6A82, 9000, each with count 1, give 9000:2, 6A82:1, 9000:1.
            if (statusCodeCountList.isEmpty()) {
                statusCodeCountList.add(NFCCommunicationStatusCodeCount.of(statuscodeString, count));
                statusCodeCountListModel.add(nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(statuscodeString, count));
                return this;
            }
            // Get the last one
            NFCCommunicationStatusCodeCount lastCount = statusCodeCountList.get(statusCodeCountList.size() - 1);
            // The model list is indexed with the logging list's size, which assumes both lists
            // have equal length; this method keeps that by always adding to or updating both
            // together.
            nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount lastCountModelInstance = statusCodeCountListModel.get(statusCodeCountList.size() - 1);
            if (!lastCount.getStatusCode().equals(statuscodeString)) { // New one, add to list
                statusCodeCountList.add(NFCCommunicationStatusCodeCount.of(statuscodeString, count));
                statusCodeCountListModel.add(nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount.of(statuscodeString, count));
                return this;
            }
            // The code matches the last entry, so the count is summed on both sides.
            lastCount.setCount(lastCount.getCount() + count);
            lastCountModelInstance.setCount(lastCountModelInstance.getCount() + count);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCCommunicationStatusCode(NFCReaderPhase,int, int)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable log(NFCChipSupport support) {

        if (support == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // The model keeps the enum value, while the logging side stores the name produced by
            // toName.
            getInitDocumentMetadataModel().setNfcChipSupport(support);
            getInitDocumentMetadata().setNfcChipSupport(projectionSupport.toName(support));

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFCChipSupport)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(NFCReadLocation location) {
        if (location == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            getInitDocumentMetadataModel().setNfcReadLocation(location);
            // Same split as above: the enum on the model side and its name on the logging side.
            getInitDocumentMetadata().setNfcReadLocation(projectionSupport.toName(location));

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.NFCReadLocation)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(AccessControlLimitation limitation) {
        if (limitation == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            getInitDocumentMetadataModel().setAccessControlLimitation(limitation);
            getInitDocumentMetadata().setAccessControlLimitation(projectionSupport.toName(limitation));

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.AccessControlLimitation)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logextendedLengthAPDUFallbackSupport(Boolean support) {
        if (support == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // The Boolean is stored unchanged on both sides; null returns after running only
            // afterChange.
            getInitDocumentMetadataModel().setExtendedLengthAPDUFallbackSupport(support);
            getInitDocumentMetadata().setExtendedLengthAPDUFallbackSupport(support);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logextendedLengthAPDUFallbackSupport(boolean)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable log(nl.galtatia.mrtd.model.DocumentMetadata mrtdDocumentMetadata) {
        if (mrtdDocumentMetadata == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            // Replaces the whole metadata on both sides, including NFC support, read location and
            // access-control limitation set earlier by the single-field methods.
            getInitReadIDSession().setDocumentMetadata(mrtdDocumentMetadata);
            DocumentMetadata documentMetadata = miscProjector.from(mrtdDocumentMetadata).unwrap();
            getInitLogMessage().setDocumentMetadata(documentMetadata);

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.DocumentMetadata)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(final AccessControlPreference preference) {
        if (preference == null) {
            runAfterChange();
            return this;
        }
        try {
            runBeforeChange();
            // Written through the Lib of each tree, creating Lib and preferences as needed.
            getInitMrtdConfigurationPreferencesModel().setAccessControlPreference(preference);
            getInitMrtdConfigurationPreferences().setAccessControlPreference(projectionSupport.toName(preference));

        } catch (Exception e) {
            log(Level.SEVERE, "Exception in log(nl.galtatia.mrtd.model.AccessControlPreference)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }

    @Override
    public Loggable log(ExtendedLengthAPDUPreference preference) {
        if (preference == null) {
            runAfterChange();
            return this;
        }

        try {
            runBeforeChange();
            getInitMrtdConfigurationPreferencesModel().setExtendedLengthAPDUPreference(preference);
            // The model keeps the enum, while the logging preferences store its name from toName.
            getInitMrtdConfigurationPreferences().setExtendedLengthAPDUPreference(projectionSupport.toName(preference));
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in  log(nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference)", e);
        } finally {
            runAfterChange();
        }
        return this;
    }

    @Override
    public Loggable logNFCReadAttempts(Integer attempts) {
        try {
            runBeforeChange();
            // A null Integer is passed on to both setters unchanged.
            getInitNfc().setReadAttempts(attempts);
            getInitNfcModel().setReadAttempts(attempts);
        } catch (Exception e) {
            log(Level.SEVERE, "Exception in logNFCReadAttempts(Integer)", e);
        } finally {
            runAfterChange();
        }

        return this;
    }
}
