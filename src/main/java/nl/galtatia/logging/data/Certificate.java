/*
 * Flattens a certificate's descriptive data (issuer and subject names, validity window, serial
 * number, signature algorithm, version, class name and an X.509 flag) into a serializable value;
 * the private constructor makes the static factory the only way to build one.
 */
package nl.galtatia.logging.data;

import java.io.Serial;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class Certificate implements Serializable {
    @Serial
    private static final long serialVersionUID = 721300L;
    private String className;
    private String issuerDN;
    private Date notAfter;
    private Date notBefore;
    /**
     * Held as text, so the caller decides the number's format.
     */
    private String serialNumber;
    private String signatureAlgorithm;
    private String subjectDN;
    private Integer version;
    private Boolean X509Certificate;

    private Certificate(String className, String issuerDN, Date notAfter, Date notBefore, String serialNumber, String signatureAlgorithm, String subjectDN, Integer version, Boolean X509Certificate) {
        this.className = className;
        this.issuerDN = issuerDN;
        this.notAfter = notAfter;
        this.notBefore = notBefore;
        this.serialNumber = serialNumber;
        this.signatureAlgorithm = signatureAlgorithm;
        this.subjectDN = subjectDN;
        this.version = version;
        this.X509Certificate = X509Certificate;
    }

    /**
     * Arguments follow the constructor's order; notAfter comes before notBefore, so swapping them
     * silently stores an inverted validity window.
     */
    public static Certificate of(String className, String issuerDN, Date notAfter, Date notBefore, String serialNumber, String signatureAlgorithm, String subjectDN, Integer version, Boolean X509Certificate) {
        return new Certificate(className, issuerDN, notAfter, notBefore, serialNumber, signatureAlgorithm, subjectDN, version, X509Certificate);
    }
}
