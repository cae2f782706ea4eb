/*
 * Copies reader model objects from nl.galtatia.mrtd.model into their logging counterparts in
 * nl.galtatia.logging.data, one from overload per type. Most types have a one-argument from that
 * allocates a fresh target and a two-argument from that fills a caller-supplied target and returns
 * it; nested objects are projected by calling the matching from overload and unwrapping its result
 * into the setter. Enum values become names and lists become sorted arrays through the shared
 * ProjectionSupport. The NFC projection fans out to helper methods that fill timestamps, tag
 * technologies, per-phase metrics and per-phase status code counts.
 */
package nl.galtatia.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.galtatia.logging.data.Dimension;
import nl.galtatia.logging.data.MRTDConfiguration;
import nl.galtatia.logging.data.MRTDConfigurationPreferences;
import nl.galtatia.logging.data.NFCPerformanceMetric;
import nl.galtatia.logging.data.OCRConfiguration;
import nl.galtatia.mrtd.model.App;
import nl.galtatia.mrtd.model.ChipType;
import nl.galtatia.mrtd.model.DeviceInfo;
import nl.galtatia.mrtd.model.DocumentMetadata;
import nl.galtatia.mrtd.model.Lib;
import nl.galtatia.mrtd.model.NFC;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCount;
import nl.galtatia.mrtd.model.NFCCommunicationStatusCodeCounts;
import nl.galtatia.mrtd.model.NFCPerformanceMetrics;

/**
 * Maps reader model objects (nl.galtatia.mrtd.model) onto logging data objects. Every from method
 * returns an empty Optional on null input instead of throwing.
 */
public class MiscProjector {

    /**
     * Returns the one shared instance; the JVM initialises the holder class once, on first access,
     * so the instance is built lazily and only once.
     */
    public static MiscProjector create() {
        return InstanceHolder.instance;
    }

    /**
     * Helper for enum-to-name and list-to-array conversions used by the projections below.
     */
    private final ProjectionSupport projectionSupport;

    /**
     * Package-private so code in this package can supply its own ProjectionSupport; code elsewhere
     * goes through create.
     */
    MiscProjector(final ProjectionSupport projectionSupport) {
        this.projectionSupport = projectionSupport;
    }

