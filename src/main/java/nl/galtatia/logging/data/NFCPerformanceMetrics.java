/*
 * Holds one NFCPerformanceMetric per phase, each null until its Lombok setter runs; no getters are
 * generated, so values are read back only through toString or equality.
 */
package nl.galtatia.logging.data;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.ToString;

@Setter
@EqualsAndHashCode
@ToString
public class NFCPerformanceMetrics implements Serializable {
    private static final long serialVersionUID = 156973L;

    private NFCPerformanceMetric accessControl;
    private NFCPerformanceMetric ldsBuffering;
    private NFCPerformanceMetric verification;
    private NFCPerformanceMetric document;

    /**
     * Default constructor.
     */
    public NFCPerformanceMetrics() {
    }
}
