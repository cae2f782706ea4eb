/*
 * Holds a QR code type and the decoded result text as a mutable, serializable value with
 * value-based equality and a package-private copy.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

public class VIZQRCodeSession implements Serializable {

    private static final long serialVersionUID = -1L;

    private QRCodeType qrCodeType;
    private String qrResult;

    public VIZQRCodeSession() {

    }

    public VIZQRCodeSession(QRCodeType qrCodeType, String qrResult) {
        this.qrCodeType = qrCodeType;
        this.qrResult = qrResult;
    }

    public QRCodeType getQRCodeType() {
        return qrCodeType;
    }

    public void setQRCodeType(QRCodeType qrCodeType) {
        this.qrCodeType = qrCodeType;
    }

    public String getQRResult() {
        return qrResult;
    }

    public void setQRResult(String qrResult) {
        this.qrResult = qrResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VIZQRCodeSession that = (VIZQRCodeSession) o;
        // The type is compared by reference with ==, while the result text is compared by content
        // and may be null on either side.
        return qrCodeType == that.qrCodeType && Objects.equals(qrResult, that.qrResult);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares; reference-equal types give the same
        // hash, so equal sessions hash alike.
        return Objects.hash(qrCodeType, qrResult);
    }

    @Override
    public String toString() {
        return "VIZQRCodeSession{" +
                ", qrCodeType=" + qrCodeType +
                ", qrResult='" + qrResult + '\'' +
                '}';
    }

    /**
     * Returns a new session holding the same type and result references; no field is checked.
     */
    VIZQRCodeSession copy() {
        return new VIZQRCodeSession(this.getQRCodeType(), this.getQRResult());
    }
}
