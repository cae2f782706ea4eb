/*
 * A value object that holds the statistics of one reader session: its duration, the bytes sent and
 * received, the APDU event count, the largest command and response APDU sizes, per-status-word
 * counts and a ReaderStatus. The constructor sets every field once, and no setter is shown. The
 * list is wrapped in a read-only view. equals and hashCode take all eight fields into account, so
 * two instances built from equal arguments compare equal and hash alike.
 */
package nl.galtatia.mrtd;

import java.util.Collections;
import java.util.List;

public class ExtendedReaderStatus {

    /**
     * One row of the status-word tally: a 16-bit status word and how many times it was counted.
     * The list of these rows takes part in equals and hashCode through the list's own
     * element-by-element equality.
     */
    public interface StatusWordCountEntry {
        short getStatusWord();
        int getCount();
    }

    private final ReaderStatus readerStatus;
    private final long bytesReceived;
    private final long bytesSent;
    private final int maxCommandApduSize;
    private final int maxResponseApduSize;
    private final long duration;
    private final int apduEventCount;
    private List<StatusWordCountEntry> statusWordCounts;


    public ExtendedReaderStatus(
            long duration,
            long bytesSent,
            long bytesReceived,
            int apduEventCount,
            int maxCommandApduSize,
            int maxResponseApduSize,
            List<? extends StatusWordCountEntry> statusWordCounts,
            ReaderStatus readerStatus) {
        this.duration = duration;
        this.bytesSent = bytesSent;
        this.bytesReceived = bytesReceived;
        this.apduEventCount = apduEventCount;
        this.maxCommandApduSize = maxCommandApduSize;
        this.maxResponseApduSize = maxResponseApduSize;
        // Null is kept as null rather than turned into an empty list, so getStatusWordCounts may
        // return null. A non-null list is wrapped in a read-only view, so callers cannot modify it
        // through the getter, but later changes to the caller's own list still show through.
        this.statusWordCounts = statusWordCounts == null ? null : Collections.unmodifiableList(statusWordCounts);
        this.readerStatus = readerStatus;
    }

    public long getDuration() {
        return this.duration;
    }

    public int getAPDUEventCount() {
        return this.apduEventCount;
    }

    public long getBytesSent() {
        return this.bytesSent;
    }

    public long getBytesReceived() {
        return this.bytesReceived;
    }
    
    public int getMaxCommandAPDUSize() {
        return this.maxCommandApduSize;
    }
    public int getMaxResponseAPDUSize() {
        return this.maxResponseApduSize;
    }

    public List<StatusWordCountEntry> getStatusWordCounts() {
        return this.statusWordCounts;
    }

    public ReaderStatus getReaderStatus() {
        return this.readerStatus;
    }

    @Override
    public int hashCode() {
        final int PRIME = 31;
        int result = 1;
        
        result = PRIME * result + apduEventCount;
        // Each long is folded to an int by XOR-ing its high and low 32-bit halves. For example,
        // bytesReceived = 2^32 + 5 gives (2^32 + 5) ^ 1 = 2^32 + 4, which becomes 4 after the
        // cast.
        result = PRIME * result + (int) (bytesReceived ^ (bytesReceived >>> 32));
        result = PRIME * result + (int) (bytesSent ^ (bytesSent >>> 32));
        result = PRIME * result + (int) (duration ^ (duration >>> 32));
        result = PRIME * result + maxCommandApduSize;
        result = PRIME * result + maxResponseApduSize;
        result = PRIME * result + (readerStatus == null ? 0 : readerStatus.hashCode());
        result = PRIME * result + (statusWordCounts == null ? 0 : statusWordCounts.hashCode());

        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes means an instance never equals an instance of a subclass, which
        // keeps equality symmetric.
        if (getClass() != obj.getClass()) return false;
        
        ExtendedReaderStatus other = (ExtendedReaderStatus) obj;

        if (apduEventCount != other.apduEventCount) return false;
        if (bytesReceived != other.bytesReceived) return false;
        if (bytesSent != other.bytesSent) return false;
        if (duration != other.duration) return false;
        if (maxCommandApduSize != other.maxCommandApduSize) return false;
        if (maxResponseApduSize != other.maxResponseApduSize) return false;
        // The != test is a reference comparison, so this field matches only when both hold the
        // same ReaderStatus instance or both are null.
        if (readerStatus != other.readerStatus) return false;
        // A null list matches only a null list. Otherwise List.equals compares the entries in
        // order.
        if (statusWordCounts == null) {
            if (other.statusWordCounts != null) return false;
        } else if (!statusWordCounts.equals(other.statusWordCounts)) return false;
        
        return true;
    }


}
