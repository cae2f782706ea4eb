package nl.galtatia.mrtd;

import java.security.spec.KeySpec;
import java.util.List;
import java.util.Map;

import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.VerificationStatus;

/**
 * Lifecycle events for reading one document. Document start and finish enclose the access control,
 * LDS and verification events; within the LDS, each data group sends start, then progress, then
 * finished. MRTDCallbackAdapter provides no-op versions of every method.
 */
public interface MRTDCallback {

    /**
     * Called when communication with the document is started.
     *
     * @param documentType the document type
     */
    void onDocumentStart(DocumentType documentType);

    /**
     * Called when communication with the document is finished.
     *
     * @param documentType the document type
     * @param interpretedDataGroups the dg map
     * @param accessControlStatus access control status
     * @param verificationStatus verification status
     * @param readerStatus reader status
     */
    void onDocumentFinished(DocumentType documentType, Map<Integer, InterpretedBytes<Object>> interpretedDataGroups,
                         AccessControlStatus accessControlStatus, VerificationStatus verificationStatus,
                         ExtendedReaderStatus readerStatus);

    /**
     * Called when access control is started.
     *
     * @param accessControlType access control type
     * @param initialSpec the initial keyspec
     */
    void onAccessControlStart(AccessControlType accessControlType, KeySpec initialSpec);

    /**
     * Called when access control is finished.
     *
     * @param accessControlType access control type
     * @param successfulSpec the keyspec with whom the AC succeeded
     * @param accessControlStatus access control status
     * @param readerStatus reader status
     */
    void onAccessControlFinished(AccessControlType accessControlType, KeySpec successfulSpec,
                                 AccessControlStatus accessControlStatus, ExtendedReaderStatus readerStatus);

    /**
     * Called when reading the LDS is started.
     *
     * @param dataGroupNumbers the datagroup order in the EF.COM
     * @param dataGroupLengths length of the datagroup
     * @param ldsLength size of the LDS
     * @param sodBytes the bytes of the SOD, may be null
     * @param sod the SODFile, may be null
     * @param csBytes the bytes of the CS, may be null
     * @param cs the CardSecurityFile, may be null
     * @param ldsAccessControlStatus lds access control status
     * @param lDSVerificationStatus lds verification status
     * @param readerStatus reader status
     */
    void onLDSStart(List<Integer> dataGroupNumbers, Map<Integer, Integer> dataGroupLengths, final int ldsLength,
                 final byte[] sodBytes, final Object sod, final byte[] csBytes, final Object cs,
                 AccessControlStatus ldsAccessControlStatus, VerificationStatus lDSVerificationStatus,
                 final ExtendedReaderStatus readerStatus);

    /**
     * Called when reading the LDS is finished.
     *
     * @param interpretedDataGroups the interpreted datagroups
     * @param readerStatus reader status
     */
    void onLDSFinished(Map<Integer, InterpretedBytes<Object>> interpretedDataGroups,
                    ExtendedReaderStatus readerStatus);

    /**
     * Called when a datagroup is being read.
     *
     * @param progressdataGroup the datagroup being read
     * @param totalDataGroupByteOffset the total bytes read
     * @param totalByteCount the total bytes to read
     * @param dataGroupByteOffset the datagroup bytes read
     * @param totalDataGroupbyteCount the datagroup bytes to read
     */
    void onDGProgress(int progressdataGroup, int totalDataGroupByteOffset, int totalByteCount,
                             int dataGroupByteOffset, int totalDataGroupbyteCount);

    /**
     * Called when a datagroup successfully has been read.
     *
     * @param dataGroup the datagroup being read
     * @param data the datagroup data
     * @param rawBytes the datagroup's raw bytes
     * @param readerStatus reader status
     */
    void onDGFinished(final int dataGroup, Object data, byte[] rawBytes, ExtendedReaderStatus readerStatus);

    /**
     * Called when starting reading a datagroup.
     *
     * @param dataGroup the datagroup to read
     */
    void onDGStart(int dataGroup);

    /**
     * Called when verification has started.
     */
    void onVerificationStart();

    /**
     * Called when verification has finished.
     *
     * @param lDSVerificationStatus lds verification status
     * @param readerStatus reader status
     */
    void onVerificationFinished(VerificationStatus lDSVerificationStatus, ExtendedReaderStatus readerStatus);
}
