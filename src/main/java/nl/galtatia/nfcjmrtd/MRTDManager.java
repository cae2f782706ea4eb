/*
 * Reads a machine readable travel document over NFC on Android and records diagnostics about the
 * attempt. readDocument turns on NFC reader mode with a ReaderModeListener. When a tag arrives,
 * the listener calls startTagReading, which sets log levels and checks the build expiry date. It
 * then prepares an Active Authentication challenge and, once per session id, a set of chip
 * authentication callbacks, widens the IsoDep timeout and hands the tag to an MrtdReadTask on one
 * background thread. Along the way, device, tag, library and configuration details are written
 * both to the session model and to the session's RemoteLogger, in two parallel forms, while static
 * fields carry callbacks, the last session id and the decoder flag across reads.
 */
package nl.galtatia.nfcjmrtd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.euedl.service.BAPKey;
import nl.galtatia.iddoc.connector.api.ChipAuthenticationChallenge;
import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.data.ActiveAuthenticationChallengeProvider;
import nl.galtatia.iddoc.connector.data.ChipAuthenticationChallengeProvider;
import nl.galtatia.logging.android.RemoteLogger;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.mrtd.BlindedCAParameters;
import nl.galtatia.mrtd.EACCACallbacks;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.Chip;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCSession;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.util.Cancellable;
import nl.galtatia.nfcjmrtd.imagedecoders.BitmapImageDecoder;
import nl.galtatia.nfcjmrtd.utils.ReadIDSessionInternalStateProxy;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.BACKey;

/**
 * Main manager for MRTD reading operations. Use {@link MRTDManager#readDocument(Activity, MRTDReadRequest, MRTDProgressCallback)}
 * to read.
 */
public class MRTDManager {

    /**
     * Process-wide logger whose level is reset on every tag read from the configuration's debug
     * flag, so the last read decides what is logged.
     */
    private static final Logger logger = Logger.getLogger("nl.galtatia");

    /**
     * Chip authentication callbacks kept between tag reads of the same session; startTagReading
     * clears them when the session id changes, so a retry within one session reuses them instead
     * of building new ones.
     */
    private static EACCACallbacks caCallbacks;
    /**
     * Session id seen by the most recent startTagReading call, compared against the current one to
     * decide whether caCallbacks still belongs to this session.
     */
    private static String lastSessionId;

    /**
     * Records that the bitmap decoder has been added to Image; read and written only while holding
     * decoderLock.
     */
    private static boolean decoderRegistered = false;
    private static final Object decoderLock = new Object();

