package nl.galtatia.mrtd;

import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Default implementation for callback.
 */
public class MRTDCallbackAdapter implements MRTDCallback {
    /* does nothing */
    @Override
    public void onDocumentStart(DocumentType documentType) {

    }

    /* does nothing */
    @Override
    public void onDocumentFinished(DocumentType documentType,
            Map<Integer, InterpretedBytes<Object>> interpretedDataGroups,
            AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
            ExtendedReaderStatus readerStatus) {

    }

    /* does nothing */
    @Override
    public void onAccessControlStart(AccessControlType accessControlType, KeySpec initialSpec) {
    }

    /* does nothing */
    @Override
    public void onAccessControlFinished(AccessControlType accessControlType, KeySpec successfulSpec,
            AccessControlStatus accessControlStatus, ExtendedReaderStatus readerStatus) {

    }

    /* does nothing */
    @Override
    public void onLDSStart(List<Integer> dataGroupNumbers, Map<Integer, Integer> dataGroupLengths,
            int ldsLength, byte[] sodBytes, Object sod, byte[] csBytes, Object cs,
            AccessControlStatus ldsAccessControlStatus, VerificationStatus lDSVerificationStatus,
            ExtendedReaderStatus readerStatus) {

    }

    /* does nothing */
    @Override
    public void onLDSFinished(Map<Integer, InterpretedBytes<Object>> interpretedDataGroups,
            ExtendedReaderStatus readerStatus) {

    }

    /* does nothing */
    @Override
    public void onDGProgress(int progressdataGroup, int totalDataGroupByteOffset, int totalByteCount,
            int dataGroupByteOffset, int totalDataGroupbyteCount) {
    }

    /* does nothing */
    @Override
    public void onDGFinished(int dataGroup, Object data, byte[] rawBytes, ExtendedReaderStatus readerStatus) {

    }

    /* does nothing */
    @Override
    public void onDGStart(int dataGroup) {
    }

    /* does nothing */
    @Override
    public void onVerificationFinished(VerificationStatus lDSVerificationStatus, ExtendedReaderStatus readerStatus) {

    }

    /* does nothing */
    @Override
    public void onVerificationStart() {

    }
}
