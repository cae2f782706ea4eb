package nl.galtatia.mrtd;

import java.util.List;

import nl.galtatia.mrtd.model.VerificationStatus;

import org.jmrtd.lds.DataGroup;
import org.jmrtd.lds.SODFile;
import org.jmrtd.lds.icao.COMFile;

/**
 * Gathers document data through chained setters and reports signals found in it.
 */
public interface ICAOSignalDetector {

    /**
     * Clears object state.
     */
    public void clear();

    /**
     * Detects signals in the provided data.
     *
     * @return signals
     */
    public List<Signal> getSignals();

    /**
     * Sets the COM file from which to detect signals.
     *
     * @param comFile a COM file
     */
    public ICAOSignalDetector withCOMFile(COMFile comFile);

    /**
     * Sets MRZ data as read from the document.
     *
     * @param mrzLines MRZ lines
     */
    public ICAOSignalDetector withMRZLines(String[] mrzLines);

    /**
     * Sets the SOD file from which to detect signals.
     *
     * @param sodFile a SOD file
     */
    public ICAOSignalDetector withSODFile(SODFile sodFile);

    /**
     * Set the data group as read.
     *
     * @param dataGroupNumber a data-group number
     * @param dataGroup the data-group as read
     */
    public ICAOSignalDetector withDataGroup(int dataGroupNumber, DataGroup dataGroup);

    /**
     * Sets the verification status data.
     *
     * @param verificationStatus a verification status
     */
    public ICAOSignalDetector withVerificationStatus(VerificationStatus verificationStatus);

    /**
     * Sets the reader configuration.
     *
     * @param readerConfig a reader configuration
     */
    public ICAOSignalDetector withReaderConfig(ReaderConfig readerConfig);

}
