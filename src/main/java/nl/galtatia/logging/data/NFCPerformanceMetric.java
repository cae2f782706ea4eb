/*
 * Immutable set of NFC transfer figures; the private constructor leaves the static of factory as
 * the only way callers build one, and with no getters the values come out only through toString,
 * equality and serialization.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class NFCPerformanceMetric implements Serializable {
    private static final long serialVersionUID = 564964L;

    /**
     * All fields are final and set once in the constructor, so equal inputs give objects that are
     * equal under the generated equals and hashCode.
     */
    private final int apduEventCount;
    private final int bytesReceived;
    private final int bytesSent;
    private final int duration;
    private final int maxCommandAPDUSize;
    private final int maxResponseAPDUSize;
    private final String readerStatus;

    private NFCPerformanceMetric(
            int apduEventCount,
            int bytesReceived,
            int bytesSent,
            int duration,
            int maxCommandAPDUSize,
            int maxResponseAPDUSize,
            String readerStatus) {
        this.apduEventCount = apduEventCount;
        this.bytesReceived = bytesReceived;
        this.bytesSent = bytesSent;
        this.duration = duration;
        this.maxCommandAPDUSize = maxCommandAPDUSize;
        this.maxResponseAPDUSize = maxResponseAPDUSize;
        this.readerStatus = readerStatus;
    }

    /**
     * Passes every argument through unchanged with no range checks, and readerStatus may be null.
     */
    public static NFCPerformanceMetric of(
            int apduEventCount,
            int bytesReceived,
            int bytesSent,
            int duration,
            int maxCommandAPDUSize,
            int maxResponseAPDUSize,
            String readerStatus
    ) {
        return new NFCPerformanceMetric(
                apduEventCount,
                bytesReceived,
                bytesSent,
                duration,
                maxCommandAPDUSize,
                maxResponseAPDUSize,
                readerStatus);
    }
}
