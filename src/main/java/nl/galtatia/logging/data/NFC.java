/*
 * Serializable holder of logged NFC values; the class-level Lombok setters cover every field,
 * while getters exist only for the performance metrics, the status-code counts and the two
 * timestamp arrays.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class NFC implements Serializable {
    private static final long serialVersionUID = 124355L;

    private Integer readAttempts;
    private Long findTime;
    @Getter
    private NFCPerformanceMetrics nfcPerformanceMetrics = new NFCPerformanceMetrics();
    @Getter
    private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts;
    private Boolean NFCTypeA;
    private Boolean NFCTypeB;
    private Long readTime;
    @Getter
    private long[] tagFoundTimestamps; // List of times when a tag was found
    @Getter
    private long[] tagLostTimestamps; // List of times when a tag was lost
    private String[] tagTechnology;
    private boolean extendedLengthFallbackTriggered;

    /**
     * Default constructor.
     */
    public NFC() {
    }

    public void setNfcPerformanceMetrics(NFCPerformanceMetrics nfcPerformanceMetrics) {
        this.nfcPerformanceMetrics = nfcPerformanceMetrics;
    }
}