    public Optional<nl.galtatia.logging.data.ChipType> fromChipType(
            final ChipType in) {

        if (in == null) {
            return Optional.empty();
        }
        // The default branch means every non-null constant yields a value: a constant not listed
        // here maps to UNKNOWN, so only null input gives an empty result. For example NfcBarcode
        // maps to NFC_BARCODE.
        switch (in) {
            case IsoDep:
                return Optional.of(nl.galtatia.logging.data.ChipType.ISO_DEP);
            case MifareClassic:
                return Optional.of(nl.galtatia.logging.data.ChipType
                        .MIFARE_CLASSIC);
            case MifareUltralight:
                return Optional.of(nl.galtatia.logging.data.ChipType
                        .MIFARE_ULTRA_LIGHT);
            case Ndef:
                return Optional.of(nl.galtatia.logging.data.ChipType.NDEF);
            case NdefFormatable:
                return Optional.of(nl.galtatia.logging.data.ChipType
                        .NDEF_FORMATABLE);
            case NfcA:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_A);
            case NfcB:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_B);
            case NfcBarcode:
                return Optional.of(nl.galtatia.logging.data.ChipType
                        .NFC_BARCODE);
            case NfcF:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_F);
            case NfcV:
                return Optional.of(nl.galtatia.logging.data.ChipType.NFC_V);
            default:
                return Optional.of(nl.galtatia.logging.data.ChipType.UNKNOWN);
        }
    }

    /**
     * Allocates a fresh target and delegates to the two-argument form.
     */
    public Optional<nl.galtatia.logging.data.Lib> from(final Lib in) {
        return from(in, new nl.galtatia.logging.data.Lib());
    }

    /**
     * Fills out in place and returns that same instance, so a caller passing its own target sees
     * the fields set even if it ignores the result; a null in or null out gives an empty result
     * and nothing is written.
     */
    public Optional<nl.galtatia.logging.data.Lib> from(
            final Lib in,
            final nl.galtatia.logging.data.Lib out) {

        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }

        out.setCoreVersion(in.getCoreVersion());
        out.setMobileCountryCode(in.getMobileCountryCode());
        out.setNFCVersion(in.getNFCVersion());
        out.setOCRVersion(in.getOCRVersion());
        // Each nested configuration goes through its own from overload; a null nested source
        // yields an empty Optional there, and the unwrapped value is what the setter receives.
        out.setMRTDConfiguration(from(in.getMRTDConfiguration()).unwrap());
        out.setOCRConfiguration(from(in.getOCRConfiguration()).unwrap());
        out.setMRTDConfigurationPreferences(from(
                in.getMRTDConfigurationPreferences()).unwrap());

        return Optional.of(out);
    }

    public Optional<OCRConfiguration> from(
            final nl.galtatia.mrtd.model.OCRConfiguration in) {
        return from(in, new OCRConfiguration());
    }

    public Optional<OCRConfiguration> from(
            final nl.galtatia.mrtd.model.OCRConfiguration in,
            final OCRConfiguration out) {

        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }

        // Allowed sizes come back deduplicated and sorted from the collection overload.
        out.setAllowedSizes(from(in.getAllowedSizes()).unwrap());
        out.setDefaultCorrectnessCriterionUsed(in
                .getDefaultCorrectnessCriterionUsed());
        out.setDiligence(in.getDiligence());
        out.setFocusMode(in.getFocusMode());
        out.setScaleMode(in.getScaleMode());

        return Optional.of(out);
    }

    public Optional<Dimension[]> from(
            final Collection<nl.galtatia.mrtd.model.Dimension> in) {

        // Null and empty collections both give an empty result rather than an empty array.
        if (in == null || in.isEmpty()) {
            return Optional.empty();
        }

        // A HashSet drops duplicate sizes, relying on Dimension's equals and hashCode; null
        // entries are skipped. For example [3x4, null, 3x4, 1x2] collects two distinct dimensions.
        final Set<Dimension> temp = new HashSet<>();
        for (final nl.galtatia.mrtd.model.Dimension pwdDimension : in) {
            if (pwdDimension == null) {
                continue;
            }

            temp.add(Dimension.of(pwdDimension.getWidth(),
                    pwdDimension.getHeight()));
        }

        // Reached when every entry was null, so callers never get a zero-length array.
        if (temp.isEmpty()) {
            return Optional.empty();
        }

        final Dimension[] rval = temp.toArray(new Dimension[temp.size()]);
        // Sorting in Dimension's natural order means the logged order does not depend on the
        // HashSet's iteration order.
        Arrays.sort(rval);
        return Optional.of(rval);
    }

    public Optional<MRTDConfiguration> from(
            final nl.galtatia.mrtd.model.MRTDConfiguration in) {
        return from(in, new MRTDConfiguration());
    }

    public Optional<MRTDConfiguration> from(
            final nl.galtatia.mrtd.model.MRTDConfiguration in,
            final MRTDConfiguration out) {

        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }

        // Enum-typed settings (document type, access control priority) are stored by name via
        // toName and the FID list as an int array; the rest are copied as they stand.
        out.setAAEnabled(in.getAAEnabled());
        out.setAllowedFIDs(projectionSupport.toIntArray(in.getAllowedFIDs())
                .unwrap());
        out.setBACByDefaultEnabled(in.getBACByDefaultEnabled());
        out.setClientServerBaseUrl(in.getClientServerBaseUrl());
        out.setClientServerHttpRetries(in.getClientServerHttpRetries());
        out.setClientServerHttpWaitPeriod(in.getClientServerHttpWaitPeriod());
        // Copies the key store type's name from the name getter, not the type itself.
        out.setCSCAKeyStoreType(in.getCSCAKeyStoreTypeName());
        out.setDebugModeEnabled(in.getDebugModeEnabled());
        out.setDocumentType(projectionSupport.toName(in.getDocumentType()));
        out.setDSCSEnabled(in.getDSCSEnabled());
        out.setEACCAEnabled(in.getEACCAEnabled());
        out.setExtendedLengthAPDUEnabled(in.getExtendedLengthAPDUEnabled());
        out.setExtendedLengthMaxBufferBlockSize(in
                .getExtendedLengthMaxBufferBlockSize());
        out.setNFCMinimalIsoDepTimeout(in.getNFCMinimalIsoDepTimeout());
        out.setNFCReaderModePresenceCheckDelay(in
                .getNFCReaderModePresenceCheckDelay());
        out.setPACEEnabled(in.getPACEEnabled());
        out.setAccessControlPriority(projectionSupport.toName(in
                .getAccessControlPriority()));

        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.App> from(final App in) {
        return from(in, new nl.galtatia.logging.data.App());
    }

    public Optional<nl.galtatia.logging.data.App> from(
            final App in,
            final nl.galtatia.logging.data.App out) {

        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }

        out.setAppVersion(in.getAppVersion());
        out.setCustomerName(in.getCustomerName());
        out.setPackageName(in.getPackageName());

        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.DeviceInfo> from(
            final DeviceInfo in) {
        return from(in, new nl.galtatia.logging.data.DeviceInfo());
    }

    public Optional<nl.galtatia.logging.data.DeviceInfo> from(
            final DeviceInfo in,
            final nl.galtatia.logging.data.DeviceInfo out) {

        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }

        out.setBrand(in.getBrand());
        out.setExtendedLengthApduSupported(in
                .getExtendedLengthApduSupported());
        out.setManufacturer(in.getManufacturer());
        out.setMaxTransceiveLength(in.getMaxTransceiveLength());
        out.setModel(in.getModel());
        out.setOSVersion(in.getOSVersion());
        out.setPlatform(in.getPlatform());

        return Optional.of(out);
    }

    public Optional<nl.galtatia.logging.data.NFC> from(
            final NFC in) {
        return from(in, new nl.galtatia.logging.data.NFC());
    }

    public Optional<nl.galtatia.logging.data.NFC> from(
            final NFC in,
            final nl.galtatia.logging.data.NFC out) {

        if (in == null) {
            return Optional.empty();
        }
        if (out == null) {
            return Optional.empty();
        }

        // Scalar fields are copied first; the helpers below each write different fields of out, so
        // their order among themselves does not matter.
        out.setFindTime(in.getFindTime());
        out.setReadTime(in.getReadTime());
        out.setReadAttempts(in.getReadAttempts());
        out.setNFCTypeA(in.getNFCTypeA());
        out.setNFCTypeB(in.getNFCTypeB());
        out.setExtendedLengthFallbackTriggered(in
                .isExtendedLengthFallbackTriggered());

        // The timestamp and tag technology helpers leave out untouched when the source list is
        // null or empty, while the metrics and counts helpers set their field to null, so a reused
        // target keeps earlier timestamps but not earlier metrics.
        projectTagFoundTimestamps(in, out);
        projectTagLostTimestamps(in, out);
        projectTagTechnology(in, out);
        projectNFCPerformanceMetrics(in, out);
        projectNFCCommunicationStatusCodeCounts(in, out);

        return Optional.of(out);
    }

    public void projectNFCPerformanceMetrics(
            final NFC in,
            final nl.galtatia.logging.data.NFC out) {

        final NFCPerformanceMetrics metrics = in
                .getNfcPerformanceMetrics();
        if (metrics == null) {
            out.setNfcPerformanceMetrics(null);
            return;
        }

        // The whole block is cleared to null when the source has no metrics or when all four
        // phases are null, so an empty container is never logged.
        if (metrics.getAccessControl() == null
                && metrics.getLdsBuffering() == null
                && metrics.getVerification() == null
                && metrics.getDocument() == null) {

            out.setNfcPerformanceMetrics(null);
            return;
        }

        // Writes into the metrics object out already holds, with no create step as the counts path
        // has, so out must carry one whenever any phase is present; a null phase is set from an
        // empty projection.
        final nl.galtatia.logging.data.NFCPerformanceMetrics targetMetrics = out
                .getNfcPerformanceMetrics();
        targetMetrics.setAccessControl(from(metrics.getAccessControl()).unwrap());
        targetMetrics.setLdsBuffering(from(metrics.getLdsBuffering()).unwrap());
        targetMetrics.setVerification(from(metrics.getVerification()).unwrap());
        targetMetrics.setDocument(from(metrics.getDocument()).unwrap());
    }

    public Optional<List<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount>> from(
            final List<NFCCommunicationStatusCodeCount> in) {

        if (isNullOrEmpty(in)) {
            return Optional.empty();
        }

        final List<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount> rval = new ArrayList<>();

        // Null entries are skipped and order is kept; for example [null, (code 1, count 2)] yields
        // a one-element list, and a list of only nulls yields an empty result.
        for (final NFCCommunicationStatusCodeCount inEntry : in) {

            if (inEntry == null) {
                continue;
            }

            rval.add(nl.galtatia.logging.data
                    .NFCCommunicationStatusCodeCount.of(
                    inEntry.getStatusCode(),
                    inEntry.getCount()));
        }

        if (rval.isEmpty()) {
            return Optional.empty();
        }

        return Optional.of(rval);
    }

    /**
     * Generic so it works for any element type; treats null exactly like an empty collection.
     */
    public <T> boolean isNullOrEmpty(final Collection<T> in) {
        if (in == null) {
            return true;
        }
        return in.isEmpty();
    }

    void projectNFCCommunicationStatusCodeCounts(
            final NFC in,
            final nl.galtatia.logging.data.NFC out) {

        final NFCCommunicationStatusCodeCounts counts =
                in.getNfcCommunicationStatusCodeCounts();

        if (counts == null) {
            out.setNfcCommunicationStatusCodeCounts(null);
            return;
        }

        // Each phase list is tested with isNullOrEmpty, so a counts object whose four lists are
        // all null or empty clears the target field instead of logging an empty container.
        if (isNullOrEmpty(counts.getAccessControl())
                && isNullOrEmpty(counts.getLdsBuffering())
                && isNullOrEmpty(counts.getVerification())
                && isNullOrEmpty(counts.getDocument())) {

            out.setNfcCommunicationStatusCodeCounts(null);
            return;
        }

        // Unlike the metrics path, the target container is created on demand; each phase list is
        // then projected by the list overload, so null entries inside it are dropped.
        final nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts
                targetCounts = getOrCreateNfcCommunicationStatusCodeCounts(out);
        targetCounts.setAccessControl(
                from(counts.getAccessControl()).unwrap());
        targetCounts.setLdsBuffering(
                from(counts.getLdsBuffering()).unwrap());
        targetCounts.setVerification(
                from(counts.getVerification()).unwrap());
        targetCounts.setDocument(
                from(counts.getDocument()).unwrap());
    }

    /**
     * Creates and attaches a counts container to the logging NFC when it has none, so repeated
     * calls return the same object.
     */
    nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts getOrCreateNfcCommunicationStatusCodeCounts(
            final nl.galtatia.logging.data.NFC in) {

        nl.galtatia.logging.data.NFCCommunicationStatusCodeCounts counts =
                in.getNfcCommunicationStatusCodeCounts();
        if (counts == null) {
            counts = new nl.galtatia.logging.data
                    .NFCCommunicationStatusCodeCounts();
            in.setNfcCommunicationStatusCodeCounts(counts);
        }

        return counts;
    }

    /**
     * Same lazy creation on the source model side; calling it attaches a new empty container to
     * in, changing the input object.
     */
    NFCCommunicationStatusCodeCounts getOrCreateSourceNfcCommunicationStatusCodeCounts(
            final NFC in) {

        NFCCommunicationStatusCodeCounts counts =
                in.getNfcCommunicationStatusCodeCounts();
        if (counts == null) {
            counts = new NFCCommunicationStatusCodeCounts();
            in.setNfcCommunicationStatusCodeCounts(counts);
        }

        return counts;
    }

    public void projectTagTechnology(
            final NFC in,
            final nl.galtatia.logging.data.NFC out) {

        final List<String> tagTech = in.getTagTechnology();
        if (tagTech == null) {
            return;
        }

        // A null or empty list leaves the tag technology of out as it was.
        if (tagTech.isEmpty()) {
            return;
        }

        final String[] values = projectionSupport.toStringArray(tagTech);
        // Sorted lexicographically so the logged order does not depend on detection order; for
        // example [NfcA, IsoDep] becomes [IsoDep, NfcA].
        Arrays.sort(values);
        out.setTagTechnology(values);
    }

    public void projectTagLostTimestamps(
            final NFC in,
            final nl.galtatia.logging.data.NFC out) {

        final List<Long> tagLostTimestamps = in.getTagLostTimestamps();
        if (tagLostTimestamps == null) {
            return;
        }

        if (tagLostTimestamps.isEmpty()) {
            return;
        }

        final long[] values = projectionSupport.toLongArray(tagLostTimestamps);
        // Sorted ascending; a list such as [30, 10, 20] is logged as [10, 20, 30].
        Arrays.sort(values);
        out.setTagLostTimestamps(values);
    }

    public void projectTagFoundTimestamps(
            final NFC in,
            final nl.galtatia.logging.data.NFC out) {
        // Same handling as the lost timestamps: null or empty leaves out unchanged, otherwise the
        // values are sorted ascending.
        final List<Long> tagFoundTimestamps = in.getTagFoundTimestamps();
        if (tagFoundTimestamps == null) {
            return;
        }

        if (tagFoundTimestamps.isEmpty()) {
            return;
        }

        final long[] values = projectionSupport.toLongArray(tagFoundTimestamps);
        Arrays.sort(values);
        out.setTagFoundTimestamps(values);
    }

    public Optional<NFCPerformanceMetric> from(
            final nl.galtatia.mrtd.model.NFCPerformanceMetric in) {

        if (in == null) {
            return Optional.empty();
        }

        // The seven values are positional; their order must match the parameter list of
        // NFCPerformanceMetric.of.
        return Optional.of(
                NFCPerformanceMetric.of(
                        in.getApduEventCount(),
                        in.getBytesReceived(),
                        in.getBytesSent(),
                        in.getDuration(),
                        in.getMaxCommandAPDUSize(),
                        in.getMaxResponseAPDUSize(),
                        in.getReaderStatus()));
    }

    public Optional<nl.galtatia.logging.data.NFCCommunicationStatusCodeCount> from(
            final NFCCommunicationStatusCodeCount in) {

        if (in == null) {
            return Optional.empty();
        }

        final nl.galtatia.logging.data.NFCCommunicationStatusCodeCount rval =
                nl.galtatia.logging.data.NFCCommunicationStatusCodeCount.of(
                        in.getStatusCode(),
                        in.getCount());

        // The factory's result is checked for null as well, so a null from of yields an empty
        // result.
        if (rval == null) {
            return Optional.empty();
        }

        return Optional.of(rval);
    }

    public Optional<Dimension> from(
            final nl.galtatia.mrtd.model.Dimension in) {

        if (in == null) {
            return Optional.empty();
        }

        return Optional.of(Dimension.of(in.getWidth(), in.getHeight()));
    }

    public Optional<nl.galtatia.logging.data.DocumentMetadata> from(
            final DocumentMetadata in) {

        // This null check repeats the two-argument form's, so nothing is allocated for a null
        // input.
        if (in == null) {
            return Optional.empty();
        }

        return from(in, new nl.galtatia.logging.data.DocumentMetadata());
    }

    public Optional<nl.galtatia.logging.data.DocumentMetadata> from(
            final DocumentMetadata in,
            final nl.galtatia.logging.data.DocumentMetadata out) {

        if (in == null) {
            return Optional.empty();
        }

        if (out == null) {
            return Optional.empty();
        }

        // Enum fields are logged by name through toName; the fallback support flag is copied as it
        // stands.
        out.setAccessControlLimitation(projectionSupport.toName(in
                .getAccessControlLimitation()));
        out.setExtendedLengthAPDUFallbackSupport(in
                .getExtendedLengthAPDUFallbackSupport());
        out.setNfcReadLocation(projectionSupport.toName(in
                .getNfcReadLocation()));
        out.setNfcChipSupport(projectionSupport.toName(in
                .getNfcChipSupport()));

        return Optional.of(out);
    }

    public Optional<MRTDConfigurationPreferences> from(
            final nl.galtatia.mrtd.model.MRTDConfigurationPreferences in) {

        if (in == null) {
            return Optional.empty();
        }

        return from(in, new MRTDConfigurationPreferences());
    }

    public Optional<MRTDConfigurationPreferences> from(
            final nl.galtatia.mrtd.model.MRTDConfigurationPreferences in,
            final MRTDConfigurationPreferences out) {

        if (in == null) {
            return Optional.empty();
        }

        if (out == null) {
            return Optional.empty();
        }

        // Both preferences are enums logged by name.
        out.setAccessControlPreference(projectionSupport.toName(in
                .getAccessControlPreference()));
        out.setExtendedLengthAPDUPreference(projectionSupport.toName(in
                .getExtendedLengthAPDUPreference()));

        return Optional.of(out);
    }


    private static class InstanceHolder {

        /**
         * Built with the default ProjectionSupport from ProjectionSupport.create.
         */
        static final MiscProjector instance = new MiscProjector(
                ProjectionSupport.create());
    }
}
