/*
 * Groups status-code counts into four lists named like the fields of NFCPerformanceMetrics; each
 * starts as an empty mutable ArrayList, so entries can be added without a setter call, though
 * setters may replace a list with null.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class NFCCommunicationStatusCodeCounts implements Serializable {
    private static final long serialVersionUID = 564966L;

    private List<NFCCommunicationStatusCodeCount> accessControl = new ArrayList<>();
    private List<NFCCommunicationStatusCodeCount> ldsBuffering = new ArrayList<>();
    private List<NFCCommunicationStatusCodeCount> verification = new ArrayList<>();
    private List<NFCCommunicationStatusCodeCount> document = new ArrayList<>();

    /**
     * Default constructor.
     */
    public NFCCommunicationStatusCodeCounts() {
    }
}