    /**
     * Single worker thread, so read tasks started by successive tag discoveries run one after
     * another and never overlap.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Sends NFC intents to this activity while it is in the foreground, by relaunching its own
     * class through a PendingIntent; the null filters and tech lists let every tag through. Does
     * nothing for a null, finishing or destroyed activity, or on a device without an NFC adapter.
     */
    public static void enabledForegroundDispatcher(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (adapter != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, new Intent(activity, activity.getClass()), 0);
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null);
        }
    }

    /**
     * Counterpart of enabledForegroundDispatcher with the same guards; the platform expects it to
     * be called before the activity's onPause returns.
     */
    public static void disableForegroundDispatcher(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed())  {
            return;
        }
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity.getApplicationContext());
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * Checks whether this is a NFC tag discovery intent.
     * @param intent the intent
     * @return true if it's a tag discovery intent
     */
    public static boolean isNFCTagDiscovered(Intent intent) {
        // Only ACTION_TAG_DISCOVERED counts, so NDEF_DISCOVERED and TECH_DISCOVERED intents and a
        // null intent all give false.
        return null != intent && NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction());
    }

    public static AccessKeySpec newBACKey(final String documentNumber, final String dateOfBirth, final String dateOfExpiry) {
        // The three fields are passed to BACKey unchanged; no formatting or checking happens here.
        return new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
    }

    public static AccessKeySpec newBAPKey(final String bapKey) {
        // Wraps the given string unchanged in a BAPKey.
        return new BAPKey(bapKey);
    }

    /**
     * Prepares and launches one read for a discovered tag, returning the running task, or null
     * when the expiry check fails or the tag has no IsoDep. It is synchronized on the class, so
     * overlapping discoveries cannot interleave their updates of caCallbacks and lastSessionId.
     */
    private static synchronized Cancellable startTagReading(Context context, final MRTDReadRequest request, Tag tag,
        final MRTDProgressCallback progressCallback, final ReadIDSession session, Runnable nfcFinishes) {
        // Incremented first, so the attempt count that logTagTechnologies reads a few lines later
        // already includes this attempt, and it rises even when the read is then refused.
        ReadIDSessionInternalStateProxy.incPreviousAttemptCount(session);

        MRTDConfiguration configuration = request.getMRTDConfiguration();
        // The org.jmrtd logger is shared by the whole process, so this setting also applies to any
        // other jmrtd use until the next read changes it.
        Logger jmrtdLogger = Logger.getLogger("org.jmrtd");
        if (configuration.isDebugModeEnabled()) {
            jmrtdLogger.setLevel(Level.ALL);
            logger.setLevel(Level.ALL);
            logger.info("Debugging mode is on");
        } else {
            jmrtdLogger.setLevel(Level.OFF);
            logger.setLevel(Level.OFF);
        }

        logTagTechnologies(context, tag, session);
        // Checked after the tag has been logged, so refused reads still leave tag data behind;
        // returning null leaves the listener's readTask null.
        if (isLicenseExpired()) {
            showLicenseExpiredDialog(context);
            return null;
        }

        NFCSession nfcSession = session.getNFCSession();

        // Stays null when Active Authentication is disabled, and the read task receives it as
        // null.
        byte[] aaChallenge = null;
        if (configuration.isAAEnabled()) {
            if (nfcSession instanceof ActiveAuthenticationChallengeProvider) {
                aaChallenge = ((ActiveAuthenticationChallengeProvider) nfcSession).getAAChallenge();
                logger.log(Level.FINE, "Using server-generated AA challenge");
            } else {
                // Without a session that supplies a challenge, 8 bytes from SecureRandom are used
                // instead.
                SecureRandom random = new SecureRandom();
                aaChallenge = new byte[8];
                random.nextBytes(aaChallenge);
                logger.log(Level.FINE, "Using locally generated AA challenge");
            }
        }

        String sessionId = session.getSessionId();
        if (lastSessionId == null || !lastSessionId.equals(sessionId)) {
            // A new sessionId, so invalidate (blinded) EACCACallbacks
            caCallbacks = null;
            lastSessionId = sessionId;
        }

        // Callbacks are built only when EAC-CA is enabled, the session can provide challenges and
        // none exist yet for this session id. An existing set is passed on to later reads of the
        // same session as it stands, and caCallbacks may be null when handed to the task.
        if (configuration.isEACCAEnabled() && nfcSession instanceof ChipAuthenticationChallengeProvider &&
            caCallbacks == null) {
            final ChipAuthenticationChallengeProvider provider = ((ChipAuthenticationChallengeProvider) nfcSession);
            caCallbacks = new EACCACallbacks() {
                @Override
                public void handleDG14(byte[] dg14Bytes) {
                    try {
                        provider.requestCAChallenge(dg14Bytes);
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Unexpected exception during request for blinded EAC-CA parameters", t);
                    }
                }

                @Override
                public BlindedCAParameters getCAChallenge(byte[] dg14Bytes) {
                    try {
                        ChipAuthenticationChallenge response = provider.getCAChallenge(dg14Bytes);

                        if (response == null) {
                            logger.warning("Received empty response for BlindedCAParameters. Not performing EAC-CA");
                            return null;
                        } else {
                            logger.fine("Received valid response for BlindedCAParameters. Performing EAC-CA");
                            return new BlindedCAParameters(response.getKeyId(), response.getOid(), response.getEphemeralPublicKey(), response.getChallenge());
                        }
                    } catch (Throwable t) {
                        logger.log(Level.SEVERE, "Unexpected exception during request for blinded EAC-CA parameters", t);
                        return null;
                    }
                }
            };
        }

        // IsoDep.get returns null for tags without ISO-DEP; this is checked only after the session
        // and callback state above have been updated.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            logger.warning("Tag does not support IsoDep, not reading");
            return null;
        }
        // Exceptions from the caller's onTagFound are logged and ignored so they cannot stop the
        // read.
        try {
            progressCallback.onTagFound(session, tag);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception during onTagFound", e);
        }

        final int oldTimeout = isoDep.getTimeout();
        // The timeout is only ever raised: with a configured minimum of 5000 ms and a tag default
        // of 3000 ms it becomes 5000, while a minimum of 1000 ms keeps 3000.
        final int newTimeout = Math.max(configuration.getNFCMinimalIsoDepTimeout(), oldTimeout);
        isoDep.setTimeout(newTimeout);

        // Second device-info log, now with an IsoDep, which fills in extended-length support and
        // maximum transceive length.
        logDeviceInfo(context, isoDep, session);

        MrtdReadTask readTask = new MrtdReadTask(context, session, request, caCallbacks, progressCallback, aaChallenge, nfcFinishes);
        // Runs on the shared single-thread executor, so the NFC exchange happens off the thread
        // that delivered the tag.
        readTask.executeOnExecutor(executor, isoDep);
        return readTask;
    }
    /**
     * Reads a Machine Readable Travel Document using NFC reader mode.
     *
     * @param caller      the calling activity
     * @param request     the MRTD read request
     * @param progressCallback the progress callback to report progress to the caller
     * @return Cancellable instance that can be used to cancel the task
     */
    public static Cancellable readDocument(Activity caller, final MRTDReadRequest request, final MRTDProgressCallback progressCallback) {
        // Reader mode is the only path readDocument takes; the foreground dispatch methods are
        // separate helpers.
        return startReaderMode(caller, request, progressCallback);
    }

    private static Cancellable startReaderMode(final Activity caller, final MRTDReadRequest request, final MRTDProgressCallback progressCallback) {
        // The application context is used only for logging here; the listener later passes the
        // activity itself to startTagReading.
        final Context context = caller.getApplicationContext();
        final ReadIDSession session = request.getSession();

        // Logs device info before any tag is present, so the IsoDep-dependent fields stay unset at
        // this point.
        logDeviceInfo(context, (IsoDep) null /* No access to isoDep yet */, session);
        logSessionInfo(context, request);

        registerImageDecoders();

        AccessKeySpec accessKey = request.getAccessKeySpec();
        // Falls back to the key stored in the session; if both are null, accessKey.hashCode()
        // below throws a NullPointerException.
        if (accessKey == null) {
            accessKey = ReadIDSessionInternalStateProxy.getAccessKey(request.getSession());
        }
        // MrtdReadTask.readAttempts holds the hash of the last access key, and a new hash resets
        // nfcStartMillis. Calling readDocument twice with the same key therefore keeps the start
        // time from the first call.
        if (MrtdReadTask.readAttempts != accessKey.hashCode()) {
            MrtdReadTask.readAttempts = accessKey.hashCode();
            MrtdReadTask.nfcStartMillis = System.currentTimeMillis();
        }
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        // Thrown before reader mode is touched, so callers on devices without NFC must handle
        // UnsupportedOperationException.
        if (nfcAdapter == null) {
            logger.severe("ERROR: enableReaderMode called but no NFC nfcAdapter present");
            throw new UnsupportedOperationException("no NFC nfcAdapter present");
        }

        MRTDConfiguration configuration = request.getMRTDConfiguration();
        Bundle presenceCheck = new Bundle();
        presenceCheck.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, configuration.getNFCReaderModePresenceCheckDelay());

        // Optionally silences platform sounds, polls only for NFC-A and NFC-B, which travel
        // document chips use, and skips the platform's NDEF check so the tag reaches the callback
        // directly.
        int flags = configuration.isNFCReaderModeNoPlatformSounds() ? NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS : 0;
        flags |= NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
        ReaderModeListener readerModeListener = new ReaderModeListener(nfcAdapter, caller, request, progressCallback, session);
        nfcAdapter.enableReaderMode(caller, readerModeListener, flags, presenceCheck);
        // The listener is also the Cancellable, so the caller can cancel both before a tag appears
        // and while a read runs.
        return readerModeListener;
    }

    /**
     * Receives tags while reader mode is on and serves as the caller's cancel handle. Both methods
     * are synchronized on the listener so a cancel cannot interleave with starting a read, and the
     * activity is held weakly so the listener does not keep it alive.
     */
    private static class ReaderModeListener implements NfcAdapter.ReaderCallback, Cancellable {
        /**
         * Once true, cancel no longer disables reader mode itself and leaves that to the read
         * task's finish runnable.
         */
        boolean tagDiscovered = false;
        final NfcAdapter nfcAdapter;
        final WeakReference<Activity> activityRef;
        final MRTDReadRequest request;
        final MRTDProgressCallback progressCallback;
        final ReadIDSession session;
        /**
         * Null until a tag has been read, and also null when startTagReading refused the tag.
         */
        Cancellable readTask;

        private ReaderModeListener(final NfcAdapter nfcAdapter, Activity activity, final MRTDReadRequest request,
            final MRTDProgressCallback progressCallback, final ReadIDSession session) {
            this.nfcAdapter = nfcAdapter;
            this.activityRef = new WeakReference<>(activity);
            this.request = request;
            this.progressCallback = progressCallback;
            this.session = session;
        }

        @Override
        public synchronized void onTagDiscovered(Tag tag) {
            final Activity activity = activityRef.get();
            if (activity == null) {
                return; // activity has already been garbage collected
            }
            tagDiscovered = true;
            // Each discovery replaces this reference without cancelling the earlier task, so
            // cancel reaches only the most recent one.
            readTask = startTagReading(activity, request, tag, progressCallback, session, new Runnable() {
                @Override
                public void run() {
                    // The finish runnable turns reader mode off only while the activity is still
                    // alive; any RuntimeException is logged rather than passed on.
                    try {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            nfcAdapter.disableReaderMode(activity);
                        }
                    } catch (RuntimeException e) {
                        logger.log(Level.WARNING, "Error while disabling reader mode", e);
                    }
                }
            });
        }

        @Override
        public synchronized void cancel() {
            final Activity activity = activityRef.get();
            // Before a tag is found, cancelling turns reader mode off here; after discovery it
            // only cancels the task, whose finish runnable handles reader mode.
            if (!tagDiscovered && activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                nfcAdapter.disableReaderMode(activity);
            }
            if (readTask != null) {
                readTask.cancel();
            }
        }
    }

    /**
     * Adds BitmapImageDecoder to Image at most once per process; the lock keeps concurrent
     * readDocument calls from registering it twice.
     */
    private static void registerImageDecoders() {
        synchronized (decoderLock) {
            if (!decoderRegistered) {
                Image.addDecoder(new BitmapImageDecoder());
                decoderRegistered = true;
            }
        }
    }


    /**
     * Stores library versions and the converted configuration in the session's Lib model, creating
     * the model if absent. It then sends the access-control preference, the extended-length
     * preference and a logging Lib with the same data to the session's RemoteLogger.
     */
    private static void logSessionInfo(Context context, MRTDReadRequest request) {
        request.getMRTDConfiguration();
        ReadIDSession session = request.getSession();

        Lib libModel = session.getLib();
        if (libModel == null) {
            libModel = new Lib();
            session.setLib(libModel);
        }
        libModel.setCoreVersion(getCoreVersionName());
        libModel.setNFCVersion(getVersionName());
        nl.galtatia.mrtd.model.MRTDConfiguration mrtdConfigurationModel = new nl.galtatia.mrtd.model.MRTDConfiguration();
        mrtdConfigurationModel = convertToLibConfiguration(request, mrtdConfigurationModel);
        libModel.setMRTDConfiguration(mrtdConfigurationModel);

        RemoteLogger remoteLogger = RemoteLogger.getInstance(context, session);

        MRTDReadRequestBuilder.AccessControlOption acOption = request.getAccessControlOption();
        remoteLogger.log(toAccessControlPreference(acOption));

        MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthPreference = request.getExtendedLengthAPDUPreference();
        remoteLogger.log(toExtendedLengthPreference(extendedLengthPreference));

        // The Lib already on the log message is reused when present, otherwise a new one is built;
        // either way it is passed to remoteLogger.log.
        nl.galtatia.logging.data.Lib libLogger = remoteLogger.getLogMessage().getLib();
        if (libLogger == null) {
            libLogger = new nl.galtatia.logging.data.Lib();
        }
        libLogger.setCoreVersion(getCoreVersionName());
        libLogger.setNFCVersion(getVersionName());
        nl.galtatia.logging.data.MRTDConfiguration mrtdConfiguration = new nl.galtatia.logging.data.MRTDConfiguration();
        mrtdConfiguration = convertToLoggingConfiguration(request, mrtdConfiguration);
        libLogger.setMRTDConfiguration(mrtdConfiguration);
        remoteLogger.log(libLogger);
    }

    /**
     * Copies configuration and request options into the given lib model and returns that same
     * object. Client-server fields are written only for a ConnectorConfiguration and otherwise
     * keep whatever the model held.
     */
    static nl.galtatia.mrtd.model.MRTDConfiguration convertToLibConfiguration(MRTDReadRequest request, nl.galtatia.mrtd.model.MRTDConfiguration mrtdConfigurationModel) {
        MRTDConfiguration configuration = request.getMRTDConfiguration();
        mrtdConfigurationModel.setAAEnabled(configuration.isAAEnabled());
        mrtdConfigurationModel.setAllowedFIDs(toSortedUniqueShorts(configuration.getAllowedFIDs()));
        mrtdConfigurationModel.setBACByDefaultEnabled(configuration.isBACByDefaultEnabled());

        mrtdConfigurationModel.setCSCAKeyStoreType(configuration.getCSCAKeyStore() != null
            ? configuration.getCSCAKeyStore().getType() : null);
        mrtdConfigurationModel.setDebugModeEnabled(configuration.isDebugModeEnabled());
        mrtdConfigurationModel.setDocumentType(configuration.getDocumentType());
        mrtdConfigurationModel.setDSCSEnabled(configuration.isDSCSEnabled());
        mrtdConfigurationModel.setEACCAEnabled(configuration.isEACCAEnabled());
        mrtdConfigurationModel.setExtendedLengthAPDUEnabled(configuration.isExtendedLengthAPDUEnabled());
        mrtdConfigurationModel.setExtendedLengthMaxBufferBlockSize(configuration.getExtendedLengthMaxBufferBlockSize());
        mrtdConfigurationModel.setNFCMinimalIsoDepTimeout(configuration.getNFCMinimalIsoDepTimeout());
        mrtdConfigurationModel.setNFCReaderModePresenceCheckDelay(configuration.getNFCReaderModePresenceCheckDelay());
        mrtdConfigurationModel.setPACEEnabled(configuration.isPACEEnabled());
        // toAccessControlPriority switches on the option, so a null access control option throws a
        // NullPointerException here.
        mrtdConfigurationModel.setAccessControlPriority(toAccessControlPriority(request.getAccessControlOption(), configuration.isPACEEnabled()));

        if (configuration instanceof ConnectorConfiguration) {
            ConnectorConfiguration connectorConfiguration = (ConnectorConfiguration) configuration;
            mrtdConfigurationModel.setClientServerBaseUrl(toStringOrNull(connectorConfiguration.getBaseUrl()));
            mrtdConfigurationModel.setClientServerHttpRetries(connectorConfiguration.getHttpRetries());
            // The wait period is cast to int, so values beyond the int range wrap.
            mrtdConfigurationModel.setClientServerHttpWaitPeriod((int) connectorConfiguration.getHttpWaitPeriod());
        }
        return mrtdConfigurationModel;
    }

    /**
     * Same copy as convertToLibConfiguration for the logging model, except allowed FIDs become an
     * int array and document type and access priority become strings.
     */
    static nl.galtatia.logging.data.MRTDConfiguration convertToLoggingConfiguration(MRTDReadRequest request, nl.galtatia.logging.data.MRTDConfiguration mrtdConfiguration) {
        MRTDConfiguration configuration = request.getMRTDConfiguration();
        mrtdConfiguration.setAAEnabled(configuration.isAAEnabled());
        mrtdConfiguration.setAllowedFIDs(toIntArray(toSortedUniqueShorts(configuration.getAllowedFIDs())));
        mrtdConfiguration.setBACByDefaultEnabled(configuration.isBACByDefaultEnabled());
        mrtdConfiguration.setCSCAKeyStoreType(configuration.getCSCAKeyStore() != null
            ? configuration.getCSCAKeyStore().getType() : null);
        mrtdConfiguration.setDebugModeEnabled(configuration.isDebugModeEnabled());
        mrtdConfiguration.setDocumentType(toStringOrNull(configuration.getDocumentType()));
        mrtdConfiguration.setDSCSEnabled(configuration.isDSCSEnabled());
        mrtdConfiguration.setEACCAEnabled(configuration.isEACCAEnabled());
        mrtdConfiguration.setExtendedLengthAPDUEnabled(configuration.isExtendedLengthAPDUEnabled());
        mrtdConfiguration.setExtendedLengthMaxBufferBlockSize(configuration.getExtendedLengthMaxBufferBlockSize());
        mrtdConfiguration.setNFCMinimalIsoDepTimeout(configuration.getNFCMinimalIsoDepTimeout());
        mrtdConfiguration.setNFCReaderModePresenceCheckDelay(configuration.getNFCReaderModePresenceCheckDelay());
        mrtdConfiguration.setPACEEnabled(configuration.isPACEEnabled());
        mrtdConfiguration.setAccessControlPriority(toAccessControlPriority(request.getAccessControlOption(), configuration.isPACEEnabled()).toString());

        if (configuration instanceof ConnectorConfiguration) {
            ConnectorConfiguration connectorConfiguration = (ConnectorConfiguration) configuration;
            mrtdConfiguration.setClientServerBaseUrl(toStringOrNull(connectorConfiguration.getBaseUrl()));
            mrtdConfiguration.setClientServerHttpRetries(connectorConfiguration.getHttpRetries());
            mrtdConfiguration.setClientServerHttpWaitPeriod((int) connectorConfiguration.getHttpWaitPeriod());
        }
        return mrtdConfiguration;
    }

    /**
     * BAC_ONLY and PACE_ONLY map directly; every other option gives PACE_BAC when PACE is enabled
     * and BAC_PACE otherwise. For example, BAC_PREFERRED with PACE enabled yields PACE_BAC.
     */
    private static nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority toAccessControlPriority(MRTDReadRequestBuilder.AccessControlOption accessControlOption, boolean isPACEEnabled) {
        switch (accessControlOption) {
            case BAC_ONLY:
                return nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority.BAC;
            case PACE_ONLY:
                return nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority.PACE;
            default:
                return isPACEEnabled ? nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority.PACE_BAC : nl.galtatia.mrtd.model.MRTDConfiguration.AccessControlPriority.BAC_PACE;
        }
    }

    /**
     * Uses String.valueOf only for non-null values, so null stays null instead of becoming the
     * text "null".
     */
    static String toStringOrNull(Object object) {
        return object == null ? null : String.valueOf(object);

    }

    /**
     * Returns null for a null or empty list, otherwise removes duplicates and sorts ascending. For
     * example, [0x0102, 0x0101, 0x0102] becomes [0x0101, 0x0102]; the sort uses signed short
     * order, so (short) 0x8001 comes before any non-negative value.
     */
    static List<Short> toSortedUniqueShorts(List<Short> shorts) {
        if (shorts == null || shorts.isEmpty()) {
            return null;
        }
        HashSet<Short> withoutDuplicates = new HashSet<Short>(shorts);
        List<Short> list = new ArrayList<Short>(withoutDuplicates);
        Collections.sort(list);
        return list;
    }

    /**
     * Widens each Short to int with its sign, so (short) 0x8001 becomes -32767. Returns null for a
     * null or empty list, and a null element throws a NullPointerException on unboxing.
     */
    static int[] toIntArray(List<Short> shorts) {
        if (shorts == null || shorts.isEmpty()) {
            return null;
        }
        int[] result = new int[shorts.size()];
        for (int i = 0; i < shorts.size(); i++) {
            result[i] = shorts.get(i);
        }
        return result;
    }

    /**
     * Records the tag's technologies in the session's NFC and Chip models and in the logger, doing
     * nothing for a null or empty tech list. Each entry is reduced to the text after its last dot,
     * so "android.nfc.tech.IsoDep" becomes "IsoDep", and looked up by name. Names with no matching
     * constant become the unknown constant, and two passes are needed because the lib and logging
     * models use separate ChipType enums.
     */
    private static void logTagTechnologies(Context context, Tag tag, ReadIDSession session) {
        String[] techList = tag.getTechList();
        if (techList != null && techList.length > 0) {
            // Sorted in place, so the raw technology list passed on below is alphabetical.
            Arrays.sort(techList);

            // A TreeSet keeps the chip types unique and in enum order however many tech entries
            // map to the same constant.
            Set<ChipType> libChipTypes = new TreeSet<ChipType>();
            for (String tech : techList) {
                if (tech == null || tech.isEmpty()) {
                    continue;
                }
                try {
                    ChipType type = ChipType.valueOf(tech.substring(tech.lastIndexOf(".") + 1));
                    libChipTypes.add(type);
                } catch (IllegalArgumentException e) {
                    libChipTypes.add(ChipType.Unknown);
                }

            }

            Set<nl.galtatia.logging.data.ChipType> loggingChipTypes = new TreeSet<nl.galtatia.logging.data.ChipType>();
            for (String tech : techList) {
                if (tech == null || tech.isEmpty()) {
                    continue;
                }
                try {
                    nl.galtatia.logging.data.ChipType type = nl.galtatia.logging.data.ChipType.valueOf(tech.substring(tech.lastIndexOf(".") + 1));
                    loggingChipTypes.add(type);
                } catch (IllegalArgumentException e) {
                    loggingChipTypes.add(nl.galtatia.logging.data.ChipType.UNKNOWN);
                }

            }

            List<String> rawTechTypeList = new ArrayList<String>();
            Collections.addAll(rawTechTypeList, techList);

            NFC libNfc = session.getNFC();
            if (libNfc == null) {
                libNfc = new NFC();
                session.setNFC(libNfc);
            }
            // The count already includes the current attempt, since startTagReading increments it
            // before calling here.
            libNfc.setReadAttempts(ReadIDSessionInternalStateProxy.getPreviousAttemptCount(session));
            libNfc.setTagTechnology(rawTechTypeList);
            // The NFC-A and NFC-B flags come from the lib chip types, so a tech list containing an
            // entry ending in "NfcA" sets type A to true.
            libNfc.setNFCTypeA(libChipTypes.contains(ChipType.NfcA));
            libNfc.setNFCTypeB(libChipTypes.contains(ChipType.NfcB));

            Chip chip = session.getChip();
            if (chip == null) {
                chip = new Chip();
                session.setChip(chip);
            }
            chip.setChipTypes(libChipTypes);

            RemoteLogger logger = RemoteLogger.getInstance(context, session);

            // The log message's existing NFC object is reused when present, otherwise a new one is
            // built; either way it is logged.
            nl.galtatia.logging.data.NFC nfc = logger.getLogMessage().getNFC();
            if (nfc == null) {
                nfc = new nl.galtatia.logging.data.NFC();
            }
            nfc.setReadAttempts(ReadIDSessionInternalStateProxy.getPreviousAttemptCount(session));
            nfc.setTagTechnology(rawTechTypeList.toArray(new String[0]));
            nfc.setNFCTypeA(libChipTypes.contains(ChipType.NfcA));
            nfc.setNFCTypeB(libChipTypes.contains(ChipType.NfcB));
            logger.log(nfc);

            // The chip object returned by getInitChip is filled with the logging chip types and
            // logged as is.
            nl.galtatia.logging.data.Chip loggingChip = logger.getInitChip();
            nl.galtatia.logging.data.ChipType[] loggingChipTypeArray = loggingChipTypes.toArray(new nl.galtatia.logging.data.ChipType[0]);
            loggingChip.setChipTypes(loggingChipTypeArray);
            logger.log(loggingChip);
        }
    }

    /**
     * Updates device info in both the logging and the session models. With a null IsoDep, as
     * before any tag, it only makes sure both objects exist; the IsoDep fields are filled on the
     * later call from startTagReading.
     */
    private static void logDeviceInfo(Context context, IsoDep isoDep, ReadIDSession session) {
        RemoteLogger logger = RemoteLogger.getInstance(context, session);
        DeviceInfo deviceInfo = logger.getLogMessage().getDeviceInfo();
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfo();
        }
        if (isoDep != null) {
            deviceInfo.setExtendedLengthApduSupported(isoDep.isExtendedLengthApduSupported());
            deviceInfo.setMaxTransceiveLength(isoDep.getMaxTransceiveLength());
        }
        logger.log(deviceInfo);

        nl.galtatia.mrtd.model.DeviceInfo deviceInfoModel = session.getDeviceInfo();
        if (deviceInfoModel == null) {
            deviceInfoModel = new nl.galtatia.mrtd.model.DeviceInfo();
            session.setDeviceInfo(deviceInfoModel);
        }
        if (isoDep != null) {
            deviceInfoModel.setExtendedLengthApduSupported(isoDep.isExtendedLengthApduSupported());
            deviceInfoModel.setMaxTransceiveLength(isoDep.getMaxTransceiveLength());
        }
    }

    /**
     * AUTO and DISABLED map by name; null or any other value gives null.
     */
    private static ExtendedLengthAPDUPreference toExtendedLengthPreference(MRTDReadRequestBuilder.ExtendedLengthAPDUPreference extendedLengthPreference) {
        if (extendedLengthPreference == null) {
            return null;
        }
        switch (extendedLengthPreference) {
            case AUTO:
                return ExtendedLengthAPDUPreference.AUTO;
            case DISABLED:
                return ExtendedLengthAPDUPreference.DISABLED;
            default:
                return null;
        }
    }

    /**
     * Each of the five options maps to the constant of the same name; null or any other value
     * gives null.
     */
    private static AccessControlPreference toAccessControlPreference(MRTDReadRequestBuilder.AccessControlOption acOption) {
        if (acOption == null) {
            return null;
        }
        switch (acOption) {
            case BAC_ONLY:
                return AccessControlPreference.BAC_ONLY;
            case PACE_ONLY:
                return AccessControlPreference.PACE_ONLY;
            case AUTO:
                return AccessControlPreference.AUTO;
            case BAC_PREFERRED:
                return AccessControlPreference.BAC_PREFERRED;
            case PACE_PREFERRED:
                return AccessControlPreference.PACE_PREFERRED;
            default:
                return null;
        }
    }

    /**
     * True only when a build-time expiry date is set and the current time is past the start of
     * that day, parsed in the device's default time zone. A date that fails to parse counts as not
     * expired.
     */
    private static boolean isLicenseExpired() {
        if (BuildConfig.EXPIRY_DATE == null) {
            return false;
        }
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(BuildConfig.EXPIRY_DATE);
            if (System.currentTimeMillis() > date.getTime()) {
                return true;
            }
        } catch (ParseException pe) {
            // Ignore
        }
        return false;
    }

    private static void showLicenseExpiredDialog(final Context context) {
        // Posted to the main looper because the dialog must be built on the UI thread, while
        // startTagReading can run on another thread; the context here is the activity passed in by
        // the listener.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final SpannableString string = new SpannableString("Your ReadID license has expired. Please contact support@licensing.example to extend your license.");
                Linkify.addLinks(string, Linkify.EMAIL_ADDRESSES);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("ReadID");
                builder.setMessage(string);
                builder.setPositiveButton("OK", null);
                final AlertDialog d = builder.show();

                // Hack to make links clickable
                TextView message = (TextView) d.findViewById(android.R.id.message);
                // findViewById runs after show() because the message view exists only then; the
                // movement method makes the linkified span respond to taps.
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        });
    }

    /**
     * Returns a fixed version string, written into the Lib of both the session model and the log
     * message.
     */
    public static String getCoreVersionName() {
        return "4.74.0";
    }

    /**
     * Returns the same fixed string as getCoreVersionName and is recorded alongside it as the NFC
     * version.
     */
    public static String getVersionName() {
        return "4.74.0";
    }
}
