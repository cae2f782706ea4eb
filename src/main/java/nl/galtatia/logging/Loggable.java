/*
 * Declares the logging operations a caller feeds with reader results: document files, NFC metrics
 * and events, chip types, visual-zone captures and exceptions. Every log method returns a
 * Loggable, so calls can be written as one chain. Several types share simple names across
 * nl.galtatia.logging.data and nl.galtatia.mrtd.model (App, DeviceInfo, Lib, NFC, ChipType), so
 * the overloads for the model types spell out the full package. The first three methods return
 * plain values rather than a Loggable.
 */
package nl.galtatia.logging;

import java.util.Collection;
import java.util.Set;
import java.util.logging.Level;

import nl.galtatia.euedl.lds.DG12File;
import nl.galtatia.euedl.lds.DrivingLicenseFile;
import nl.galtatia.logging.data.App;
import nl.galtatia.logging.data.Chip;
import nl.galtatia.logging.data.ChipType;
import nl.galtatia.logging.data.DeviceInfo;
import nl.galtatia.logging.data.Lib;
import nl.galtatia.logging.data.MRZOCR;
import nl.galtatia.logging.data.NFC;
import nl.galtatia.logging.data.lds.datagroups.Document;
import nl.galtatia.mrtd.model.AccessControlLimitation;
import nl.galtatia.mrtd.model.AccessControlPreference;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.ExceptionLogItem;
import nl.galtatia.mrtd.model.ExtendedLengthAPDUPreference;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.mrtd.model.NFCPerformanceMetric;
import nl.galtatia.mrtd.model.NFCReadLocation;
import nl.galtatia.mrtd.model.VIZCapture;
import nl.galtatia.mrtd.model.VIZImage;
import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.LDSFile;
import org.jmrtd.lds.icao.DG11File;
import org.jmrtd.lds.icao.DG1File;

public interface Loggable {

    boolean isNullOrEmpty(String value);

    /**
     * Lets a caller test a java.util.logging Level before building costly log input.
     */
    boolean isLoggable(final Level inLevel);

    /**
     * Returns a boxed Boolean, so the result may be null and unboxing it straight into a boolean
     * can throw.
     */
    Boolean equalsUnlessNull(final String in1, final String in2);

    Loggable log(final DG12File in, final String name);

    /**
     * The raw bytes are varargs and so come last; a caller may pass none.
     */
    Loggable log(final DrivingLicenseFile in, final byte... raw);

    /**
     * The six ints are positional; keep their order in step with every implementation and caller,
     * since swapping two compiles silently.
     */
    Loggable log(
            final NFCReaderPhase phase,
            final int apduEventCount,
            final int bytesReceived,
            final int bytesSent,
            final int duration,
            final int maxCommandAPDUSize,
            final int maxResponseAPDUSize,
            final String readerStatus);

    /**
     * Same phase-keyed record as the eight-argument form, taking the values bundled in one metric
     * object.
     */
    Loggable log(
            final NFCReaderPhase phase,
            final NFCPerformanceMetric metric);

    Loggable log(final App in);

    Loggable log(final Chip in);

    Loggable log(final DeviceInfo in);

    Loggable log(final Lib in);

    Loggable log(final MRZOCR in);

    Loggable log(final NFC in);

    Loggable log(final Document in);

    Loggable log(final AccessControlLimitation in);

    Loggable log(final AccessControlPreference in);

    Loggable log(final AccessControlStatus in);

    /**
     * Fully qualified because the data package App is already imported under the same simple name.
     */
    Loggable log(final nl.galtatia.mrtd.model.App in);

    Loggable log(final nl.galtatia.mrtd.model.DeviceInfo in);

    Loggable log(final DocumentMetadata in);

    Loggable log(final ExceptionLogItem in);

    Loggable log(final ExtendedLengthAPDUPreference in);

    Loggable log(final nl.galtatia.mrtd.model.Lib in);

    Loggable log(final nl.galtatia.mrtd.model.NFC in);

    Loggable log(final NFCChipSupport in);

    Loggable log(final NFCReadLocation in);

    Loggable log(final VerificationStatus in);

    Loggable log(final Level level, final Throwable throwable);

    Loggable log(
            final Level level,
            final String message,
            final Throwable throwable);

    /**
     * Pairs the OCR result with a scan type string, unlike the one-argument MRZOCR overload.
     */
    Loggable log(final String scanType, final MRZOCR in);

    Loggable log(final LDSFile in, final byte... raw);

    /**
     * The names set sits before the varargs raw bytes, which must stay the last parameter.
     */
    Loggable log(final LDSFile in, final Set<String> names, final byte... raw);

    Loggable log(final DG11File in, final DG1File dg1);

    Loggable log(final DG1File in, final String analyzer);

    Loggable log(
            final DG1File in,
            final ImageType imageType,
            final String analyzers);

    /**
     * Takes a boxed Integer, so null is a legal argument.
     */
    Loggable logNFCReadAttempts(final Integer in);

    Loggable log(final ChipType[] in);

    Loggable log(final nl.galtatia.mrtd.model.ChipType[] in);

    Loggable logTagTechnologies(final String[] in);

    Loggable logChipRead(final boolean in);

    Loggable logTagFound();

    Loggable logTagLost();

    Loggable logNFCFindTime(final long in);

    Loggable logNFCReadTime(final long in);

    Loggable logextendedLengthAPDUFallbackSupport(final Boolean in);

    /**
     * Records a status code with its attempt count against one reader phase.
     */
    Loggable logNFCCommunicationStatusCode(
            final NFCReaderPhase phase,
            final int statusCode,
            final int attempts);

    Loggable logExceptions(final Collection<ExceptionLogItem> in);

    Loggable logNFCextendedLengthFallbackTriggered(final boolean in);

    /**
     * Front, back and custom views share one parameter list, so they differ by method name instead
     * of by overload.
     */
    Loggable logBack(final VIZCapture capture, final VIZImage in);

    Loggable logCustom(final VIZCapture capture, final VIZImage in);

    Loggable logFront(final VIZCapture capture, final VIZImage in);
}
