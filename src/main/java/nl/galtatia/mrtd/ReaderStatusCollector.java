package nl.galtatia.mrtd;

import java.util.ArrayList;
import java.util.List;

import net.sf.scuba.smartcards.APDUEvent;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.WrappedAPDUEvent;

/**
 * This object is used to build the {@link nl.galtatia.mrtd.ExtendedReaderStatus}
 */
class ReaderStatusCollector {

  /**
   * The reader status
   */
  private ReaderStatus readerStatus;

  /**
   * The start time
   */
  private long startTime;

  /**
   * The total number of command bytes send to the eMRTD
   */
  private long totalCommandBytes;

  /**
   * The total number of response bytes received from the eMRTD
   */
  private long totalResponseBytes;

  /**
   * The number of APDU's send to the eMRTD
   */
  private int apduCount;

  /**
   * The maximum command length
   */
  private int maxCommandLength;

  /**
   * The maximum response length
   */
  private int maxResponseLength;

  /**
   * Counts of consecutive identical status words
   */
  private List<StatusWordCount> statusWordCounts;

  //*****************
  //*** Construct ***
  //*****************

  /**
   * Construct a blank collector, starting the clock now
   */
  public ReaderStatusCollector() {
    startTime = System.currentTimeMillis();
    totalCommandBytes = 0;
    totalResponseBytes = 0;
    apduCount = 0;
    maxCommandLength = 0;
    maxResponseLength = 0;
    statusWordCounts = new ArrayList<StatusWordCount>();
  }

  //*********************************
  //*** Public methods           ***
  //*********************************

  /**
   * Adds an APDU event to this object.
   *
   * @param evt the APDU event
   */
  public ReaderStatusCollector addEvent(APDUEvent evt) {
    // Wrapped events are skipped, so only the outer, unwrapped APDUs are counted.
    if (evt == null || evt instanceof WrappedAPDUEvent) {
      return this;
    }

    apduCount++;
    int len = evt.getCommandAPDU().getBytes().length;
    totalCommandBytes += len;
    if (len > maxCommandLength) {
      maxCommandLength = len;
    }
    ResponseAPDU response = evt.getResponseAPDU();
    // Lengths include the two status-word bytes, so the smallest possible response counts as 2.
    len = response.getBytes().length;
    totalResponseBytes += len;
    if (len > maxResponseLength) {
      maxResponseLength = len;
    }
    // The cast keeps the low 16 bits; for example 0x9000 is stored as a negative short, and
    // toString undoes this with the & 0xffff mask.
    short sw = (short) response.getSW();
    // Runs are counted, not totals: a sequence like 9000, 9000, 6982, 9000 gives entries 9000 x 2,
    // 6982 x 1, 9000 x 1.
    if (statusWordCounts.isEmpty()) {
      statusWordCounts.add(new StatusWordCount(sw));
    } else {
      StatusWordCount lastCount = statusWordCounts.get(statusWordCounts.size() - 1);
      if (lastCount.getStatusWord() == sw) {
        lastCount.increment();
      } else {
        statusWordCounts.add(new StatusWordCount(sw));
      }
    }

    return this;
  }

  public ReaderStatusCollector withReaderStatus(ReaderStatus readerStatus) {
    this.readerStatus = readerStatus;
    return this;
  }

  /**
   * Constructs the extended reader status
   *
   * @return the extended reader status
   */
  public ExtendedReaderStatus build() {
    // The elapsed time runs from construction until build, so calling build twice gives two
    // different durations.
    return new ExtendedReaderStatus(System.currentTimeMillis() - startTime,
        totalCommandBytes, totalResponseBytes, apduCount, maxCommandLength, maxResponseLength,
        statusWordCounts, readerStatus);
  }

  /**
   * Count for the number of times a given status word encountered during a read session.
   */
  private static class StatusWordCount implements ExtendedReaderStatus.StatusWordCountEntry {

    private short statusWord;
    private int count;

    public StatusWordCount(short sw) {
      this(sw, 1);
    }

    public StatusWordCount(short sw, int count) {
      this.statusWord = sw;
      this.count = count;
    }

    @Override
    public short getStatusWord() {
      return statusWord;
    }

    @Override
    public int getCount() {
      return count;
    }

    public void increment() {
      count++;
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + count;
      result = prime * result + statusWord;
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      StatusWordCount other = (StatusWordCount) obj;
      if (count != other.count)
        return false;
      if (statusWord != other.statusWord)
        return false;
      return true;
    }

    @Override
    public String toString() {
      return Integer.toHexString(statusWord & 0xffff).toUpperCase() + " x " + count;
    }
  }
}
